/*
 * Signals a sorting change and carries no data. The event bus compares each fired event's
 * getAssociatedType with the key that handlers registered under, then calls dispatch, which
 * forwards the event to onSortingChange.
 */
package com.branerix.component.client.widgets.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * This class is just a customized event
 */
public class SortingChangeEvent extends GwtEvent<SortingChangeEvent.Handler> {

    /**
     * The key is created once per class, so every instance reports the same key.
     */
    private static final GwtEvent.Type<SortingChangeEvent.Handler> TYPE = new GwtEvent.Type();

    public GwtEvent.Type<SortingChangeEvent.Handler> getAssociatedType() {
        return TYPE;
    }

    public static GwtEvent.Type<SortingChangeEvent.Handler> getType() {
        return TYPE;
    }

    protected void dispatch(SortingChangeEvent.Handler handler) {
        handler.onSortingChange(this);
    }

    public interface Handler extends EventHandler {
        void onSortingChange(SortingChangeEvent event);
    }
}
