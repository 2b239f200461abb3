package com.branerix.component.client.utils;

import com.branerix.component.client.math.BoundingBox;

/**
 *         This defines an object whose purpose is to determine how large
 *         a certain piece of text will be when it's displayed in the SVG
 *         diagram.
 */

public interface TextRuler
{
    /**
     * This determines whether an actual text measurement can be done
     * via this interface.
     *
     * @return True if a measurement can be done.
     */

    public boolean canMeasure();

    /**
     * This returns the size of the text when rendered in the SVG
     * diagram.
     *
     * @param text The actual text to render
     * @return The size of the text when displayed, or null if
     *         the text size cannot be reliably measured.
     */

    public BoundingBox measureText(String text);
}
