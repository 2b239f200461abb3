/*
 * Specializes View so that tree rows are activities, rooted at the schedule's root activity. Each
 * row places only its own activity and shows ID, NAME, START, END and RESOURCE properties.
 * Double-clicking a row zooms the chart to that activity, and deletions are routed to the chart's
 * sendActivityDeletion. Constraints are shown, rows can't change, and time colors come from the
 * chart's TimeColors. m_items maps each activity to the tree item created for it.
 */
package com.branerix.component.client.widgets.gantt;

import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.branerix.component.client.widgets.events.DeleteEvent;
import com.branerix.component.client.widgets.trees.Tree;
import com.branerix.component.shared.Schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ActivityView extends View {

	/**
	 * Filled in createTreeItem and emptied by setSchedule. It is keyed by the Activity objects
	 * themselves.
	 */
	private final Map<Schedule.Activity,Tree.Item> m_items = new HashMap<Schedule.Activity,Tree.Item>();
	
	public ActivityView(GanttChart parent) {
		super(parent);
	}
	
	public void setSchedule(Schedule schedule) {
		// Cleared first so that items from a previous schedule do not stay mapped once the new
		// schedule is set.
		m_items.clear();
		super.setSchedule(schedule, schedule.getRootActivity());
	}

	@Override
	protected List<Schedule.Activity> getPlacedActivities(Schedule.Item item) {
		assert(item instanceof Schedule.Activity);
		
		ArrayList<Schedule.Activity> activities = new ArrayList<Schedule.Activity>();
		activities.add((Schedule.Activity)item);
		return activities;
	}		
		
	@Override
	protected List<Schedule.Property> getPredefinedProperties(Schedule.Item item) {
		if (item instanceof Schedule.Activity) {
			Schedule.Activity activity = (Schedule.Activity)item;
			
			// START and END use the long date form; a missing date shows as an empty string.
			DateTimeFormat fmt = DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_LONG);
			String resourceName = "";
			
			// The first reservation whose activity id matches ends the search, even when its
			// resource isn't found. In that case, and when nothing matches, RESOURCE stays empty.
			for (Schedule.Reservation reservation : getChart().getReservations()) {
	        	if (!activity.getId().equals(reservation.getActivity())) {
	        		continue;
	        	}
	        	
	        	Schedule.Resource resource = getChart().getResource(reservation.getNewResource());
	        	if (resource != null) {
	        		resourceName = resource.getName();
	        	}
	        	
	        	break;
			}
			
			return Arrays.asList(
				new Schedule.Property("ID", "", activity.getId()),
				new Schedule.Property("NAME", "", activity.getName()),
				new Schedule.Property("START", "", activity.getStart() != null ? fmt.format(activity.getStart(), null) : ""),
				new Schedule.Property("END", "", activity.getEnd() != null ? fmt.format(activity.getEnd(), null) : ""),
				new Schedule.Property("RESOURCE", "", resourceName)
			);
		}
		
		// Items that aren't activities get an empty fixed-size list.
		return Arrays.asList();		
	}

	@Override
	protected Tree.Item createTreeItem(Schedule.Item item) {
		assert(item instanceof Schedule.Activity);

		final Schedule.Activity activity = (Schedule.Activity)item;
		Tree.Item treeItem = super.createTreeItem(item);
		treeItem.addDoubleClickHandler(new DoubleClickHandler() {
			@Override
			public void onDoubleClick(DoubleClickEvent event) {
				// activity is captured final, so each row's handler zooms to that row's own
				// activity.
				getChart().zoomToFit(activity);
			}
		});
		m_items.put(activity, treeItem);
		
		return treeItem;
	}

	@Override
	protected boolean showConstraints() {
		return true;
	}

	@Override
	protected void sendItemDeletion(Schedule.Item item) {
		assert(item instanceof Schedule.Activity);
		getChart().sendActivityDeletion((Schedule.Activity)item);
	}
	
	@Override
	public void onDelete(DeleteEvent<ActivityInstance> event) {
		getChart().sendActivityDeletion(event.getItem().getActivity());
	}
	
	@Override
	boolean canChangeRows() {
		return false;
	}
	
	@Override
	protected TimeColors.Duration[] getTimeColors(String itemId, Date start, Date end) {
		TimeColors timeColors = getChart().getTimeColors();
		// Returns null, not an empty array, when the chart has no time colors configured.
		if (timeColors == null) {
			return null;
		}
		
		return timeColors.getGanttColors(itemId, start, end);
	}

}
