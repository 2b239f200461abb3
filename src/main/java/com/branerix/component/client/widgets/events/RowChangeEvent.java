package com.branerix.component.client.widgets.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Fired while an object is dragged from one row to another, and once more with isFinal() true
 * when the drag ends.
 *
 * @param <T> the type of the object
 */
public class RowChangeEvent<T> extends GwtEvent<RowChangeEvent.Handler<T>> {

    private static final Type<Handler<?>> TYPE = new Type<Handler<?>>();

    public interface Handler<T> extends EventHandler {
        void onRowChange(RowChangeEvent<T> event);
    }

    private final T m_object;
    private final int m_oldRow;
    private final int m_newRow;
    private final boolean m_final;

    public RowChangeEvent(T object, int oldRow, int newRow, boolean isFinal) {
        m_object = object;
        m_oldRow = oldRow;
        m_newRow = newRow;
        m_final = isFinal;
    }

    public T getObject() {
        return m_object;
    }

    public int getOldRow() {
        return m_oldRow;
    }

    public int getNewRow() {
        return m_newRow;
    }

    public boolean isFinal() {
        return m_final;
    }

    public static Type<Handler<?>> getType() {
        return TYPE;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Type<Handler<T>> getAssociatedType() {
        return (Type) TYPE;
    }

    @Override
    protected void dispatch(Handler<T> handler) {
        handler.onRowChange(this);
    }
}
