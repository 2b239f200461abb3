package com.branerix.component.client.widgets.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Fired when the shown range changed, such as the time span of a chart.
 *
 * @param <T> the type of the range's ends
 */
public class RangeChangeEvent<T> extends GwtEvent<RangeChangeEvent.Handler<T>> {

    private static final Type<Handler<?>> TYPE = new Type<Handler<?>>();

    public interface Handler<T> extends EventHandler {
        void onRangeChange(RangeChangeEvent<T> event);
    }

    private final T m_start;
    private final T m_end;

    public RangeChangeEvent(T start, T end) {
        m_start = start;
        m_end = end;
    }

    public T getStart() {
        return m_start;
    }

    public T getEnd() {
        return m_end;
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
        handler.onRangeChange(this);
    }
}
