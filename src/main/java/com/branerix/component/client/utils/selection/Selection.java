package com.branerix.component.client.utils.selection;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.shared.HandlerManager;
import com.google.web.bindery.event.shared.HandlerRegistration;

/**
 * The selection of the document as older Internet Explorer versions give it
 * (document.selection), and the document's selection change event.
 */
public final class Selection extends JavaScriptObject {

    /**
     * A text range of the selection.
     */
    public static final class TextRange extends JavaScriptObject {
        protected TextRange() {
        }

        /**
         * The element that holds the whole range.
         */
        public native Element getParentElement() /*-{
            return this.parentElement();
        }-*/;
    }

    private static HandlerManager s_handlers = null;

    protected Selection() {
    }

    public static native Selection get() /*-{
        return $doc.selection;
    }-*/;

    public native TextRange createRange() /*-{
        return this.createRange();
    }-*/;

    /**
     * The handler is called on every selection change of the document until the registration is
     * removed.
     */
    public static HandlerRegistration addDocumentSelectionChangeHandler(
            DocumentSelectionChangeEvent.Handler handler) {
        if (s_handlers == null) {
            s_handlers = new HandlerManager(null);
            listen();
        }
        return s_handlers.addHandler(DocumentSelectionChangeEvent.getType(), handler);
    }

    private static native void listen() /*-{
        $doc.addEventListener('selectionchange', $entry(function() {
            @com.branerix.component.client.utils.selection.Selection::fire()();
        }), false);
    }-*/;

    private static void fire() {
        s_handlers.fireEvent(new DocumentSelectionChangeEvent());
    }
}
