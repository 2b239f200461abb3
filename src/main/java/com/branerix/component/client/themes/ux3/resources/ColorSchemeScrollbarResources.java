/*
 * Hands back a single CSS color name for each of the four ColorScheme states, so they cannot be
 * told apart by color.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.branerix.component.client.themes.ColorScheme;
import com.branerix.component.client.themes.Theme;

public class ColorSchemeScrollbarResources implements ColorScheme.Resources, Theme.VoidResources {

    /**
     * Returned by enabled, disabled, hover and pressed alike; one edit here recolors them all.
     */
    private static final String COLOR = "black";

    @Override
    public String enabled() {
        return COLOR;
    }

    @Override
    public String disabled() {
        return COLOR;
    }

    @Override
    public String hover() {
        return COLOR;
    }

    @Override
    public String pressed() {
        return COLOR;
    }

}
