/*
 * Carries one context-menu request from the Gantt chart to its handlers: the pointer's client
 * coordinates, the activity and resource under the pointer, whether the pointer was on the view,
 * and the date at the pointer. Every instance reports the single static TYPE, which handlers
 * register against through getType, and dispatch passes the event to each handler's onContextMenu.
 */
package com.branerix.component.client.widgets.gantt;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.branerix.component.shared.Schedule;

import java.util.Date;

public class GanttContextMenuEvent extends GwtEvent<GanttContextMenuEvent.Handler> {

	public interface Handler extends EventHandler {
		void onContextMenu(GanttContextMenuEvent event);
	}

	private static final Type<Handler> TYPE = new Type<Handler>();
	private Schedule.Activity m_activity;
	private Schedule.Resource m_resource;
	private boolean m_onView;
	private int m_clientX;
	private int m_clientY;
	private Date m_mouseDate;

	/**
	 * Stores each argument as given, with no checks, so the activity, resource or date is null
	 * whenever the caller passes null.
	 */
	public GanttContextMenuEvent(int clientx, int clienty, Schedule.Activity activity, Schedule.Resource resource, boolean onView, Date date) {
		m_clientX = clientx;
		m_clientY = clienty;
		m_activity = activity;
		m_resource = resource;
		m_onView = onView;
		m_mouseDate = date;
	}

	public Schedule.Activity getActivity() {
		return m_activity;
	}

	public Schedule.Resource getResource() {
		return m_resource;
	}

	public static Type<Handler> getType() {
		return TYPE;
	}

	public int getClientX() {
		return m_clientX;
	}
	public int getClientY() {
		return m_clientY;
	}
	public Date getMouseDate() {
		return m_mouseDate;
	}

	public boolean onView() {
		return m_onView;
	}

	@Override
	public Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.onContextMenu(this);
	}
}
