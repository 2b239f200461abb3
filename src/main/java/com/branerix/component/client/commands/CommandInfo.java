package com.branerix.component.client.commands;

import com.google.gwt.resources.client.ImageResource;

/**
 * What a command shows (image and label) and the name of its shortcut in the shortcut pool.
 */
public class CommandInfo {

    private final ImageResource m_image;
    private final String m_label;
    private final String m_shortcutName;

    /**
     * @param image the image, or null for none
     */
    public CommandInfo(ImageResource image, String label, String shortcutName) {
        m_image = image;
        m_label = label;
        m_shortcutName = shortcutName;
    }

    public ImageResource getImage() {
        return m_image;
    }

    public String getLabel() {
        return m_label;
    }

    public String getShortcutName() {
        return m_shortcutName;
    }
}
