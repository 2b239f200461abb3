package com.branerix.component.shared;

import java.io.Serializable;

/**
 * Two values kept together, such as a code and its description. Shared by client and server.
 */
public class Pair<L, R> implements Serializable {

    private L m_left;
    private R m_right;

    /**
     * For serialization only.
     */
    protected Pair() {
    }

    public Pair(L left, R right) {
        m_left = left;
        m_right = right;
    }

    public L getLeft() {
        return m_left;
    }

    public R getRight() {
        return m_right;
    }
}
