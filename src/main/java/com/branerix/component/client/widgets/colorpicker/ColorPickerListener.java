package com.branerix.component.client.widgets.colorpicker;

import com.branerix.component.client.utils.Color;

/**
 * Notify sub-classes about color picks.
 */
public interface ColorPickerListener {

    /**
     * Called immediately after a color was picked.
     * @param a_color the new color (can be <code>null</code>)
     */
    void colorPicked(final Color a_color);
}
