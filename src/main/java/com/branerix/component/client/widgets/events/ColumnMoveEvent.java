package com.branerix.component.client.widgets.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Fired when the user moved one or more adjacent columns to another place.
 */
public class ColumnMoveEvent extends GwtEvent<ColumnMoveEvent.Handler> {

    private static final Type<Handler> TYPE = new Type<Handler>();

    public interface Handler extends EventHandler {
        void onColumnMove(ColumnMoveEvent event);
    }

    private final int m_column;
    private final int m_count;
    private final int m_newIndex;

    /**
     * @param column the index of the first column moved
     * @param count the number of columns moved
     * @param newIndex the index they were moved to
     */
    public ColumnMoveEvent(int column, int count, int newIndex) {
        m_column = column;
        m_count = count;
        m_newIndex = newIndex;
    }

    public int getColumn() {
        return m_column;
    }

    public int getCount() {
        return m_count;
    }

    public int getNewIndex() {
        return m_newIndex;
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
        handler.onColumnMove(this);
    }
}
