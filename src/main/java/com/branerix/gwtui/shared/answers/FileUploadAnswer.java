package com.branerix.gwtui.shared.answers;

import com.branerix.gwtui.shared.CallInfoBase;

/**
 * The client uploaded the file that a session asked for, under the handle of the request.
 */
@SuppressWarnings("serial")
public class FileUploadAnswer extends CallInfoBase {

	private int m_handle;

	/** For serialization. */
	protected FileUploadAnswer() {
	}

	public FileUploadAnswer(int a_handle) {
		m_handle = a_handle;
	}

	public int getHandle() {
		return m_handle;
	}
}
