package com.branerix.gwtui.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handle store backed by a map. Handles start at 1 and are never reused within the store.
 */
public class SimpleHandleStore implements IsHandleStore {

    private final HashMap<Integer, Resource> m_resources = new HashMap<Integer, Resource>();
    private int m_nextHandle = 0;

    @Override
    public synchronized int createHandle(Resource a_resource) {
        int handle = ++m_nextHandle;
        m_resources.put(handle, a_resource);
        return handle;
    }

    @Override
    public synchronized Resource getObjectFromHandle(int a_id) {
        return m_resources.get(a_id);
    }

    @Override
    public synchronized void removeObject(int a_id) {
        m_resources.remove(a_id);
    }

    /**
     * Destroys every resource still held and empties the store.
     */
    @Override
    public void destroy() {
        List<Resource> resources;
        synchronized (this) {
            resources = new ArrayList<Resource>(m_resources.values());
            m_resources.clear();
        }
        for (Resource resource : resources) {
            resource.destroy();
        }
    }
}
