package com.branerix.gwtui.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The updates sent to a client window in one answer, with the errors that came with them.
 * Non-interrupting errors are texts the backend reported without stopping the call.
 */
@SuppressWarnings("serial")
public class UpdateList implements Serializable {

	private ArrayList<Update> m_updates = new ArrayList<Update>();
	private ArrayList<String> m_nonIntErrors;
	private ArrayList<String> m_errors = new ArrayList<String>();

	public List<Update> getUpdates() {
		return m_updates;
	}

	public void addUpdate(Update a_update) {
		m_updates.add(a_update);
	}

	public ArrayList<String> getNonIntErrors() {
		return m_nonIntErrors;
	}

	public void setNonIntErrors(ArrayList<String> a_errors) {
		m_nonIntErrors = a_errors;
	}

	public ArrayList<String> getErrors() {
		return m_errors;
	}

	/** A null list adds nothing. */
	public void addErrors(List<String> a_errors) {
		if (a_errors != null) {
			m_errors.addAll(a_errors);
		}
	}
}
