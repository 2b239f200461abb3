/*
 * Returns one value for the enabled, hover and pressed states and a separate value for disabled,
 * so disabled is the only state that differs.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.branerix.component.client.themes.ColorScheme;
import com.branerix.component.client.themes.Theme;

public class ColorSchemeToolbarResources implements ColorScheme.Resources, Theme.VoidResources {

    private static final String COLOR = "transparent";

    /**
     * Read only by disabled(); the other three methods return COLOR.
     */
    private static final String COLOR_DISABLED = "Grayscale";

    @Override
    public String enabled() {
        return COLOR;
    }

    @Override
    public String disabled() {
        return COLOR_DISABLED;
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
