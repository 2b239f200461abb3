package com.branerix.component.client.themes;

import com.google.gwt.core.client.GWT;
import com.branerix.component.client.utils.IconColorScheme;

/**
 * ColorScheme class is a helper for the theming mechanism.<p>
 * <p>
 *  This class orchestrates getting the Resources that define the icon color scheme.
 *  It hides the ordering of the Resources from the code applying this scheme.
 *  Specifically, the Resources are defined in the following order:
 *      - ApplicationNav
 *      - Toolbar
 *      - Form
 *      - GridHeader
 *      - Scrollbar
 *  getIconColorScheme() method is capable to serve the IconColorScheme based
 *  on the provided Type.
 */
public final class ColorScheme
{
    /**
     * Resources are defined in the following order.
     */
    public static enum Type
    {
        /**
         * The position of each constant is its index into s_resources. Reordering these constants
         * without reordering that array gives each Type another Type's colors.
         */
        APPLICATION_NAV,
        TOOLBAR,
        FORM,
        GRID_HEADER,
        SCROLLBAR
    }

    /*
     * The following Interfaces define the order the Resources are defined.
     * Be very careful when changing the order; it must match the order of Type.
     */
    public static interface ApplicationNavResources extends Resources, ThemedResources {}
    public static interface ToolbarResources extends Resources, ThemedResources {}
    public static interface FormResources extends Resources, ThemedResources {}
    public static interface GridHeaderResources extends Resources, ThemedResources {}
    public static interface ScrollbarResources extends Resources, ThemedResources {}

    /**
     * The icon colors for each state; each defaults to "black".
     */
    public static interface Resources
    {
        @ThemeDefault(stringValue = "black")
        String enabled();

        @ThemeDefault(stringValue = "black")
        String disabled();

        @ThemeDefault(stringValue = "black")
        String hover();

        @ThemeDefault(stringValue = "black")
        String pressed();
    }

    /**
     * The order is defined by the ordinals of Type.
     *
     * @see Type
     *
     */
    private static final Resources[] s_resources = {
        GWT.<ApplicationNavResources> create(ApplicationNavResources.class),
        GWT.<ToolbarResources> create(ToolbarResources.class),
        GWT.<FormResources> create(FormResources.class),
        GWT.<GridHeaderResources> create(GridHeaderResources.class),
        GWT.<ScrollbarResources> create(ScrollbarResources.class)
    };

    /**
     * Builds a new IconColorScheme on every call from the four state colors of the Resources at
     * the Type's ordinal. A null type throws NullPointerException at ordinal().
     */
    public static IconColorScheme getIconColorScheme (Type type)
    {
        final int idx = type.ordinal();
        // This is false only when a Type has no matching array entry, for example a sixth constant
        // added without a sixth create call. Then the assertion fires if assertions are enabled,
        // and otherwise null is returned.
        if (idx < s_resources.length)
        {
            Resources res = s_resources[idx];
            return new IconColorScheme(res.enabled(), res.disabled(), res.hover(), res.pressed());
        }
        assert false;
        return null;
    }
}
