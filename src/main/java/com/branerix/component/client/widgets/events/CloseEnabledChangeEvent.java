/*
 * Carries one flag, whether closing its source is now enabled, to handlers through GWT's event
 * bus. Handlers register under the getType key, the bus finds them through getAssociatedType, and
 * dispatch calls onCloseEnabledChange on each.
 */
package com.branerix.component.client.widgets.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Fired when closing its source was enabled or disabled.
 */
public class CloseEnabledChangeEvent extends GwtEvent<CloseEnabledChangeEvent.Handler> {

    /**
     * Static, so every event of this class and every registration meet on this one key.
     */
    private static final Type<Handler> TYPE = new Type<Handler>();

    public interface Handler extends EventHandler {
        void onCloseEnabledChange(CloseEnabledChangeEvent event);
    }

    private final boolean m_enabled;

    public CloseEnabledChangeEvent(boolean enabled) {
        m_enabled = enabled;
    }

    public boolean isEnabled() {
        return m_enabled;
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
        handler.onCloseEnabledChange(this);
    }
}
