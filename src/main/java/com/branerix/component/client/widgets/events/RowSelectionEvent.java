package com.branerix.component.client.widgets.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Fired when the user selects a row.
 */
public class RowSelectionEvent extends GwtEvent<RowSelectionEvent.Handler> {

    /**
     * SINGLE selects only the row, TOGGLE adds or removes it (Ctrl), RANGE selects up to it
     * (Shift).
     */
    public enum SelectionType {
        SINGLE, TOGGLE, RANGE
    }

    private static final Type<Handler> TYPE = new Type<Handler>();

    public interface Handler extends EventHandler {
        void onRowSelection(RowSelectionEvent event);
    }

    private final int m_row;
    private final SelectionType m_selectionType;

    public RowSelectionEvent(int row, SelectionType selectionType) {
        m_row = row;
        m_selectionType = selectionType;
    }

    public int getRow() {
        return m_row;
    }

    public SelectionType getSelectionType() {
        return m_selectionType;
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
        handler.onRowSelection(this);
    }
}
