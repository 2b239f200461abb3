/*
 * Contract for an activity widget placed on the chart. It exposes the activity, user data the
 * owner can attach, and setters for position and tooltip. update and remove act on the widget
 * itself. Each add method returns a HandlerRegistration that can later remove the listener.
 */
package com.branerix.component.client.widgets.gantt;

import com.google.gwt.event.shared.HandlerRegistration;
import com.branerix.component.client.widgets.events.ActivationEvent;
import com.branerix.component.client.widgets.events.DeleteEvent;
import com.branerix.component.client.widgets.events.RowChangeEvent;
import com.branerix.component.client.widgets.events.TimeRangeChangeEvent;
import com.branerix.component.shared.Schedule;

public interface ActivityInstance extends HasActivity {

    @Override
    public Schedule.Activity getActivity();
    
    public Object getUserData();
    public void setUserData(Object userData);
    
    public void setPosition(int x, int y, boolean resizingStart);
    
    public void setTooltip(String tooltip);
    
    public void update();
    
    public void remove();
    
    /**
     * The handlers are typed on ActivityInstance, so listeners get the instance itself as the
     * event item; ActivityView.onDelete reads event.getItem().getActivity() this way.
     */
    public HandlerRegistration addTimeRangeChangeHandler(TimeRangeChangeEvent.Handler<ActivityInstance> handler);
    public HandlerRegistration addRowChangeHandler(RowChangeEvent.Handler<ActivityInstance> handler);
    public HandlerRegistration addDeleteHandler(DeleteEvent.Handler<ActivityInstance> handler);
    public HandlerRegistration addActivationHandler(ActivationEvent.Handler<ActivityInstance> handler);
}
