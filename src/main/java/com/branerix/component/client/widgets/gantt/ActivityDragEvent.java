package com.branerix.component.client.widgets.gantt;

import com.google.gwt.event.dom.client.MouseEvent;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.shared.Schedule;

import java.util.Date;

/**
 * This class represents an event where an activity is dragged or
 * resized.
 */
public class ActivityDragEvent extends GwtEvent<ActivityDragEvent.Handler> {

    /**
     * Handler interface for the dragging of an activity.
     */
    public interface Handler extends EventHandler {
        void onActivityDrag(ActivityDragEvent event);
    }

    ;

    /**
     * The type associated with this event.
     */
    private static final Type<Handler> TYPE = new Type<Handler>();

    /**
     * The event type.
     */
    public enum EventType {
        mouse_over, mouse_over_info, mouse_out, drag_start, dragging, drag_end, drag_end_rollback
    }
    ;

    private final MouseEvent<?> m_mouseEvent;
    private final Schedule.Activity m_activity;
    private final Schedule.Resource m_oldResource;
    private final Schedule.Resource m_newResource;
    private final EventType m_eventType;
    private final Widget m_activityBar;
    /**
     * The date under the cursor when the event was made, not the activity's start or end.
     */
    private final Date m_mouseDate;
    private final BarChart.DragInfo.DragPoint m_dragPoint;

    /**
     * Constructor for the class.
     * @param mouseEvent - The mouse event.
     * @param type - The drag type.
     * @param activity - The activity.
     * @param oldResource - The old resource.
     * @param newResource - The new resource.
     * @param activityBar - The activity bar.
     * @param mouseDate - The mouse date.
     * @param dragPoint - The drag point.
     */
    public ActivityDragEvent(
            MouseEvent<?> mouseEvent,
            EventType type,
            Schedule.Activity activity,
            Schedule.Resource oldResource,
            Schedule.Resource newResource,
            Widget activityBar,
            Date mouseDate,
            BarChart.DragInfo.DragPoint dragPoint) {
        // Every field is final and assigned once, so the event cannot change after firing. Objects
        // are held by reference, not copied.
        m_mouseEvent = mouseEvent;
        m_eventType = type;
        m_activity = activity;
        m_oldResource = oldResource;
        m_newResource = newResource;
        m_activityBar = activityBar;
        m_mouseDate = mouseDate;
        m_dragPoint = dragPoint;
    }

    /**
     * Gets the mouse event associated with this activity drag.
     * @return The mouse event.
     */
    public MouseEvent<?> getMouseEvent() {
        return m_mouseEvent;
    }

    /**
     * Gets the activity that is being dragged or resized.
     * @return The activity.
     */
    public Schedule.Activity getActivity() {
        return m_activity;
    }

    public Schedule.Resource getNewResource() {
        return m_newResource;
    }

    public Schedule.Resource getOldResource() {
        return m_oldResource;
    }

    /**
     * Gets the type for this event.
     * @return The type.
     */
    public static Type<Handler> getType() {
        return TYPE;
    }

    /**
     * Gets the activity bar that is being dragged/resized.
     * @return The activity bar.
     */
    public Widget getActivityBar() {
        return m_activityBar;
    }

    /**
     * The date at the mouse cursor position.
     * @return The date.
     */
    public Date getMouseDate() {
        return m_mouseDate;
    }

    /**
     * The drag point at which the mouse event was generated; from all the
     * different drag points.
     * @return The drag point.
     */
    public BarChart.DragInfo.DragPoint getDragPoint() {
        return m_dragPoint;
    }

    /**
     * Checks if the event was generated to perform a move action.
     * @return Returns true if generated for the move action, and false otherwise.
     */
    public boolean isMove() {
        // isMove and isResize test the drag point only. With a null drag point both are false.
        return m_dragPoint == BarChart.DragInfo.DragPoint.Middle;
    }

    /**
     * Checks if the event was generated to perform a resize action.
     * @return Returns true if generated for the resize action for either
     * of the sides of the panel and not the middle.
     */
    public boolean isResize() {
        // Either edge counts as a resize; only Middle counts as a move.
        return m_dragPoint == BarChart.DragInfo.DragPoint.Start || m_dragPoint == BarChart.DragInfo.DragPoint.End;
    }

    /**
     * Gets the type for this event.
     * @return The type.
     */
    public EventType getEventType() {
        return m_eventType;
    }

    /**
     * Returns the type associated with this event.
     * @return The type.
     */
    @Override
    public Type<Handler> getAssociatedType() {
        return TYPE;
    }

    /**
     * Dispatches this event to the given handler.
     * @param handler - The handler that should be triggered as a result of this event.
     */
    @Override
    protected void dispatch(Handler handler) {
        handler.onActivityDrag(this);
    }
}
