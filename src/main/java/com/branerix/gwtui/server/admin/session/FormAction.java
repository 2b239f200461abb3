package com.branerix.gwtui.server.admin.session;

/**
 * An action of a form that runs on its own thread, while the client polls the session
 * (checkProgress) until it is no longer busy; then it tells its outcome.
 */
public abstract class FormAction implements Runnable {

	private volatile boolean m_busy;
	private volatile boolean m_successful;
	private volatile String m_report = "";

	/** Runs the action on a new thread. */
	public void start() {
		m_busy = true;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					FormAction.this.run();
				} catch (RuntimeException e) {
					fail(e.toString());
				} finally {
					m_busy = false;
				}
			}
		}, getClass().getSimpleName());
		thread.setDaemon(true);
		thread.start();
	}

	public boolean isBusy() {
		return m_busy;
	}

	public boolean isSuccessful() {
		return m_successful;
	}

	/** The diagnostics of the action; empty if there are none. */
	public String getReport() {
		return m_report;
	}

	protected void succeed() {
		m_successful = true;
	}

	protected void fail(String a_report) {
		m_successful = false;
		m_report = a_report != null ? a_report : "";
	}

	/** The label code of the outcome. */
	public abstract String getLabel();
}
