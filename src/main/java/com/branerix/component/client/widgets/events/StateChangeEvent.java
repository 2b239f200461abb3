package com.branerix.component.client.widgets.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Fired when the state of its source changed. Carries no data: handlers read the new state from
 * the source.
 */
public class StateChangeEvent extends GwtEvent<StateChangeEvent.Handler> {

    private static final Type<Handler> TYPE = new Type<Handler>();

    public interface Handler extends EventHandler {
        void onStateChange(StateChangeEvent event);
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
        handler.onStateChange(this);
    }
}
