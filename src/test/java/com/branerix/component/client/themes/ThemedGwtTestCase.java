package com.branerix.component.client.themes;

import com.branerix.component.client.themes.ux3.UX3;
import com.google.gwt.dom.client.Element;
import com.google.gwt.junit.client.GWTTestCase;

/**
 * The base of the tests of themed widgets: the library module, with the UX3 theme created once per page, as a caller
 * does before it shows themed widgets.
 */
public abstract class ThemedGwtTestCase extends GWTTestCase {

    @Override
    public String getModuleName() {
        return "com.branerix.component.Component";
    }

    @Override
    protected void gwtSetUp() {
        if (Theme.getStylesheetData().isEmpty()) {
            assertTrue(Theme.create(UX3.getName()));
        }
    }

    /** The element's display as the browser computes it from the theme. */
    protected static native String display(Element element) /*-{
        return $wnd.getComputedStyle(element, null).display;
    }-*/;
}
