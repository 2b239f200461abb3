/*
 * Holds a name, a URI and an image rectangle, all fixed at construction, and hands each back
 * unchanged through the ImageResource getters. Code that takes an ImageResource can therefore use
 * an image built at run time.
 */
package com.branerix.component.client.utils;

import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeUri;

/**
 * An image resource made at run time, usually from a data URI.
 */
public class DataImageResource implements ImageResource {

    private final String m_name;
    private final SafeUri m_uri;
    /**
     * Left, top, width and height place the image within the picture at the URI. They are stored
     * as given, with no checks.
     */
    private final int m_left;
    private final int m_top;
    private final int m_width;
    private final int m_height;

    public DataImageResource(String name, SafeUri uri, int left, int top, int width, int height) {
        m_name = name;
        m_uri = uri;
        m_left = left;
        m_top = top;
        m_width = width;
        m_height = height;
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public SafeUri getSafeUri() {
        return m_uri;
    }

    @Override
    @Deprecated
    public String getURL() {
        // Built from the same SafeUri, so this and getSafeUri always agree.
        return m_uri.asString();
    }

    @Override
    public int getLeft() {
        return m_left;
    }

    @Override
    public int getTop() {
        return m_top;
    }

    @Override
    public int getWidth() {
        return m_width;
    }

    @Override
    public int getHeight() {
        return m_height;
    }

    @Override
    public boolean isAnimated() {
        // Always reports a still image, whatever the URI holds.
        return false;
    }
}
