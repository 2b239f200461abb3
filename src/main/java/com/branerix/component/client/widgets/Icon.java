package com.branerix.component.client.widgets;

import com.google.gwt.resources.client.ImageResource;

/**
 * The images of an icon for the states a button can be in: disabled, enabled, hover and pressed.
 */
public class Icon {

    private final ImageResource m_disabled;
    private final ImageResource m_enabled;
    private final ImageResource m_hover;
    private final ImageResource m_pressed;

    /**
     * One image for every state.
     */
    public Icon(ImageResource image) {
        this(image, image, image, image);
    }

    public Icon(ImageResource disabled, ImageResource enabled, ImageResource hover, ImageResource pressed) {
        m_disabled = disabled;
        m_enabled = enabled;
        m_hover = hover;
        m_pressed = pressed;
    }

    public ImageResource getDisabledResource() {
        return m_disabled;
    }

    public ImageResource getEnabledResource() {
        return m_enabled;
    }

    public ImageResource getHoverResource() {
        return m_hover;
    }

    public ImageResource getPressedResource() {
        return m_pressed;
    }
}
