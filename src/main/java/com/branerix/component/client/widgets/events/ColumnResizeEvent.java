/*
 * Reports a column resize as the column index and its new width in pixels. Handlers register under
 * the static getType key, the GWT bus matches them through getAssociatedType, and dispatch calls
 * onColumnResize on each one.
 */
package com.branerix.component.client.widgets.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Fired when the user resized a column.
 */
public class ColumnResizeEvent extends GwtEvent<ColumnResizeEvent.Handler> {

    /**
     * One key for all instances, so a handler added once receives every resize fired on that bus.
     */
    private static final Type<Handler> TYPE = new Type<Handler>();

    public interface Handler extends EventHandler {
        void onColumnResize(ColumnResizeEvent event);
    }

    private final int m_column;
    private final int m_size;

    /**
     * @param size the new width in pixels
     */
    public ColumnResizeEvent(int column, int size) {
        m_column = column;
        m_size = size;
    }

    public int getColumn() {
        return m_column;
    }

    public int getSize() {
        return m_size;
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
        handler.onColumnResize(this);
    }
}
