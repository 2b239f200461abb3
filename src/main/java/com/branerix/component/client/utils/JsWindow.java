package com.branerix.component.client.utils;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * A browser window.
 */
public final class JsWindow extends JavaScriptObject {

    protected JsWindow() {
    }

    /**
     * Opens the URL in the named window ("_blank" for a new one).
     *
     * @return the window, or null if the browser blocked it
     */
    public static native JsWindow open(String url, String name) /*-{
        return $wnd.open(url, name);
    }-*/;
}
