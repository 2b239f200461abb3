/*
 * Displays a Schedule as a tabbed widget with up to two views, an activity (Gantt) view and a
 * resource (schedule) view, and keeps its own id-indexed copies of the schedule's activities,
 * resources, reservations and constraints. setSchedule must run before most other calls, because
 * its first call builds the tab panel and the views that later methods read. Changes reach the
 * model through handleScheduleUpdate, which mutates the maps and lists and then tells whichever
 * views exist. Package-private methods such as activityChanged, reservationChanged and the
 * send*Deletion family fire events and record inverse updates or delete markers, which rollback()
 * and delete() later replay through handleScheduleUpdate. The two views keep the same time range
 * by forwarding each other's range changes.
 */
package com.branerix.component.client.widgets.gantt;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.MouseEvent;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.ResizeComposite;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.themes.ThemedResources;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.utils.DateUtils;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.IsPrintable;
import com.branerix.component.client.widgets.container.HeaderLayoutPanel;
import com.branerix.component.client.widgets.container.TabLayoutPanel;
import com.branerix.component.client.widgets.events.DeleteEvent;
import com.branerix.component.client.widgets.events.RangeChangeEvent;
import com.branerix.component.client.widgets.events.StateChangeEvent;
import com.branerix.component.client.widgets.trees.Tree;
import com.branerix.component.shared.Schedule;
import com.branerix.component.shared.Schedule.Activity;
import com.branerix.component.shared.Schedule.Constraint;
import com.branerix.component.shared.Schedule.DateProvider;
import com.branerix.component.shared.Schedule.Item;
import com.branerix.component.shared.Schedule.Reservation;
import com.branerix.component.shared.Schedule.Resource;
import com.branerix.component.shared.Schedule.Update;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GanttChart extends ResizeComposite implements HasId, SelectionHandler<Integer>, HasValueChangeHandlers<Reservation>, IsPrintable
{
    /**
     * Border drawing mode for activity drags; setActivityDragHandler stores one and
     * showActivityBorderDuringDrag returns it, and this class does not read it otherwise.
     */
    public enum DrawBorder { never, resize_one, resize, move_one, move, resize_and_move_one, resize_and_move };
    
    /**
     * Drag behaviours an activity bar may allow; setDragStates passes them through unchanged to
     * the selected view.
     */
    public enum DragState { movable, resizable_left, resizable_right };

    /**
     * Joins Properties with ThemedResources so that GWT.create can bind a default implementation
     * for DEFAULT_PROPERTIES.
     */
    public interface DefaultProperties extends Properties, ThemedResources
    {

    }
    /**
     * Sizing values the views can read back through getProperties(); this class only stores the
     * instance.
     */
    public interface Properties
    {
        int activityBarHeight();
        int subBarRowHeight();
        int arrowHeadHeight();
    }
    
    /**
     * Deferred-binding instance shared by every chart built with the no-argument constructor.
     */
    private static final Properties DEFAULT_PROPERTIES = (Properties) GWT.create(DefaultProperties.class);
    private static final String STYLENAME = "GanttChart";
    /**
     * zoom divides the ruler width by this factor to zoom in and multiplies by it to zoom out.
     */
    private static final double ZOOM_FACTOR = 1.5;
    
    private final Properties m_properties;
    /**
     * Legends keyed by id, rebuilt from the schedule on every setSchedule call and handed out live
     * by getLegend().
     */
    private final Map<String, Schedule.Legend> m_legends = new HashMap<String, Schedule.Legend> ();
    /**
     * Every activity in the tree keyed by id, filled recursively from the root activity; a later
     * entry with a duplicate id replaces the earlier one.
     */
    private final Map<String, Activity> m_activities = new HashMap<String, Activity>();
    private final Map<String, Resource> m_resources = new HashMap<String, Resource>();
    /**
     * Mutable copies of the schedule's arrays, so reservations and constraints can be added and
     * removed without touching those arrays; both stay null until setSchedule runs.
     */
    private List<Reservation> m_reservations;
    private List<Constraint> m_constraints;
    
    private Schedule m_schedule = null;
    private TabLayoutPanel m_tabs;
    private HeaderLayoutPanel m_panel;
    private ActivityView m_ganttView;
    private ResourceView m_scheduleView;

    private boolean m_completionsVisible = true;
  
    /**
     * Inverse updates for the last activity drag or reservation reassignment; rollback() replays
     * them and then empties the list.
     */
    private ArrayList<Update> m_rollback;
    /**
     * True when the next non-final activityChanged call begins a new drag and must clear the
     * previous rollback entries.
     */
    private boolean m_firstEvent = true;
    /**
     * Delete markers queued by the send*Deletion methods; they change nothing until delete()
     * applies them.
     */
    private ArrayList<Object> m_deletedItems;
    
    private TimeColors m_timeColors;
    private boolean m_deleteAllowed;

    /**
     * Working hours and week days, stored so the protected getters can report them and pushed to
     * both rulers by setDayHours and setWeekDays.
     */
    private int m_startHourDay = 0;
    private int m_endHourDay = 24;
    private int m_startDayWeek = 0;
    private int m_endDayWeek = 6;

    private boolean m_changeTimeWhenDraggingActivityToOtherResource = false;
    private boolean m_activityMultipleSelect = false;

    /**
     * Set once a drag handler is registered and never cleared in this class.
     */
    private boolean m_hasActivityDragHandler = false;
    private boolean m_moveActivitiesAtEndOfDragAndFireChangeEvents;
    private DrawBorder m_showActivityBorderDuringDrag = DrawBorder.resize_and_move;

    private boolean m_showRoot = true;
    /**
     * Null until the first setSchedule; setHiddenLegends ignores calls made before then.
     */
    private Legend m_legend = null;
    
    public GanttChart()
    {
        this (DEFAULT_PROPERTIES);
    }
    
    /**
     * Builds only the outer header panel; the tabs and views wait until the first setSchedule
     * call, because which views exist depends on that schedule's flags.
     */
    public GanttChart( 
            Properties properties )
    {
        super();
        assert properties != null;

        // Date parsing for the shared schedule model is routed through DateUtils.
        DateProvider dateProvider = new DateProvider()
        {

            @Override
            public Date parse( final String format, final String dateTime )
            {
                return DateUtils.parse( format, dateTime );
            }
            
        };
        // setDateProvider is called on the Schedule class, so the provider is shared by all charts
        // and each new chart installs its own again.
        Schedule.setDateProvider( dateProvider );
        
        m_properties = properties;
        
        m_panel = new HeaderLayoutPanel();
        // initWidget has to come before addStyleName, because a Composite has no element until its
        // wrapped widget is set.
        initWidget (m_panel);
        addStyleName (STYLENAME);
        
        m_deletedItems = new ArrayList<Object>();
        m_rollback = new ArrayList<Update>();
    }
    
    /**
     * Runs once, from the first setSchedule: adds a tab per enabled view, links their range
     * changes, may select the schedule tab, and hides the tab strip unless both views are shown.
     */
    private void initialize( final Schedule schedule )
    {
        m_tabs = new TabLayoutPanel();
        // Tab selection reaches onSelection, which fires a StateChangeEvent.
        m_tabs.addSelectionHandler(this);

        //
        // Create the Gantt View
        //
        if (schedule.getShowGantt())
        {
            m_ganttView = new ActivityView(this);
            m_tabs.add (m_ganttView, "Gantt View");
    
            //
            // Set listener for change of range on Gantt view.
            //
            m_ganttView.addRangeChangeHandler(new RangeChangeEvent.Handler<Date>() {
    
                public void onRangeChange(RangeChangeEvent<Date> event)
                {
                    if(m_scheduleView != null)
                    {
                        m_scheduleView.setTimeRange (event.getStart(), event.getEnd(), false);
                    }
                }
            });
        }
        else
        {
            m_ganttView = null;
        }
        
        //
        // Create the Schedule View
        //
        if (schedule.getShowSchedule())
        {
            m_scheduleView = new ResourceView(this);
            m_tabs.add (m_scheduleView, "Schedule View");
    
            //
            // Set listener for change of range on Schedule view.
            //
            m_scheduleView.addRangeChangeHandler(new RangeChangeEvent.Handler<Date>() {
    
                public void onRangeChange(RangeChangeEvent<Date> event)
                {
                    if(m_ganttView != null)
                    {
                        m_ganttView.setTimeRange (event.getStart(), event.getEnd(), false);
                    }
                }
            });
            
            //
            // Select the resource tab
            //
            if (schedule.getStartSchedule())
            {
                // The schedule view is the last tab added, so getWidgetCount() - 1 is its index
                // whether or not a Gantt tab precedes it. With both views that index is 1.
                m_tabs.selectTab (m_tabs.getWidgetCount() - 1);
            }
        }
        else
        {
            m_scheduleView = null;
        }
        
        //
        // Hide tabs when only one view displayed.
        //
        if (!schedule.getShowSchedule() || !schedule.getShowGantt())
        {
            m_tabs.hideTabs();
        }
        
        //
        // Set the tabs as the central control.
        //
        m_panel.setContentWidget (m_tabs);
    }

    Properties getProperties()
    {
        return m_properties;
    }
    
    public void setFocus( boolean focused )
    {
        m_tabs.setFocus( focused );
    }
    
    /**
     * The first call creates the views from this schedule's show flags; later calls reuse those
     * views, so changed show flags are ignored, and they skip zoomToFit, so the current range is
     * kept. Legends, activities, resources, reservations and constraints are rebuilt on every
     * call, before the views receive the schedule. Completions are switched on when the schedule
     * asks for them but are never switched off here.
     */
    public void setSchedule( Schedule schedule )
    {
        m_schedule = schedule;
        
        boolean firstTime = m_tabs == null;
        if (firstTime)
        {
            initialize( schedule );
        }
        
        m_legends.clear();
        for (Schedule.Legend legend : schedule.getLegends())
        {
            m_legends.put (legend.getId(), legend);
        }
        
        // A new Legend replaces the footer on each call, and its id is taken from the chart id
        // current at this moment.
        m_legend = new Legend( getId() + "-legend", schedule.getLegends() );
        m_panel.setFooterWidget( m_legend );

        m_activities.clear();
        addActivities( schedule.getRootActivity() );
        
        m_resources.clear();
        addResources (schedule.getRootResource());
        
        
        m_reservations = new ArrayList<Reservation>(Arrays.asList (schedule.getReservations()));
        m_constraints = new ArrayList<Constraint>(Arrays.asList (schedule.getConstraints()));

        //
        // Automatically zoom to fit
        //
        if (firstTime)
        {
            // Runs after m_schedule and the views are set, because zoomToFit reads the root
            // activity and applies the range to the views.
            zoomToFit();
        }
        
        //
        // Initialize views
        //
        if (m_ganttView != null)
        {
            m_ganttView.setSchedule (schedule);
        }
        
        if (m_scheduleView != null)
        {
            m_scheduleView.setSchedule(schedule);
        }

        // Gates every send*Deletion method until the next setSchedule.
        m_deleteAllowed = schedule.getDeleteAllowed();
        
        // Expansion is applied only to the view that is selected at this point.
        if (schedule.getExpandAll())
        {
            expandAllRows();
        }
        else
        {
            expandRoot();
        }
        
        if (schedule.getShowCompletion())
        {
            setCompletionsVisible (true);
        }
    }
    
    /**
     * Depth-first walk that registers an activity and all its descendants; unlike addResources it
     * has no null guard, so the root activity must be present.
     */
    private void addActivities( Activity activity )
    {
        m_activities.put (activity.getId(), activity);
        if (activity.getActivities() != null)
        {
            for (Activity child :activity.getActivities())
            {
                addActivities (child);
            }
        }
    }

    /**
     * A null resource ends the walk, so a schedule without a resource root leaves m_resources
     * empty.
     */
    private void addResources( Resource resource )
    {
        if (resource == null)
        {
            return;
        }
        
        m_resources.put (resource.getId(), resource);
        if (resource.getResources() != null)
        {
            for (Resource child : resource.getResources())
            {
                addResources (child);
            }
        }
    }

    /**
     * A delete flag on the update removes the resource and its whole subtree; otherwise the fields
     * are merged and only the schedule view is told, since the Gantt view is not given resources
     * here.
     */
    private void handleResourceUpdate( Resource resource, Resource resourceUpdate )
    {
        if (resourceUpdate.getDelete())
        {
            deleteResource( resource );
        }
        else
        {
            resource.updateWith( resourceUpdate );
        
            if (m_scheduleView != null)
            {
                m_scheduleView.onItemUpdated (resource);
            }
        }
    }

    /**
     * Attaches the activity under a known parent; with an unknown parent id nothing is added, yet
     * the views are still refreshed when updateViews is true. Passing false lets a caller add
     * several items and call refresh() once.
     */
    public void addActivity( String parentActivity, Activity activity, boolean updateViews )
    {
        Activity parent = m_activities.get (parentActivity);
        if (parent != null)
        {
            parent.getActivities().add (activity);
            m_activities.put (activity.getId(), activity);
        }
        if (updateViews)
        {
            refresh();
        }
    }

    /**
     * Same pattern as addActivity for resources: an unknown parent id adds nothing, and refresh
     * still runs when requested.
     */
    public void addResource( String parentResource, Resource resource, boolean updateViews )
    {
        Resource parent = m_resources.get (parentResource);
        if (parent != null)
        {
            parent.getResources().add (resource);
            m_resources.put (resource.getId(), resource);
        }
        if (updateViews)
        {
            refresh();
        }
    }
    
    /**
     * Appends without a duplicate check; the false third argument is the delete flag, which
     * sendReservationDeletion sets to true.
     */
    public void addReservation( String resource, String activity, boolean updateViews )
    {
        Reservation reservation = new Reservation (resource, activity, false);
        m_reservations.add (reservation);
        if (updateViews)
        {
            refresh();
        }
    }
    
    /**
     * Each view's vertical scroll position is read before its rebuild and restored afterwards, so
     * the rows on screen stay where they were.
     */
    public void refresh()
    {
        if (m_ganttView != null)
        {
            int pos = m_ganttView.getVerticalScrollPosition();
            m_ganttView.refreshSchedule();
            m_ganttView.setVerticalScrollPosition(pos);
        }
        
        if (m_scheduleView != null)
        {
            int pos = m_scheduleView.getVerticalScrollPosition();
            m_scheduleView.refreshSchedule();
            m_scheduleView.setVerticalScrollPosition(pos);
        }
    }
    
    /**
     * Applies the four kinds of change in a fixed order: activities, resources, constraints,
     * reservations. An activity or resource whose id is unknown is skipped silently, only deleting
     * constraint updates have any effect, and a reservation update either deletes every match or
     * reassigns the one found by getReservation.
     */
    public void handleScheduleUpdate( Update update )
    {
        //
        // Handle Activity updates.
        //
        if (update.getActivities() != null)
        {
            for (Activity activityUpdate : update.getActivities())
            {
                Activity activity = m_activities.get (activityUpdate.getId());
                if (activity != null)
                {
                    handleActivityUpdate( activity, activityUpdate );
                }
            }
        }
        
        //
        // Handle Resource updates.
        //
        if (update.getResources() != null)
        {
            for (Resource resourceUpdate : update.getResources())
            {
                Resource resource = m_resources.get (resourceUpdate.getId());
                if (resource != null)
                {
                    handleResourceUpdate( resource, resourceUpdate );
                }
            }
        }
        
        //
        // Handle Constraint updates.
        //
        if (update.getConstraints() != null)
        {
            for (Constraint constraintUpdate : update.getConstraints())
            {
                if (constraintUpdate.getDelete())
                {
                    for (int i = 0; i < m_constraints.size(); i++)
                    {
                        Constraint constraint = m_constraints.get (i);
                        // A constraint matches only when its from id, to id and type all equal
                        // those of the update.
                        if (constraint.getFrom().equals (constraintUpdate.getFrom()) &&
                            constraint.getTo().equals (constraintUpdate.getTo()) &&
                            constraint.getType().equals( constraintUpdate.getType() ))
                        {
                            m_constraints.remove (i);
                            if (m_ganttView != null)
                            {
                                m_ganttView.onConstraintRemoved( constraint );
                            }
                            // Stopping after the first removal keeps the index valid and removes
                            // just one copy when duplicates exist.
                            break;
                        }
                    }
                }
            }
        }
        
        //
        // Handle Reservation Updates.
        //
        if (update.getReservations() != null)
        {
            for (Reservation reservationUpdate : update.getReservations())
            {
                if (reservationUpdate.getDelete())
                {
                    deleteReservation (reservationUpdate);
                }
                else
                {
                    // A stored reservation matches when its current (new) resource equals this
                    // update's old resource and its activity matches, so the update moves the
                    // reservation away from the resource it sits on now.
                    Reservation reservation = getReservation (reservationUpdate.getOldResource(), reservationUpdate.getActivity());
                    if (reservation != null)
                    {
                        reservation.updateWith( reservationUpdate );
                        if (m_scheduleView != null)
                        {
                            // Only the schedule view is refreshed, because reservations are drawn
                            // per resource there.
                            m_scheduleView.refreshSchedule();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Scans from the end and returns the most recently added match; the id is compared against
     * each reservation's current (new) resource. Returns null when nothing matches.
     */
    private Reservation getReservation (String resourceId, String activityId)
    {
        for (int i = m_reservations.size() - 1; i >= 0; --i)
        {
            Reservation reservation = m_reservations.get (i);
            if (reservation.getActivity().equals (activityId) &&
                reservation.getNewResource().equals( resourceId ))
            {
                return reservation;
            }
        }
        
        return null;
    }
    
    /**
     * Removes every reservation with the same activity and new resource, not just the first. It
     * walks backwards so that each removal shifts only indices already visited.
     */
    private void deleteReservation (Reservation reservationUpdate)
    {
        for (int i = m_reservations.size() - 1; i >= 0; --i)
        {
            Reservation reservation = m_reservations.get (i);
            if (reservation.getActivity().equals (reservationUpdate.getActivity()) &&
                reservation.getNewResource().equals( reservationUpdate.getNewResource()))
            {
                deleteReservation (i);
            }
        }
    }
    
    /**
     * A delete flag removes the activity subtree; otherwise the fields are merged, the views are
     * told, and a change of start or end triggers resetTimeRange on the parent. resetTimeRange
     * calls back into this method for the parent, so the recomputation climbs level by level until
     * it reaches an activity without a parent.
     */
    void handleActivityUpdate( Activity activity, Activity activityUpdate )
    {
        if (activityUpdate.getDelete())
        {
            deleteActivity( activity );
        }
        else
        {
            activity.updateWith (activityUpdate);
            if (m_ganttView != null)
            {
                m_ganttView.onItemUpdated (activity);
                m_ganttView.onActivityUpdated (activity);
            }
            
            if (m_scheduleView != null)
            {
                m_scheduleView.onActivityUpdated (activity);
            }
            
            //
            // Time range of activity was modified.  Reset parent range.
            //
            if (activity.getParent() != null && (activityUpdate.getStart() != null || activityUpdate.getEnd() != null))
            {
                resetTimeRange ((Activity)activity.getParent());
            }
        }
    }
    
    /**
     * Sets the activity's span to the smallest and largest instant among children that have both
     * dates. Both start and end feed min and max, so a child whose end is before its start still
     * widens the span correctly. Example: children [10,20] and [15,30] give [10,30]. If no child
     * has both dates, the activity is left unchanged.
     */
    private void resetTimeRange (Activity activity)
    {
        // Precondition: the activity must have a child list. With assertions disabled, a null list
        // fails at the loop below instead.
        assert (activity.getActivities() != null); // We have child activities.
        
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        
        for (Activity child : activity.getActivities())
        {
            if (child.getStart() != null && child.getEnd() != null)
            {
                min = Math.min(min, child.getStart().getTime());
                max = Math.max(max, child.getStart().getTime());
                min = Math.min(min, child.getEnd().getTime());
                max = Math.max(max, child.getEnd().getTime());
            }
        }
        
        if (min != Long.MAX_VALUE)
        {
            // The update carries the new start and end, so handleActivityUpdate applies it and
            // then continues upward to this activity's own parent.
            Activity parentUpdate = new Activity (
                activity.getId(), 
                null,
                new Date (min),
                new Date (max),
                false, // Delete
                null,
                null,
                null,
                null,
                null,
                activity.isEnabled());
            
            handleActivityUpdate (activity, parentUpdate);
        }
    }
    
    /**
     * Deletes children first, then unlinks the activity, removes it from the map, drops its
     * reservations and any constraint that starts or ends at it, resets the parent's span, and
     * finally notifies the views.
     */
    private void deleteActivity( Activity activity )
    {
        if (activity.getActivities() != null)
        {
            // The loop re-reads index 0 each time, so it ends only because each recursive call
            // shrinks the child list.
            while (!activity.getActivities().isEmpty())
            {
                deleteActivity (activity.getActivities().get(0));
            }
        }
        
        activity.removeFromParent();
        m_activities.remove( activity.getId() );
        
        // Reservations are removed straight from the list here, without the per-reservation view
        // notice that deleteReservation(int) sends. The backward walk keeps the unvisited indices
        // valid.
        for (int i = m_reservations.size() - 1; i >= 0; --i)
        {
            Reservation reservation = m_reservations.get (i);
            if (reservation.getActivity().equals (activity.getId()))
            {
                m_reservations.remove( i );
            }
        }

        for (int i = m_constraints.size() - 1; i >= 0; --i)
        {
            Constraint constraint = m_constraints.get (i);
            if (constraint.getFrom().equals (activity.getId()) || constraint.getTo().equals (activity.getId()))
            {
                m_constraints.remove( i );
            }
        }
        
        // The parent's span is recomputed without the deleted activity.
        if (activity.getParent() != null)
        {
            resetTimeRange ((Activity)activity.getParent());
        }
        
        if (m_ganttView != null)
        {
            m_ganttView.onActivityRemoved (activity, null);
            m_ganttView.onItemRemoved (activity);
        }
        
        if (m_scheduleView != null)
        {
            m_scheduleView.onActivityRemoved (activity, null);
        }
    }
    
    /**
     * Removes a resource subtree children first. Its reservations go through
     * deleteReservation(int), so the schedule view hears about each one before the resource itself
     * is removed from that view.
     */
    private void deleteResource( Resource resource )
    {
        if (resource.getResources() != null)
        {
            while (!resource.getResources().isEmpty())
            {
                deleteResource (resource.getResources().get (0));
            }
        }
        
        resource.removeFromParent();
        m_resources.remove (resource.getId());
        
        for (int i = m_reservations.size() - 1; i >= 0; --i)
        {
            Reservation reservation = m_reservations.get (i);
            if (reservation.getNewResource().equals( resource.getId() ))
            {
                deleteReservation( i );
            }
        }
        
        if (m_scheduleView != null)
        {
            m_scheduleView.onItemRemoved (resource);
        }
    }
    
    /**
     * The reservation is read before it is removed so that its activity and resource ids are still
     * available for the view notice. Either lookup returns null when its id is no longer in the
     * maps.
     */
    private void deleteReservation( int index )
    {
        Reservation reservation = m_reservations.get (index);
        m_reservations.remove (index);

        if (m_scheduleView != null)
        {
            m_scheduleView.onActivityRemoved( getActivity (reservation.getActivity()), getResource (reservation.getNewResource()) );
        }
    }
    
    /**
     * The id lives on the root DOM element; the legend id is derived from it only when setSchedule
     * runs.
     */
    public void setId( String id )
    {
        getElement().setId( id );
    }
    
    public String getId()
    {
        return getElement().getId();
    }
    
    public Map<String, Schedule.Legend> getLegend()
    {
        return m_legends;
    }
    
    /**
     * Returns the live list, so a caller that modifies it changes this chart's state directly.
     */
    public List<Reservation> getReservations()
    {
        return m_reservations;
    }
    
    public List<Constraint> getConstraints()
    {
        return m_constraints;
    }
    
    public Resource getResource( String id )
    {
        return m_resources.get (id);
    }
    
    public Activity getActivity( String id )
    {
        return m_activities.get (id);
    }
    
    /**
     * Applies one range to whichever views exist; before setSchedule neither exists, so nothing
     * happens.
     */
    public void setTimeRange( Date start, Date end )
    {
        if (m_ganttView != null)
        {
            m_ganttView.setTimeRange( start, end, false );
        }
        
        if (m_scheduleView != null)
        {
            m_scheduleView.setTimeRange( start, end, false );
        }
    }
    
    /**
     * Keeps the current duration. Example: a range from 08:00 to 12:00 with setStart(09:00)
     * becomes 09:00 to 13:00. Needs at least one view, since getStart and getEnd return null
     * without one.
     */
    public void setStart (Date start)
    {
        long duration = getEnd().getTime() - getStart().getTime();
        Date newEnd = new Date (start.getTime() + duration);
        setTimeRange (start, newEnd);
    }
    
    /**
     * Keeps the current start and sets end to start + duration in milliseconds.
     */
    public void setDuration (long duration)
    {
        Date newEnd = new Date (getStart().getTime() + duration);
        setTimeRange (getStart(), newEnd);
    }
    
    /**
     * Reads from the Gantt view when it exists, so that view wins when both are shown; returns
     * null when neither exists.
     */
    public Date getStart()
    {
        if (m_ganttView != null)
        {
            return m_ganttView.getStart();
        }
        else if (m_scheduleView != null)
        {
            return m_scheduleView.getStart ();
        }
        else
        {
            return null;
        }
    }
    
    public Date getEnd()
    {
        if (m_ganttView != null)
        {
            return m_ganttView.getEnd();
        }
        else if (m_scheduleView != null)
        {
            return m_scheduleView.getEnd ();
        }
        else
        {
            return null;
        }
    }
    
    public void panLeft()
    {
        pan (-1);
    }
    
    public void panRight()
    {
        pan (1);
    }
    
    public void zoomIn()
    {
        zoom (true, .5);
    }
    
    public void zoomOut()
    {
        zoom (false, .5);
    }
    
    /**
     * Shifts the visible range by one eighth of the ruler width. Example: width 800 and direction
     * 1 give d = 100, so the new range runs from ruler x 100 to x 899. For direction -1, (-1 *
     * 800) / 8 = -100.
     */
    private void pan( int direction )
    {
        TimeRuler ruler = getSelectedView().getRuler();
        int w = ruler.getOffsetWidth();
        int d = direction * w / 8;
        Date start = ruler.getTime (d);
        Date end = ruler.getTime (w + d - 1);
        setTimeRange (start, end);
    }
    
    /**
     * Zooms around a fractional point pos of the current ruler. Example: width 900 with zoom in
     * gives newWidth 600, and pos 0.5 gives p = 150, so x 150 to 750 fill the view. Zoom out gives
     * newWidth 1350 and p = -225, so x -225 to 1125.
     */
    protected void zoom( boolean in, double pos )
    {
        TimeRuler ruler = getSelectedView().getRuler();
        int curWidth = ruler.getOffsetWidth();
        int newWidth = (int) (in ? curWidth / ZOOM_FACTOR : curWidth * ZOOM_FACTOR);
        int p = (int) ((curWidth - newWidth) * pos);
        Date start = ruler.getTime (p);
        Date end = ruler.getTime (p + newWidth);
        setTimeRange (start, end);
    }
    
    /**
     * Does nothing before the first setSchedule.
     */
    public void zoomToFit()
    {
        if (m_schedule != null)
        {
            zoomToFit( m_schedule.getRootActivity() );
        }
    }
    
    /**
     * The Dates created here are placeholders that getTimeBounds overwrites. Only the given
     * activities' own dates count; children are not visited, so zoomToFit() uses just the root
     * activity's start and end.
     */
    protected void zoomToFit( Activity... activities )
    {
        Date start = new Date();
        Date end = new Date();
        getTimeBounds (start, end, activities);
        increaseBounds (start, end);
        setTimeRange (start, end);
    }

    /**
     * Earliest start and latest end among activities that have both dates, written into the
     * caller's Date objects. Start is floored to a whole second and end raised to one: 1234567
     * becomes 1234000 and 1234001 becomes 1235000.
     */
    private static void getTimeBounds( Date start, Date end, Activity... activities)
    {
        long tStart = Long.MAX_VALUE;
        long tEnd = Long.MIN_VALUE;
        
        for (Activity activity : activities)
        {
            if (activity.getStart () != null && activity.getEnd () != null)
            {
                tStart = Math.min (activity.getStart().getTime(), tStart);
                tEnd = Math.max (activity.getEnd().getTime(), tEnd);
            }
        }
        
        //
        // If no activities, zoom to fit this week
        //
        if (tStart == Long.MAX_VALUE && tEnd == Long.MIN_VALUE )
        {
            tStart = new Date().getTime();
            tEnd = tStart + 604800000; // miliseconds in week
        }
        
        //
        // Ensure the start time is on a second and the end time is near a second.
        //
        start.setTime (tStart / 1000 * 1000);
        end.setTime ((tEnd + 999) / 1000 * 1000);
    }
    
    /**
     * Widens the range by 5% on each side, rounded down to whole seconds. Example: a 1-hour range
     * (3,600,000 ms) gains 180,000 ms at each end. An empty range is treated as 60,000 ms, giving
     * 3,000 ms of slack. Any range under 20,000 ms gets slack below 1,000, which rounds to 0.
     */
    private void increaseBounds( Date start, Date end )
    {
        long diff = end.getTime() - start.getTime();
        if (diff == 0)
        {
            diff = 60000;
        }
        long slack = diff / 20;
        slack = (slack / 1000) * 1000;
        start.setTime( start.getTime() - slack);
        end.setTime( end.getTime() + slack);
    }
    
    /**
     * Acts only on the selected view; the other tab keeps its rows as they were.
     */
    public void expandAllRows()
    {
        View view = getSelectedView();
        if (view != null)
        {
            view.expandAllRows();
        }
    }
    
    private void expandRoot()
    {
        View view = getSelectedView();
        if (view != null)
        {
            view.expandRoot ();
        }
    }
    
    public void collapseAllRows()
    {
        View view = getSelectedView();
        if (view != null)
        {
            view.collapseAllRows();
        }
    }
    
    /**
     * Stores the flag and pushes it to both views; before setSchedule only the flag is stored.
     */
    public void setCompletionsVisible( boolean visible )
    {
        m_completionsVisible = visible;
        
        if (m_ganttView != null)
        {
            m_ganttView.setCompletionsVisible (visible);
        }
        
        if (m_scheduleView != null)
        {
            m_scheduleView.setCompletionsVisible (visible);
        }
    }
    
    public boolean getCompletionsVisible()
    {
        return m_completionsVisible;
    }
    
    
    /**
     * Requires the Gantt view; there is no null check for it.
     */
    String getActivityTooltip( Activity activity )
    {
        return m_ganttView.getItemTooltip (activity);
    }
    
    void sendActivityAction( HasActivity activity, Multiplicity multiplicity )
    {
        fireEvent( new ActivityEvent (ActivityEvent.EventType.activity_action, activity, multiplicity) );
    }
    
    /**
     * Does not change the model. It queues a delete marker for delete() and fires a DeleteEvent,
     * and does neither when the current schedule forbids deletes.
     */
    void sendActivityDeletion( Activity activity )
    {
        if (!m_deleteAllowed)
        {
            return;
        }
        
        // The marker copies only the id and the enabled flag, with the delete flag (fifth
        // argument) set to true.
        m_deletedItems.add (new Activity (activity.getId(), null, null, null, true, null, null, null, null, null, activity.isEnabled()));
        
        DeleteEvent<Activity> event = new DeleteEvent<Activity> (activity);
        fireEvent (event);
    }
    
    void sendResourceDeletion( Resource resource )
    {
        if (!m_deleteAllowed)
        {
            return;
        }
        
        m_deletedItems.add (new Resource (resource.getId(), null, true, null, null, null));
        
        DeleteEvent<Resource> event = new DeleteEvent<Resource> (resource);
        fireEvent (event);
    }
    
    void sendReservationDeletion( Activity activity, Resource resource )
    {
        if (!m_deleteAllowed)
        {
            return;
        }
        
        // Delete marker keyed by resource and activity; delete() later removes every reservation
        // with that pair.
        Reservation reservation =  new Reservation (resource.getId(), activity.getId(), true);
        m_deletedItems.add (reservation);
        
        DeleteEvent<Reservation> event = new DeleteEvent<Reservation> (reservation);
        fireEvent (event);
    }
    
    void sendConstraintDeletion( Activity from, Activity to, Constraint.Type type )
    {
        if (!m_deleteAllowed)
        {
            return;
        }
        
        // delete() later removes the first constraint matching from, to and type.
        Constraint constraint = new Constraint (from.getId(), to.getId(), type, true);
        m_deletedItems.add (constraint);
        
        DeleteEvent<Constraint> event = new DeleteEvent<Constraint> (constraint);
        fireEvent (event);
    }
    
    /**
     * Drag protocol: each non-final call applies the update and records the activity's state from
     * before its first change in this drag; the final call only fires activity_moved and re-arms
     * m_firstEvent. Example: three non-final moves of A followed by a final call leave one
     * rollback entry holding A's position before the first move. The final call does not apply
     * activityUpdate.
     */
    void activityChanged( HasActivity act, Activity activityUpdate, boolean isFinal, Multiplicity multiplicity )
    {        
        Activity activity = act.getActivity();
        
        if (isFinal)
        {
            //
            // Signal that we've finished moving.  Set a marker to know where to
            // start next time.
            //
            m_firstEvent = true;
            fireEvent (new ActivityEvent( ActivityEvent.EventType.activity_moved, act, multiplicity ));
        }
        else
        {
            //
            // Keep a list of all the changes between the first event (called with isFinal = false)
            // and the last event (called with isFinal = true) in order to rollback.
            //
            if (m_firstEvent)
            {
                // The first non-final event of a new drag discards whatever the previous drag or
                // reassignment left in m_rollback.
                m_rollback.clear();
                m_firstEvent = false;
            }
            
            //
            // Create a rollback for the activity
            //
            if (!rollbackContainsActivity( activity.getId() ))
            {
                // Snapshot of id, name, start and end taken before this update. Replaying it
                // through handleActivityUpdate also recomputes the parent spans.
                Activity update = new Activity( 
                        activity.getId(),
                        activity.getName(),
                        activity.getStart(),
                        activity.getEnd(),
                        false,
                        null, null, null, null, null, activity.isEnabled() );
                m_rollback.add( new Update (new Activity[] { update }) );
            }
            
            //
            // Update the current activity
            //
            handleActivityUpdate( activity, activityUpdate );
        }
    }
    
    /**
     * Linear search through the activity arrays of every recorded update.
     */
    private boolean rollbackContainsActivity (String a_id)
    {
        for (Update update : m_rollback)
        {
            Activity[] activities = update.getActivities();
            
            if (activities != null)
            {
                for (int i = 0;  i < activities.length; ++i)
                {
                    if (activities[i].getId().equals (a_id))
                    {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    
    /**
     * Moves the stored reservation from the old resource to the new one, replaces any pending
     * rollback with a single reverse reassignment, and fires a ValueChangeEvent carrying the
     * update. The views are not refreshed here.
     */
    void reservationChanged( Activity activity, Resource oldResource, Resource newResource )
    {
        Reservation reservationUpdate = new Reservation( oldResource.getId(), newResource.getId(), activity.getId(), false);
        Reservation reservation = getReservation (oldResource.getId(), activity.getId());
        if (reservation != null)
        {
            reservation.updateWith( reservationUpdate );
        }
        
        // The two resource ids are swapped relative to the update, so replaying it through
        // handleScheduleUpdate finds the reservation on newResource and moves it back.
        Reservation reservationRollback = new Reservation ( newResource.getId(), oldResource.getId(), activity.getId(), false);
        
        m_rollback.clear();
        m_rollback.add( new Update (new Reservation[] { reservationRollback }) );

        ValueChangeEvent.fire (this, reservationUpdate);
    }
    
    
    /**
     * The HandlerRegistration is not returned, so this handler cannot be removed through it.
     */
    public void addViewChangeHandler( StateChangeEvent.Handler handler )
    {
        addHandler( handler, StateChangeEvent.getType() );
    }
    
    /**
     * Fired for each tab change, because the selected view decides what the column, sort and
     * selection methods report.
     */
    public void onSelection( SelectionEvent<Integer> event )
    {
        fireEvent (new StateChangeEvent ());        
    }
    
    /**
     * Returns an empty array rather than null when no view is selected.
     */
    public String[] getColumnHeaders()
    {
        View view = getSelectedView();
        if (view != null)
        {
            return view.getColumnHeaders();
        }
        else 
        {
            return new String[0];
        }
    }

    public void setSortColumn( int index )
    {
        View view = getSelectedView();
        if (view != null)
        {
            view.setSortColumn (index);
        }
    }
    
    /**
     * Returns -1 when no view is selected.
     */
    public int getSortColumn()
    {
        View view = getSelectedView();
        if (view != null)
        {
            return view.getSortColumn();
        }
        else
        {
            return -1;
        }
    }

    /**
     * Uses reference identity to map the selected tab to a view, and returns null when it matches
     * neither. m_tabs is null until setSchedule, so calling this earlier fails. Many public
     * methods below call it without a null check and so need a selected view.
     */
    public View getSelectedView()
    {
        final Widget w = m_tabs.getWidget(m_tabs.getSelectedIndex());
        if (w == m_ganttView)
        {
            return m_ganttView;
        }
        else if (w == m_scheduleView)
        {
            return m_scheduleView;
        }
        
        return null;
    }
    
    public HandlerRegistration addActivityHandler( ActivityEvent.Handler handler )
    {
        return addHandler( handler, ActivityEvent.getType() );
    }
    
    public HandlerRegistration addDeleteHandler( DeleteEvent.Handler<Object> handler )
    {
        return addHandler( handler, DeleteEvent.getType() );
    }

    public HandlerRegistration addValueChangeHandler (ValueChangeHandler<Reservation> handler)
    {
        return addHandler (handler, ValueChangeEvent.getType());
    }
    
    void selectionChanged( HasActivity activity, Multiplicity multiplicity )
    {
        fireEvent( new ActivityEvent (ActivityEvent.EventType.activity_selected, activity, multiplicity) );
    }
    
    /**
     * Rollback the last actions taken.  This could consist of the last move of activities
     * or the last re-assignment of a reservation to a different resource.
     */
    public void rollback()
    {
        for (Update update : m_rollback)
        {
            handleScheduleUpdate( update );
        }
        
        m_rollback.clear();
    }

    /**
     * True when there is at least one inverse update to replay.
     */
    public boolean hasRollback()
    {
        return m_rollback.size() > 0;
    }
    
    /**
     * Applies the queued markers in the order queued, each wrapped in a one-item Update so
     * handleScheduleUpdate handles its kind. An activity or resource already gone from the maps is
     * skipped there, and every queued marker is dropped afterwards.
     */
    public void delete()
    {
        for (Object deletedItem : m_deletedItems)
        {
            if (deletedItem instanceof Activity)
            {
                Update update = new Update (new Activity[] { (Activity) deletedItem });
                handleScheduleUpdate (update);
            }
            else if (deletedItem instanceof Resource)
            {
                Update update = new Update (new Resource[] { (Resource) deletedItem });
                handleScheduleUpdate (update);
            }
            else if (deletedItem instanceof Reservation)
            {
                Update update = new Update (new Reservation[] { (Reservation) deletedItem });
                handleScheduleUpdate (update);
            }
            else if (deletedItem instanceof Constraint)
            {
                Update update = new Update (new Constraint[] { (Constraint) deletedItem });
                handleScheduleUpdate (update);
            }
        }
        
        m_deletedItems.clear();
    }
    
    public void setTimeColors( TimeColors timeColors )
    {
        m_timeColors = timeColors;
    }
    
    public TimeColors getTimeColors()
    {
    	return m_timeColors;
    }
    
    /**
     * x is measured from the chart's left edge; adding the chart's absolute left and subtracting
     * the view's converts it to view-relative. Example: chart at 100, view at 300, x 250 gives 50.
     */
    public Date getTime( int x )
    {
        x = x - getSelectedView().getAbsoluteLeft() + getAbsoluteLeft();
        return getSelectedView().getTime (x);
    }
    
    /**
     * The same conversion as getTime, applied to vertical positions.
     */
    public String getItemId( int y )
    {
        y = y - getSelectedView().getAbsoluteTop() + getAbsoluteTop();
        return getSelectedView().getItemId (y);
    }
    
    public Iterator<Item> getSelectedItems()
    {
        return getSelectedView().getSelectedItems ();
    }
    
    public Iterator<HasActivity> getSelectedActivities()
    {
        return getSelectedView().getSelectedActivities();
    }
    
    public boolean isSelected( String a_activity, String a_resource)
    {
        return getSelectedView().isSelected (a_activity, a_resource);
    }
    
    public boolean isSelected( String a_activity )
    {
        return isSelected( a_activity, null );
    }
    
    public void setSelected( String a_activity, String a_resource, boolean selected )
    {
        getSelectedView().setSelected (a_activity, a_resource, selected);
    }
    
    public void setSelected( String a_activity, boolean selected )
    {
        getSelectedView().setSelected( a_activity, null, selected );
    }
    
    /**
     * Sets the drag states of the given activity on the given resource in the selected view.
     * @param a_activity
     * @param a_resource
     * @param states
     */
    public void setDragStates (String a_activity, String a_resource, DragState... states)
    {
        getSelectedView().setDragStates (a_activity, a_resource, states);
    }
    
    /**
     * Sets the drag states of the given activity in the selected view.
     * @param a_activity
     * @param states
     */
    public void setDragStates (String a_activity, DragState... states)
    {
        getSelectedView().setDragStates (a_activity, null, states);
    }
    
    
    public Iterator<Tree.Item> getSelectedTreeItems()
    {
        return getSelectedView().getSelectedTreeItems();
    }
    
    public void scrollToResource (String resource)
    {
        if (m_scheduleView != null)
        {
            m_scheduleView.scrollToItem (resource);
        }
    }
    
    public void scrollToActivity (String activity)
    {
        if (m_ganttView != null)
        {
            m_ganttView.scrollToItem( activity );
        }
    }
    
    public HandlerRegistration addGanttContextMenuHandler( GanttContextMenuEvent.Handler handler )
    {
        return addHandler (handler, GanttContextMenuEvent.getType());
    }
    
    /**
     * Converts the client x to chart-relative before getTime, which converts it again to the
     * selected view.
     */
    public void onContextMenu( int clientx, int clienty, Activity activity, Resource resource, boolean onView)
    {
        GanttContextMenuEvent gcme = new GanttContextMenuEvent (
            clientx, clienty, activity, resource, onView,
            getTime( clientx - getAbsoluteLeft()));
        
        fireEvent (gcme);
    }
    
    public int getTimeWidth()
    {
        return getSelectedView().getBarsWidth();
    }

    /**
     * Wraps the selected view's HTML and the legend footer's inner HTML in one div. The footer is
     * set only by setSchedule, so this needs a schedule first.
     */
    public String getPrintData()
    {
        String viewDiv = getSelectedView().getPrintData();
        String footerDiv = "<div class=\"Legend\" style=\"width:" + getSelectedView().getPrintDataWidth() + "px\">" + m_panel.getFooterWidget().getElement().getInnerHTML() + "</div>";
        return "<div class=\"GanttChart\">" + viewDiv + footerDiv + "</div>";
    }
    
    /**
     * Before setSchedule both views are null, so the values are only stored.
     */
    public void setDayHours (int start, int end)
    {
        m_startHourDay = start;
        m_endHourDay   = end;
        
        if (m_ganttView != null)
        {
            m_ganttView.getRuler().setDayHours (start, end);
        }
        
        if (m_scheduleView != null)
        {
            m_scheduleView.getRuler().setDayHours (start, end);
        }
    }
    
    protected int getDayHoursStart()
    {
        return m_startHourDay;
    }
    
    protected int getDayHoursEnd()
    {
        return m_endHourDay;
    }
  
    /**
     * Same pattern as setDayHours, for the first and last week day.
     */
    public void setWeekDays (int start, int end)
    {
        m_startDayWeek = start;
        m_endDayWeek   = end;
        
        if (m_ganttView != null)
        {
            m_ganttView.getRuler().setWeekDays (start, end);
        }
        
        if (m_scheduleView != null)
        {
            m_scheduleView.getRuler().setWeekDays (start, end);
        }
    }
    
    protected int getWeekDaysStart()
    {
        return m_startDayWeek;
    }
    
    protected int getWeekDaysEnd()
    {
        return m_endDayWeek;
    }

    public void setChangeTimeWhenDraggingActivityToOtherResource (boolean changeTime)
    {
        m_changeTimeWhenDraggingActivityToOtherResource = changeTime;
    }

    public boolean getChangeTimeWhenDraggingActivityToOtherResource ()
    {
        return m_changeTimeWhenDraggingActivityToOtherResource;
    }

    public void setActivityMultiSelect (boolean multiSelect)
    {
        m_activityMultipleSelect = multiSelect;
    }

    public boolean getActivityMultiSelect ()
    {
        return m_activityMultipleSelect;
    }


    /**
     * The three settings stay in effect after the returned registration is removed, because
     * nothing here resets them.
     */
    public HandlerRegistration setActivityDragHandler( ActivityDragEvent.Handler handler, boolean moveActivitiesAtEndOfDragAndFireChangeEvents, DrawBorder showActivityBorderDuringDrag )
    {
        m_hasActivityDragHandler = true;
        m_moveActivitiesAtEndOfDragAndFireChangeEvents = moveActivitiesAtEndOfDragAndFireChangeEvents;
        m_showActivityBorderDuringDrag = showActivityBorderDuringDrag;
        return addHandler (handler, ActivityDragEvent.getType());
    }
    
    public boolean hasActivityDragHandler ()
    {
        return m_hasActivityDragHandler;
    }
    
    public boolean moveActivitiesAtEndOfDragAndFireChangeEvents ()
    {
        return m_moveActivitiesAtEndOfDragAndFireChangeEvents;
    }

    public DrawBorder showActivityBorderDuringDrag ()
    {
        return m_showActivityBorderDuringDrag;
    }
    
    /**
     * Packs the drag details into an ActivityDragEvent and fires it to the registered drag
     * handlers.
     */
    public void onActivityDrag(MouseEvent<?> mouseEvent, ActivityDragEvent.EventType type, Schedule.Activity activity, Schedule.Resource oldResource, Schedule.Resource newResource, Widget activityBar, Date mouseDate, BarChart.DragInfo.DragPoint dragPoint)
    {
        ActivityDragEvent ade = new ActivityDragEvent (mouseEvent, type, activity, oldResource, newResource, activityBar, mouseDate, dragPoint);
        fireEvent (ade);
    }
    
    public Iterator<HasActivity> getOverlappingActivities()
    {
        return getSelectedView().getOverlappingActivities();
    }
    
    /**
     * The style is not stored, so calls made before setSchedule have no effect on the views
     * created later.
     */
    public void setSelectionStyle (Color color, int borderWidth)
    {
        if (m_ganttView != null)
        {
            m_ganttView.setSelectionStyle (color, borderWidth);
        }
        
        if (m_scheduleView != null)
        {
            m_scheduleView.setSelectionStyle (color, borderWidth);
        }
    }
    
    /**
     * Only stored; this class reads it nowhere besides getShowRoot.
     */
    public void setShowRoot( boolean showRoot )
    {
        m_showRoot = showRoot;
    }
    
    public boolean getShowRoot()
    {
        return m_showRoot;
    }
    
    /**
     * Affects only the current legend; the next setSchedule builds a new one, which does not
     * receive these values from here.
     */
    public void setHiddenLegends( int... legends )
    {
        if (m_legend != null)
        {
            m_legend.setHiddenLegends( legends );
        }
    }
}
