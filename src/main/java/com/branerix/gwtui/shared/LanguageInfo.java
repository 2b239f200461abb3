/*
 * Holds a language code and its description, set once by the public constructor; no setters change
 * them afterwards.
 */
package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * A data language: its code and description.
 */
@SuppressWarnings("serial")
public class LanguageInfo implements Serializable {

	private String m_code;
	private String m_description;

	/** For serialization. */
	protected LanguageInfo() {
	}

	/**
	 * Nothing is checked here, so a null code or description is stored as given.
	 */
	public LanguageInfo(String a_code, String a_description) {
		m_code = a_code;
		m_description = a_description;
	}

	public String getCode() {
		return m_code;
	}

	public String getDescription() {
		return m_description;
	}
}
