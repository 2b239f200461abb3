package com.branerix.component.client.widgets.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.branerix.component.client.widgets.gantt.Multiplicity;

import java.util.Date;

/**
 * Fired while an object's time range is dragged, and once more with isFinal() true when the drag
 * ends. The multiplicity tells where the object stands in a selection of several.
 *
 * @param <T> the type of the object
 */
public class TimeRangeChangeEvent<T> extends GwtEvent<TimeRangeChangeEvent.Handler<T>> {

    private static final Type<Handler<?>> TYPE = new Type<Handler<?>>();

    public interface Handler<T> extends EventHandler {
        void onTimeRangeChange(TimeRangeChangeEvent<T> event);
    }

    private final T m_object;
    private final Date m_startTime;
    private final Date m_endTime;
    private final boolean m_final;
    private final Multiplicity m_multiplicity;

    public TimeRangeChangeEvent(T object, Date startTime, Date endTime, boolean isFinal,
            Multiplicity multiplicity) {
        m_object = object;
        m_startTime = startTime;
        m_endTime = endTime;
        m_final = isFinal;
        m_multiplicity = multiplicity;
    }

    public T getObject() {
        return m_object;
    }

    public Date getStartTime() {
        return m_startTime;
    }

    public Date getEndTime() {
        return m_endTime;
    }

    public boolean isFinal() {
        return m_final;
    }

    public Multiplicity getMultiplicitly() {
        return m_multiplicity;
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
        handler.onTimeRangeChange(this);
    }
}
