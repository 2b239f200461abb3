package com.branerix.component.shared;

import java.io.Serializable;

/**
 * Two values kept together, usable on the client and the server.
 */
@SuppressWarnings("serial")
public class Pair<L, R> implements Serializable {

	private L m_left;
	private R m_right;

	/** For serialization. */
	protected Pair() {
	}

	public Pair(L a_left, R a_right) {
		m_left = a_left;
		m_right = a_right;
	}

	public L getLeft() {
		return m_left;
	}

	public R getRight() {
		return m_right;
	}
}
