package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * Identifies a command of a session: a standard command that every session knows (such as
 * file.save or edit.delete) or a form command of the session's own form.
 */
@SuppressWarnings("serial")
public class CommandId implements Serializable {

	public static enum Type {
		STANDARD,
		FORM
	}

	private Type m_type;
	private String m_name;

	/** For serialization. */
	protected CommandId() {
	}

	/** A standard command. */
	public CommandId(String a_name) {
		this(Type.STANDARD, a_name);
	}

	public CommandId(Type a_type, String a_name) {
		m_type = a_type;
		m_name = a_name;
	}

	public Type getType() {
		return m_type;
	}

	public String getName() {
		return m_name;
	}

	@Override
	public boolean equals(Object a_other) {
		return a_other instanceof CommandId && ((CommandId) a_other).m_type == m_type
				&& ((CommandId) a_other).m_name.equals(m_name);
	}

	@Override
	public int hashCode() {
		return m_type.hashCode() * 31 + m_name.hashCode();
	}

	@Override
	public String toString() {
		return m_type + ":" + m_name;
	}
}
