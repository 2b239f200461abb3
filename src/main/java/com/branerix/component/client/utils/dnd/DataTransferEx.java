package com.branerix.component.client.utils.dnd;

import com.google.gwt.core.client.JsArrayString;
import com.google.gwt.dom.client.DataTransfer;
import com.branerix.component.client.utils.files.FileList;

import java.util.HashSet;
import java.util.Set;

/**
 * The DataTransfer of a drag event, with the types and files that GWT's class does not give.
 */
public final class DataTransferEx extends DataTransfer {

    protected DataTransferEx() {
    }

    /**
     * The types of the dragged data; "Files" when files are dragged in from outside the page.
     */
    public Set<String> getTypes() {
        JsArrayString types = getTypesNative();
        Set<String> result = new HashSet<String>();
        for (int i = 0; i < types.length(); i++) {
            result.add(types.get(i));
        }
        return result;
    }

    /**
     * Copies the types into an array: some browsers give a DOMStringList, others an array.
     */
    private native JsArrayString getTypesNative() /*-{
        var types = [];
        if (this.types) {
            for (var i = 0; i < this.types.length; i++) {
                types.push(this.types[i]);
            }
        }
        return types;
    }-*/;

    public native FileList getFiles() /*-{
        return this.files;
    }-*/;
}
