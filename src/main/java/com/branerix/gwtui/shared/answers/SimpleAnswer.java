package com.branerix.gwtui.shared.answers;

import com.branerix.gwtui.shared.CallInfoBase;

/**
 * The user's answer to a question (Input): the id of the chosen option.
 */
@SuppressWarnings("serial")
public class SimpleAnswer extends CallInfoBase {

	private String m_optionId;

	/** For serialization. */
	protected SimpleAnswer() {
	}

	public SimpleAnswer(String a_optionId) {
		m_optionId = a_optionId;
	}

	public String getOptionId() {
		return m_optionId;
	}
}
