/*
 * Defines a GWT event that carries no data, and its handler. Handlers register under getType, and
 * dispatch calls onDocumentSelectionChange with the event itself.
 */
package com.branerix.component.client.utils.selection;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Fired when the selection of the document changes (the document's "selectionchange" event).
 */
public class DocumentSelectionChangeEvent extends GwtEvent<DocumentSelectionChangeEvent.Handler> {

    /**
     * Shared by every instance, so registering and firing must both use getType for a handler to
     * be reached.
     */
    private static final Type<Handler> TYPE = new Type<Handler>();

    public interface Handler extends EventHandler {
        void onDocumentSelectionChange(DocumentSelectionChangeEvent event);
    }

    public static Type<Handler> getType() {
        return TYPE;
    }

    @Override
    public Type<Handler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(Handler handler) {
        // The handler gets only the event, so it must read the selection itself to learn what
        // changed.
        handler.onDocumentSelectionChange(this);
    }
}
