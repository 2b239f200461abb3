package com.branerix.component.client.utils;

import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.event.shared.HandlerRegistration;

import java.util.ArrayList;
import java.util.List;

/**
 * A resource that may still be loading. Load handlers run when it is set, or at once when it was
 * set already. The resource may be null, when loading failed.
 */
public class AsyncResource<T> {

    /**
     * LoadEvent's constructor is protected; the event carries no native event.
     */
    private static final class ResourceLoadEvent extends LoadEvent {
    }

    private final List<LoadHandler> m_handlers = new ArrayList<LoadHandler>();
    private boolean m_loaded;
    private T m_resource;

    /**
     * A resource that is still loading.
     */
    public AsyncResource() {
        m_loaded = false;
    }

    /**
     * A resource that is loaded already.
     */
    public AsyncResource(T resource) {
        m_loaded = true;
        m_resource = resource;
    }

    /**
     * @return the resource, or null while loading
     */
    public T getResource() {
        return m_resource;
    }

    /**
     * Marks the resource loaded and runs the load handlers.
     */
    public void setResource(T resource) {
        m_resource = resource;
        m_loaded = true;
        for (LoadHandler handler : new ArrayList<LoadHandler>(m_handlers)) {
            handler.onLoad(new ResourceLoadEvent());
        }
    }

    /**
     * The handler runs each time the resource is set; if it is loaded already, it also runs now.
     */
    public HandlerRegistration addLoadHandler(final LoadHandler handler) {
        m_handlers.add(handler);
        if (m_loaded) {
            handler.onLoad(new ResourceLoadEvent());
        }
        return new HandlerRegistration() {
            @Override
            public void removeHandler() {
                m_handlers.remove(handler);
            }
        };
    }
}
