package com.branerix.gwtui.server.config;

import java.util.HashSet;
import java.util.Set;

/**
 * Named locks: aquireResource waits until no other caller holds the name. Locks are not
 * re-entrant.
 */
public class ResourceLocker {

    private final Set<String> m_locked = new HashSet<String>();

    public synchronized void aquireResource(String a_key) {
        boolean interrupted = false;
        while (m_locked.contains(a_key)) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        m_locked.add(a_key);
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void releaseResource(String a_key) {
        m_locked.remove(a_key);
        notifyAll();
    }
}
