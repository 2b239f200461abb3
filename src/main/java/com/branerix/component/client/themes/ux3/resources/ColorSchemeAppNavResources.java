/*
 * Answers every ColorScheme state query with the same CSS color name, so enabled, disabled, hover
 * and pressed all look the same.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.branerix.component.client.themes.ColorScheme;
import com.branerix.component.client.themes.Theme;

public class ColorSchemeAppNavResources implements ColorScheme.Resources, Theme.VoidResources {

    /**
     * The one value behind all four states; changing it recolors each of them at once.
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
