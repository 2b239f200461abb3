/*
 * A mutable choice offered by an Input, made of an id that a SimpleAnswer sends back, a label to
 * show and a default flag.
 */
package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * An answer the user can give to a question (Input).
 */
@SuppressWarnings("serial")
public class Option implements Serializable {

	private String m_id;
	private String m_label;
	private boolean m_default;

	public String getId() {
		return m_id;
	}

	public void setId(String a_id) {
		m_id = a_id;
	}

	public String getLabel() {
		return m_label;
	}

	public void setLabel(String a_label) {
		m_label = a_label;
	}

	/**
	 * This is false until setDefault(true) is called, and nothing here stops several options of
	 * one Input from being default.
	 */
	public boolean isDefault() {
		return m_default;
	}

	public void setDefault(boolean a_default) {
		m_default = a_default;
	}
}
