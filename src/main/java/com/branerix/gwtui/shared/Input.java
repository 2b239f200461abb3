package com.branerix.gwtui.shared;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A message that waits for the user's answer, one of its options (see answers.SimpleAnswer).
 */
@SuppressWarnings("serial")
public class Input implements Serializable {

	private Message m_message;
	private ArrayList<Option> m_options = new ArrayList<Option>();

	public Message getMessage() {
		return m_message;
	}

	public void setMessage(Message a_message) {
		m_message = a_message;
	}

	public ArrayList<Option> getOptions() {
		return m_options;
	}

	public void addOption(Option a_option) {
		m_options.add(a_option);
	}
}
