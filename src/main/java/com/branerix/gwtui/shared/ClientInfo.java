package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * The settings of the client (browser) that the backend is told of: the auto-suggest delay, the
 * date, time and number formats, and whether the client is the common UI and keeps bookmarks.
 */
@SuppressWarnings("serial")
public class ClientInfo implements Serializable {

	private int m_autoSuggest;
	private String m_dateFormat;
	private String m_timeFormat;
	private String m_decimalSymbol;
	private String m_thousandSymbol;
	private boolean m_commonUI;
	private boolean m_bookmarks;

	public int getAutoSuggest() {
		return m_autoSuggest;
	}

	public void setAutoSuggest(int a_autoSuggest) {
		m_autoSuggest = a_autoSuggest;
	}

	public String getDateFormat() {
		return m_dateFormat;
	}

	public void setDateFormat(String a_dateFormat) {
		m_dateFormat = a_dateFormat;
	}

	public String getTimeFormat() {
		return m_timeFormat;
	}

	public void setTimeFormat(String a_timeFormat) {
		m_timeFormat = a_timeFormat;
	}

	public String getDecimalSymbol() {
		return m_decimalSymbol;
	}

	public void setDecimalSymbol(String a_decimalSymbol) {
		m_decimalSymbol = a_decimalSymbol;
	}

	public String getThousandSymbol() {
		return m_thousandSymbol;
	}

	public void setThousandSymbol(String a_thousandSymbol) {
		m_thousandSymbol = a_thousandSymbol;
	}

	public boolean isCommonUI() {
		return m_commonUI;
	}

	public void setCommonUI(boolean a_commonUI) {
		m_commonUI = a_commonUI;
	}

	public boolean isBookmarks() {
		return m_bookmarks;
	}

	public void setBookmarks(boolean a_bookmarks) {
		m_bookmarks = a_bookmarks;
	}
}
