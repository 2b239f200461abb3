package com.branerix.gwtui.shared.events;

import com.branerix.gwtui.shared.CallInfoBase;

/**
 * The user asked to choose the value of a field from another session (zoom).
 */
@SuppressWarnings("serial")
public class ZoomEvent extends CallInfoBase {

	private ChangeInfo m_changeInfo;

	/** For serialization. */
	protected ZoomEvent() {
	}

	public ZoomEvent(ChangeInfo a_changeInfo) {
		m_changeInfo = a_changeInfo;
	}

	public ChangeInfo getChangeInfo() {
		return m_changeInfo;
	}
}
