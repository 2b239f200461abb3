/*
 * A field edit sent as a call to a session, made of what changed and where the focus moves
 * afterwards.
 */
package com.branerix.gwtui.shared.events;

import com.branerix.gwtui.shared.CallInfoBase;

/**
 * The user changed the value of a field.
 */
@SuppressWarnings("serial")
public class ChangeEvent extends CallInfoBase {

	private ChangeInfo m_changeInfo;
	private FocusInfo m_focusInfo;

	/** For serialization. */
	protected ChangeEvent() {
	}

	/**
	 * Both parts are stored as given, and the focus field and tuple may differ from the changed
	 * ones.
	 */
	public ChangeEvent(ChangeInfo a_changeInfo, FocusInfo a_focusInfo) {
		m_changeInfo = a_changeInfo;
		m_focusInfo = a_focusInfo;
	}

	public ChangeInfo getChangeInfo() {
		return m_changeInfo;
	}

	public FocusInfo getFocusInfo() {
		return m_focusInfo;
	}
}
