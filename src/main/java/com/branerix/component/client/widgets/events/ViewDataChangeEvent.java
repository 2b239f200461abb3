/*
 * Signals that view data changed and carries no data. Handlers added under getType are reached
 * when the bus finds a matching getAssociatedType and calls dispatch for each one.
 */
package com.branerix.component.client.widgets.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * This class is just a customized event
 */
public class ViewDataChangeEvent extends GwtEvent<ViewDataChangeEvent.Handler> {
    private static final GwtEvent.Type<ViewDataChangeEvent.Handler> TYPE = new GwtEvent.Type();

    public GwtEvent.Type<ViewDataChangeEvent.Handler> getAssociatedType() {
        return TYPE;
    }

    public static GwtEvent.Type<ViewDataChangeEvent.Handler> getType() {
        return TYPE;
    }

    /**
     * Passes this event itself, which holds no fields, so handlers learn only that a change
     * happened.
     */
    protected void dispatch(ViewDataChangeEvent.Handler handler) {
        handler.onViewDataChange(this);
    }

    public interface Handler extends EventHandler {
        void onViewDataChange(ViewDataChangeEvent event);
    }
}
