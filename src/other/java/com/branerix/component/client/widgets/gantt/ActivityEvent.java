/*
 * GWT event fired for an activity in the Gantt chart. It carries the activity, which of three
 * kinds of event happened (action, move or selection) and a multiplicity value. All kinds share
 * one static event type and one handler method, so a handler tells them apart with getEventType.
 */
package com.branerix.component.client.widgets.gantt;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.branerix.component.shared.Schedule;

public class ActivityEvent extends GwtEvent<ActivityEvent.Handler> {
    public enum EventType {
        activity_action, activity_moved, activity_selected
    }

    /**
     * A single type shared by every instance, so one handler registration receives all three kinds
     * of event.
     */
    private final static Type<Handler> TYPE = new Type<Handler>();

    private Schedule.Activity m_activity;
    private EventType m_eventType;
    private Multiplicity m_multiplicity;

    public interface Handler extends EventHandler {
        void onActivityAction(ActivityEvent a_event);
    }

    public ActivityEvent(EventType a_type, Schedule.Activity a_activity, Multiplicity a_multiplicity) {
        m_eventType = a_type;
        m_activity = a_activity;
        m_multiplicity = a_multiplicity;
    }

    public Schedule.Activity getActivity() {
        return m_activity;
    }

    public static Type<Handler> getType() {
        return TYPE;
    }

    public EventType getEventType() {
        return m_eventType;
    }

    public Multiplicity getMultiplicity() {
        return m_multiplicity;
    }

    @Override
    public Type<Handler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(Handler handler) {
        // Every kind of event is delivered to onActivityAction, whatever its event type.
        handler.onActivityAction(this);
    }
}
