/*
 * Carries the parameters of one request for form field data as a mutable, serializable holder that
 * callers fill through setters and read back through getters, with no validation or derived
 * values. The mode starts as OVERVIEW and the view-parameter map starts empty. The argument list
 * stays null until setArguments or the first addArgument call creates it. Getters hand out the
 * stored list and map themselves, so edits made through them change this object.
 */
package com.branerix.gwtui.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public final class GetFormFieldDataCallInfo implements Serializable {

	public static enum Mode {
		OVERVIEW,
		DETAIL,
		ZOOM
	};
	
	
	
	/**
	 * Defaults to OVERVIEW, so a request whose mode is never set still carries a non-null mode
	 * unless setMode(null) is called.
	 */
	private Mode m_mode = Mode.OVERVIEW;
	
	private String m_company;

	private String m_demLogComp;

	private String m_demFinComp;

	private String m_datalang;

	private String m_sessionCode;

	private ArrayList<String> m_arguments;

	private HashMap<String, String> m_viewParameters = new HashMap<String, String>();

	/**
	 * Stays 0 until setLines is called, and no check rejects negative values.
	 */
	private int m_lines;

	private String m_windowId;

	private String m_demOptions;

	private boolean m_float;

	private String m_where;

	private String m_sessionIndex;
	
	private String m_roleId;

	public Mode getMode() {
		return m_mode;
	}

	public void setMode(Mode a_mode) {
		m_mode = a_mode;
	}

	public String getCompany() {
		return m_company;
	}

	public void setCompany(String a_company) {
		m_company = a_company;
	}

	public String getDemLogComp() {
		return m_demLogComp;
	}

	public void setDemLogComp(String a_demLogComp) {
		m_demLogComp = a_demLogComp;
	}

	public String getDemFinComp() {
		return m_demFinComp;
	}

	public void setDemFinComp(String a_demFinComp) {
		m_demFinComp = a_demFinComp;
	}

	public String getDataLang() {
		return m_datalang;
	}

	public void setDataLang(String a_datalang) {
		m_datalang = a_datalang;
	}

	public String getSessionCode() {
		return m_sessionCode;
	}

	public void setSessionCode(String a_sessionCode) {
		m_sessionCode = a_sessionCode;
	}

	public ArrayList<String> getArguments() {
		return m_arguments;
	}

	public void setArguments(ArrayList<String> a_arguments) {
		m_arguments = a_arguments;
	}

	/**
	 * Creates the list on first use, so a caller can append without calling setArguments; if
	 * setArguments supplied a list, the argument goes into that caller's list.
	 */
	public void addArgument(String a_argument) {

		if(m_arguments == null) {
			m_arguments = new ArrayList<String>();
		}

		m_arguments.add(a_argument);
	}

	public int getLines() {
		return m_lines;
	}

	public void setLines(int a_lines) {
		m_lines = a_lines;
	}

	public String getWindowId() {
		return m_windowId;
	}

	public void setWindowId(String a_windowId) {
		m_windowId = a_windowId;
	}

	public HashMap<String, String> getViewParameters() {
		return m_viewParameters;
	}

	public void setViewParameters(HashMap<String, String> a_viewParameters) {
		m_viewParameters = a_viewParameters;
	}

	public void setDemOptions(String a_demOptions) {
		m_demOptions = a_demOptions;
	}

	public String getDemOptions() {
		return m_demOptions;
	}

	public boolean isFloat() {
		return m_float;
	}

	public void setFloat(boolean a_float) {
		m_float = a_float;
	}

	public String getWhere() {
		return m_where;
	}

	public void setWhere(String where) {
		m_where = where;
	}

	public String getSessionIndex() {
		return m_sessionIndex;
	}

	public void setSessionIndex(String sessionIndex) {
		m_sessionIndex = sessionIndex;
	}

	public String getRoleId() {
		return m_roleId;
	}

	public void setRoleId(String roleId) {
		m_roleId = roleId;
	}
}
