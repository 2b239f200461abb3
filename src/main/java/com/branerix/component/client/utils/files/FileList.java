package com.branerix.component.client.utils.files;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.ui.FileUpload;

/**
 * The files of a file input or of a drop (HTML5 File API).
 */
public final class FileList extends JavaScriptObject {

    protected FileList() {
    }

    /**
     * The files chosen in a file upload widget.
     */
    public static FileList getFileList(FileUpload upload) {
        return getFiles(upload.getElement());
    }

    private static native FileList getFiles(com.google.gwt.dom.client.Element input) /*-{
        return input.files;
    }-*/;

    public native int getLength() /*-{
        return this.length;
    }-*/;

    public native File getItem(int index) /*-{
        return this.item(index);
    }-*/;
}
