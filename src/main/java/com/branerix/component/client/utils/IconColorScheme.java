/*
 * Holds four colour strings fixed at construction, one per icon state, and hands each back through
 * its own getter without checking or parsing it.
 */
package com.branerix.component.client.utils;

/**
 * The colours of an icon's four states, as CSS colours or "Grayscale".
 */
public class IconColorScheme {

    private final String m_enabled;
    private final String m_disabled;
    private final String m_hover;
    private final String m_pressed;

    /**
     * Takes the states in the order enabled, disabled, hover, pressed, as the getters do. Swapping
     * two arguments silently swaps those states.
     */
    public IconColorScheme(String enabled, String disabled, String hover, String pressed) {
        m_enabled = enabled;
        m_disabled = disabled;
        m_hover = hover;
        m_pressed = pressed;
    }

    public String getEnabled() {
        return m_enabled;
    }

    public String getDisabled() {
        return m_disabled;
    }

    public String getHover() {
        return m_hover;
    }

    public String getPressed() {
        return m_pressed;
    }
}
