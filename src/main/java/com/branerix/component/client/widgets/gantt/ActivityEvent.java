/*
 * Carries one user action on an activity bar (an action kind, the holder of the activity and a
 * multiplicity) through GWT's event system. Handlers are registered under the single static TYPE
 * and receive the event through onActivityAction when it is dispatched.
 */
package com.branerix.component.client.widgets.gantt;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.branerix.component.shared.Schedule;

public class ActivityEvent extends GwtEvent<ActivityEvent.Handler> {

    public static interface Handler extends EventHandler {
        public void onActivityAction(ActivityEvent e);
    }

    public static enum EventType {
        activity_action, activity_moved, activity_selected
    };

    /**
     * One TYPE is shared by every ActivityEvent; getType and getAssociatedType both return it, so
     * a handler registered with getType receives events of all three EventType values.
     */
    private static final Type<ActivityEvent.Handler> TYPE =
        new Type<ActivityEvent.Handler>();
    private HasActivity m_activity;
    private EventType m_eventType;
    private Multiplicity m_multiplicity;

    public ActivityEvent(EventType eventType, HasActivity activity, Multiplicity multiplicity) {
        m_eventType = eventType;
        m_activity = activity;
        m_multiplicity = multiplicity;
    }

    /**
     * Asks the stored holder for its activity on each call rather than caching it; a null holder
     * makes this throw NullPointerException.
     */
    public Schedule.Activity getActivity() {
    	return m_activity.getActivity();
    }
    
    public HasActivity getActivityInfo() {
    	return m_activity;
    }

    public static Type<ActivityEvent.Handler> getType() {
      return TYPE;
    }
      
    public EventType getEventType() {
    	return m_eventType;
    }
    
    public Multiplicity getMultiplicity() {
    	return m_multiplicity;
    }
    
    @Override
    public Type<ActivityEvent.Handler> getAssociatedType() {
      return TYPE;
    }

    @Override
    protected void dispatch(ActivityEvent.Handler handler) {
      handler.onActivityAction(this);
    }

}
