package com.branerix.component.client.widgets.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Fired when the user starts to resize a window at one of its sides or corners, with the mouse
 * position in client coordinates.
 */
public class WindowResizeStartEvent extends GwtEvent<WindowResizeStartEvent.Handler> {

    public enum Side {
        N, S, E, W, NE, NW, SE, SW
    }

    private static final Type<Handler> TYPE = new Type<Handler>();

    public interface Handler extends EventHandler {
        void onWindowResizeStart(WindowResizeStartEvent event);
    }

    private final Side m_side;
    private final int m_x;
    private final int m_y;

    public WindowResizeStartEvent(Side side, int x, int y) {
        m_side = side;
        m_x = x;
        m_y = y;
    }

    public Side getSide() {
        return m_side;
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
        handler.onWindowResizeStart(this);
    }
}
