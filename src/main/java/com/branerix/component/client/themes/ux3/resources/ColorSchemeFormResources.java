/*
 * Returns one fixed CSS color name for each interaction state, so no state is drawn differently
 * from another.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.branerix.component.client.themes.ColorScheme;
import com.branerix.component.client.themes.Theme;

public class ColorSchemeFormResources implements ColorScheme.Resources, Theme.VoidResources {

    /**
     * Shared by all four state methods; editing it changes enabled, disabled, hover and pressed
     * together.
     */
    private static final String COLOR = "white";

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
