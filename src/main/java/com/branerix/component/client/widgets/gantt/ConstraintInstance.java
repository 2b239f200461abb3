package com.branerix.component.client.widgets.gantt;

import com.google.gwt.event.shared.HandlerRegistration;
import com.branerix.component.client.widgets.events.DeleteEvent;
import com.branerix.component.shared.Schedule;

/**
 * A handle to one constraint drawn between two activities of the chart. Delete handlers registered
 * here receive this instance as the event item.
 */
public interface ConstraintInstance {

    public Schedule.Constraint.Type getType();

    public ActivityInstance getFromActivity();
    public ActivityInstance getToActivity();

    /**
     * Takes the constraint off the chart; the schedule is not changed.
     */
    public void remove();

    public HandlerRegistration addDeleteHandler(DeleteEvent.Handler<ConstraintInstance> handler);
}
