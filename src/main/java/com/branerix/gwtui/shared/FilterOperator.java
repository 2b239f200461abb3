package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * A filter operator of the grids with the description the backend gives it.
 */
@SuppressWarnings("serial")
public class FilterOperator implements Serializable {

	private FilterOperatorId m_id;
	private String m_description;

	/** For serialization. */
	protected FilterOperator() {
	}

	public FilterOperator(FilterOperatorId a_id, String a_description) {
		m_id = a_id;
		m_description = a_description;
	}

	public FilterOperatorId getId() {
		return m_id;
	}

	public String getDescription() {
		return m_description;
	}
}
