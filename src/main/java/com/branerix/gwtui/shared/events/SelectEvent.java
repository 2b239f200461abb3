package com.branerix.gwtui.shared.events;

import com.branerix.gwtui.shared.CallInfoBase;

/**
 * The user selected a tuple of the grid, with the Ctrl or Shift key or not.
 */
@SuppressWarnings("serial")
public class SelectEvent extends CallInfoBase {

	private int m_tuple;
	private boolean m_ctrl;
	private boolean m_shift;

	/** For serialization. */
	protected SelectEvent() {
	}

	public SelectEvent(int a_tuple, boolean a_ctrl, boolean a_shift) {
		m_tuple = a_tuple;
		m_ctrl = a_ctrl;
		m_shift = a_shift;
	}

	public int getTuple() {
		return m_tuple;
	}

	public boolean isCtrl() {
		return m_ctrl;
	}

	public boolean isShift() {
		return m_shift;
	}
}
