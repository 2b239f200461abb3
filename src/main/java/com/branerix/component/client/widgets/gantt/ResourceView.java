/*
 * Presents the schedule by resource: the tree is rooted at the schedule's root resource, and each
 * resource row holds the activities reserved to it. Double-clicking a resource zooms the chart to
 * those activities. Deleting a resource row or a placed activity is passed to the chart as a
 * resource or reservation deletion. Constraints are not shown, and rows may be changed.
 */
package com.branerix.component.client.widgets.gantt;

import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.branerix.component.client.widgets.events.DeleteEvent;
import com.branerix.component.client.widgets.trees.Tree;
import com.branerix.component.shared.Schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

class ResourceView extends View {

	public ResourceView(GanttChart parent) {
		super(parent);
	}

	public void setSchedule(Schedule schedule) {
		super.setSchedule(schedule, schedule.getRootResource());
	}

	@Override
	protected List<Schedule.Activity> getPlacedActivities(Schedule.Item item) {
		assert item instanceof Schedule.Resource;
		String resourceId = ((Schedule.Resource)item).getId();
		ArrayList<Schedule.Activity> activities = new ArrayList<Schedule.Activity>();
		for (Schedule.Reservation reservation : getChart().getReservations()) {
			if (resourceId.equals(reservation.getNewResource())) {
				Schedule.Activity activity = getChart().getActivity(reservation.getActivity());
				if (activity != null) {
					activities.add(activity);
				}
			}
		}
		return activities;
	}

	@Override
	protected List<Schedule.Property> getPredefinedProperties(Schedule.Item item) {
		if (item instanceof Schedule.Resource) {
			Schedule.Resource resource = (Schedule.Resource) item;
			return Arrays.asList(new Schedule.Property("ID", "", resource.getId()),
					new Schedule.Property("NAME", "", resource.getName()),
					new Schedule.Property("QUANTITY", "", String.valueOf(resource.getQuantity())));
		}
		return Arrays.asList();
	}

	@Override
	protected Tree.Item createTreeItem(final Schedule.Item item) {
		assert item instanceof Schedule.Resource;
		Tree.Item treeItem = super.createTreeItem(item);
		treeItem.addDoubleClickHandler(new DoubleClickHandler() {
			@Override
			public void onDoubleClick(DoubleClickEvent event) {
				zoomToFit((Schedule.Resource) item, true);
			}
		});
		return treeItem;
	}

	private void zoomToFit(Schedule.Resource resource, boolean fireEvents) {
		List<Schedule.Activity> activities = getPlacedActivities(resource);
		// With no placed activities the zoom call is skipped, leaving the chart's range unchanged.
		if (!activities.isEmpty()) {
			getChart().zoomToFit(activities.toArray(new Schedule.Activity[activities.size()]));
		}
	}

	@Override
	protected boolean showConstraints() {
		return false;
	}

	@Override
	protected void sendItemDeletion(Schedule.Item item) {
		assert item instanceof Schedule.Resource;
		getChart().sendResourceDeletion((Schedule.Resource) item);
	}

	@Override
	public void onDelete(DeleteEvent<ActivityInstance> event) {
		ActivityInstance instance = event.getItem();
		// Only instances whose user data is a resource produce a reservation deletion; all others
		// are ignored.
		if (instance.getUserData() instanceof Schedule.Resource) {
			getChart().sendReservationDeletion(instance.getActivity(), (Schedule.Resource) instance.getUserData());
		}
	}

	@Override
	boolean canChangeRows() { return true; }

	@Override
	protected TimeColors.Duration[] getTimeColors( String itemId, Date start, Date end )
	{
		TimeColors timeColors = getChart().getTimeColors();
		if( timeColors == null )
		{
			return null;
		}
		else
		{
			return timeColors.getScheduleColors( itemId, start, end );
		}
	}

}
