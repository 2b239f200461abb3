package com.branerix.component.client.utils.files;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.typedarrays.client.ArrayBufferNative;
import com.google.gwt.typedarrays.shared.ArrayBuffer;
import com.branerix.component.client.utils.files.events.LoadEndEvent;

/**
 * Reads a local file (HTML5 FileReader) and fires a {@link LoadEndEvent} when done.
 */
public class FileReader {

    /**
     * How the read ended.
     */
    public enum ErrorCode {
        None, NotFound, Security, Abort, NotReadable, Encoding
    }

    private final JavaScriptObject m_reader;
    private final HandlerManager m_handlers = new HandlerManager(this);

    public FileReader() {
        m_reader = createReader();
    }

    private native JavaScriptObject createReader() /*-{
        var self = this;
        var reader = new $wnd.FileReader();
        reader.onloadend = $entry(function() {
            self.@com.branerix.component.client.utils.files.FileReader::fireLoadEnd()();
        });
        return reader;
    }-*/;

    private void fireLoadEnd() {
        m_handlers.fireEvent(new LoadEndEvent());
    }

    public HandlerRegistration addLoadEndHandler(LoadEndEvent.Handler handler) {
        return m_handlers.addHandler(LoadEndEvent.getType(), handler);
    }

    public void readAsArrayBuffer(File file) {
        readAsArrayBuffer(m_reader, file);
    }

    private static native void readAsArrayBuffer(JavaScriptObject reader, File file) /*-{
        reader.readAsArrayBuffer(file);
    }-*/;

    /**
     * @return the content read, once the read ended without error
     */
    public ArrayBuffer getArrayBufferResult() {
        return getResult(m_reader);
    }

    private static native ArrayBufferNative getResult(JavaScriptObject reader) /*-{
        return reader.result;
    }-*/;

    public ErrorCode getError() {
        String name = getErrorName(m_reader);
        if (name == null) {
            return ErrorCode.None;
        }
        for (ErrorCode code : ErrorCode.values()) {
            if (name.equals(code.name() + "Error")) {
                return code;
            }
        }
        return ErrorCode.NotReadable;
    }

    private static native String getErrorName(JavaScriptObject reader) /*-{
        return reader.error ? reader.error.name : null;
    }-*/;
}
