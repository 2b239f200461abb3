/*
 * Defines the event a FileReader fires when a read ends, and the handler that receives it. The one
 * shared TYPE links handlers added under getType to dispatch.
 */
package com.branerix.component.client.utils.files.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Fired when a FileReader has finished, successfully or not.
 */
public class LoadEndEvent extends GwtEvent<LoadEndEvent.Handler> {

    /**
     * A single static type serves every instance, so handlers registered under it receive every
     * such event.
     */
    private static final Type<Handler> TYPE = new Type<Handler>();

    public interface Handler extends EventHandler {
        void onLoadEnd(LoadEndEvent event);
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
        handler.onLoadEnd(this);
    }
}
