package com.branerix.gwtui.shared.events;

import java.io.Serializable;

/**
 * Where the focus goes after a change: a field of a tuple.
 */
@SuppressWarnings("serial")
public class FocusInfo implements Serializable {

	private String m_field;
	private int m_tuple;

	/** For serialization. */
	protected FocusInfo() {
	}

	public FocusInfo(String a_field, int a_tuple) {
		m_field = a_field;
		m_tuple = a_tuple;
	}

	public String getField() {
		return m_field;
	}

	public int getTuple() {
		return m_tuple;
	}
}
