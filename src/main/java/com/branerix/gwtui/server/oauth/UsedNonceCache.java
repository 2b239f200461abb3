package com.branerix.gwtui.server.oauth;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The nonces used within the validity period, so that a request cannot be replayed. Nonces whose
 * timestamp lies further than the period before the newest one seen are dropped.
 */
class UsedNonceCache {

    private final int m_seconds;
    private final Set<UsedNonce> m_nonces = new HashSet<UsedNonce>();
    private long m_newest;

    public UsedNonceCache(int a_seconds) {
        m_seconds = a_seconds;
    }

    /**
     * @return false if the nonce was used before, else true (and it is now used).
     */
    public synchronized boolean update(UsedNonce a_nonce) {
        m_newest = Math.max(m_newest, a_nonce.getTimestamp());
        for (Iterator<UsedNonce> it = m_nonces.iterator(); it.hasNext();) {
            if (it.next().getTimestamp() < m_newest - m_seconds) {
                it.remove();
            }
        }
        return m_nonces.add(a_nonce);
    }
}
