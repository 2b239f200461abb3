package com.branerix.gwtui.server.util;

/**
 * A task whose failure is kept as an error message instead of being thrown.
 */
public abstract class TaskRunner {

    /** Told when the task has run without error. */
    public interface Callback {
        void onSuccess();
    }

    private String m_error;

    /** The work of the task. */
    protected abstract void run() throws Exception;

    /**
     * Runs the task in the calling thread; a_callback is told only when it succeeds.
     */
    public void runNow(Callback a_callback) {
        m_error = null;
        try {
            run();
        } catch (Exception e) {
            m_error = e.getMessage() != null ? e.getMessage() : e.toString();
            return;
        }
        a_callback.onSuccess();
    }

    public boolean hasError() {
        return m_error != null;
    }

    public String getError() {
        return m_error;
    }
}
