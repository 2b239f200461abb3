/*
 * Holds a URL, an open mode, a title and a dialog message and title, all fixed by the constructor
 * since the class has no setters.
 */
package com.branerix.gwtui.shared;

import java.io.Serializable;

public class OpenUrlInfo implements Serializable {
	
	private String m_url;
	private Mode m_mode;
	private String m_title;
	private String m_dlgMessage;
	private String m_dlgTitle;
	
	public enum Mode {
		
		OpenExternal,
		OpenInternal,
		OpenInternalWait,
		OpenReplace
	}
	
	/**
	 * Leaves every field null; being protected, it is reachable only from this package and from
	 * subclasses.
	 */
	@SuppressWarnings("unused")
	protected OpenUrlInfo() {

	}

	public OpenUrlInfo(String url, Mode mode, String title, String dlgMessage, String dlgTitle) {
		m_url = url;
		m_mode = mode;
		m_title = title;
		m_dlgMessage = dlgMessage;
		m_dlgTitle = dlgTitle;
	}
	

	public String getURL() {
		return m_url;
	}

	public Mode getMode() {
		return m_mode;
	}

	public String getTitle() {
		return m_title;
	}

	public String getDlgMessage() {
		return m_dlgMessage;
	}

	public String getDlgTitle() {
		return m_dlgTitle;
	}	
}
