/*
 * Pairs a nonce with the timestamp it came with, as a value whose equality and hash cover both
 * fields, so a set of them finds a repeat only when both agree.
 */
package com.branerix.gwtui.server.oauth;

/**
 * A nonce together with the timestamp (seconds) it was sent with.
 */
class UsedNonce {

    private final long m_timestamp;
    private final String m_nonce;

    public UsedNonce(long a_timestamp, String a_nonce) {
        m_timestamp = a_timestamp;
        m_nonce = a_nonce;
    }

    public long getTimestamp() {
        return m_timestamp;
    }

    @Override
    public boolean equals(Object a_other) {
        return a_other instanceof UsedNonce && ((UsedNonce) a_other).m_timestamp == m_timestamp
                && ((UsedNonce) a_other).m_nonce.equals(m_nonce);
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields that equals compares, so equal nonces always hash alike.
        return m_nonce.hashCode() * 31 + Long.hashCode(m_timestamp);
    }

    @Override
    public String toString() {
        return m_nonce + "@" + m_timestamp;
    }
}
