/*
 * Carries the mouse position at the start of a window drag, in client coordinates, to handlers.
 * Handlers register under getType, and dispatch calls onWindowDragStart on each.
 */
package com.branerix.component.client.widgets.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Fired when the user starts to drag a window, with the mouse position in client coordinates.
 */
public class WindowDragStartEvent extends GwtEvent<WindowDragStartEvent.Handler> {

    private static final Type<Handler> TYPE = new Type<Handler>();

    public interface Handler extends EventHandler {
        void onWindowDragStart(WindowDragStartEvent event);
    }

    /**
     * x and y are stored as given, with no check or conversion, so handlers get exactly what the
     * firing code passed.
     */
    private final int m_x;
    private final int m_y;

    public WindowDragStartEvent(int x, int y) {
        m_x = x;
        m_y = y;
    }

    public int getX() {
        return m_x;
    }

    public int getY() {
        return m_y;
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
        handler.onWindowDragStart(this);
    }
}
