package com.branerix.component.client.utils.files;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * A file the user chose or dropped (HTML5 File API).
 */
public final class File extends JavaScriptObject {

    protected File() {
    }

    /**
     * @return true if the browser can read local files
     */
    public static native boolean isSupported() /*-{
        return !!($wnd.File && $wnd.FileReader && $wnd.FileList);
    }-*/;
}
