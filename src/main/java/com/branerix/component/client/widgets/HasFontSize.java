package com.branerix.component.client.widgets;

/**
 * Interface for Widgets that can have a font size.
 */
public interface HasFontSize {

    /**
     * Set the font size for the Widget.
     * @param fontSize The font size.
     */
    void setFontSize(String fontSize);

    /**
     * Return the font size.
     * @return The font size.
     */
    String getFontSize();

}
