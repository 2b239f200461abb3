/*
 * Builds a two-pane Gantt view: a grid tree of schedule items under a column header on the left,
 * and a time ruler above a bar chart of activity bars on the right. setSchedule collects the
 * labelled property columns from the item hierarchy into m_properties. refreshSchedule then
 * rebuilds the tree rows, the activity instances and the constraint instances, keeping each row's
 * index in m_treeItems equal to its bar-chart row, and restores expansion and selection
 * afterwards. Each row's activities are packed into subrows so overlapping bars stack, and the
 * scroll panels are kept in step by a shared handler. Events from the tree, the ruler and the bars
 * are turned into calls on the owning GanttChart, while subclasses decide which activities an item
 * shows, its predefined properties, how deletion is sent and whether constraints are drawn.
 */
package com.branerix.component.client.widgets.gantt;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ContextMenuEvent;
import com.google.gwt.event.dom.client.ContextMenuHandler;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.MouseEvent;
import com.google.gwt.event.dom.client.MouseWheelEvent;
import com.google.gwt.event.dom.client.MouseWheelHandler;
import com.google.gwt.event.dom.client.ScrollEvent;
import com.google.gwt.event.dom.client.ScrollHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.HasScrolling;
import com.google.gwt.user.client.ui.ResizeComposite;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.utils.dnd.DragData;
import com.branerix.component.client.widgets.HasFlexibleHeight;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.IsPrintable;
import com.branerix.component.client.widgets.container.HeaderLayoutPanel;
import com.branerix.component.client.widgets.container.SplitLayoutPanelEx;
import com.branerix.component.client.widgets.events.ActivationEvent;
import com.branerix.component.client.widgets.events.ColumnResizeEvent;
import com.branerix.component.client.widgets.events.DeleteEvent;
import com.branerix.component.client.widgets.events.RangeChangeEvent;
import com.branerix.component.client.widgets.events.RowChangeEvent;
import com.branerix.component.client.widgets.events.StateChangeEvent;
import com.branerix.component.client.widgets.events.TimeRangeChangeEvent;
import com.branerix.component.client.widgets.trees.GridTree;
import com.branerix.component.client.widgets.trees.Tree;
import com.branerix.component.shared.Schedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Serves as the handler for header column resizes, tree folder state changes, and the activation,
 * delete, row-change and time-range events of every activity instance that refreshSchedule
 * creates.
 */
abstract class View extends ResizeComposite implements HasId, StateChangeEvent.Handler,
        ColumnResizeEvent.Handler,
        ActivationEvent.Handler<ActivityInstance>,
        DeleteEvent.Handler<ActivityInstance>,
        RowChangeEvent.Handler<ActivityInstance>,
        TimeRangeChangeEvent.Handler<ActivityInstance>,
        IsPrintable {

    /**
     * Scroll panel marked with HasFlexibleHeight and used for both content panes; it adds no
     * members of its own.
     */
    private static class FlexibleScrollPanel extends ScrollPanel implements HasFlexibleHeight {}

    /**
     * Describes one table column: the header label and the zero-based position of a property id;
     * position 0 is the NAME column registered in setSchedule.
     */
    static protected class PropertyInfo {

        public String getLabel() {
            return m_label;
        }

        public int getIndex() {
            return m_index;
        }

        public PropertyInfo(String label, int index) {
            m_label = label;
            m_index = index;
        }

        private final String m_label;
        private final int m_index;
    }

    /**
     * Gathers one item's property values into arrays indexed by column position, sized from
     * m_properties so each slot lines up with a header column; a column the item has no property
     * for keeps null (or 0 for heights).
     */
    private static class PropertyCollector {

        public PropertyCollector(View view, Schedule.Item item) {
            m_labels = new String[view.m_properties.size()];
            m_values = new String[view.m_properties.size()];
            m_widgets = new Widget[view.m_properties.size()];
            m_heights = new int[view.m_properties.size()];

            // The item's own properties go in first and the predefined ones second, so for the
            // same id a non-null predefined value replaces the item's value.
            addProperties(view, item.getProperties());
            addProperties(view, view.getPredefinedProperties(item));
        }

        private void addProperties(View view, List<Schedule.Property> properties) {
            if (properties == null) {
                return;
            }
            for (Schedule.Property prop : properties) {
                // Property ids that never got a column (for example because they carried no label
                // anywhere in the hierarchy) are dropped here.
                PropertyInfo info = view.m_properties.get(prop.getId());
                if (info == null) {
                    continue;
                }
                m_labels[info.getIndex()] = info.getLabel();
                // A null value leaves any value written earlier for the same column in place,
                // while the label is still set.
                if (prop.getValue() != null) {
                    m_values[info.getIndex()] = prop.getValue();
                }
                if (prop instanceof WidgetProperty) {
                    WidgetProperty widgetProperty = (WidgetProperty)prop;
                    m_widgets[info.getIndex()] = widgetProperty.getWidget();
                    m_heights[info.getIndex()] = widgetProperty.getHeight();
                }
            }
        }

        public String[] getLabels() {
            return m_labels;
        }

        public String[] getValues() {
            return m_values;
        }

        public Widget[] getWidgets() {
            return m_widgets;
        }

        public int[] getHeights() {
            return m_heights;
        }

        private final String[] m_labels;
        private final String[] m_values;
        private final Widget[] m_widgets;
        private final int[] m_heights;
    }

    /**
     * Orders activity instances by start time, then by end time; calculateRowLayout relies on this
     * so earlier activities claim the lower subrows.
     */
    private final static Comparator<ActivityInstance> ACTIVITY_COMPARATOR = new Comparator<ActivityInstance>() {
        @Override
        public int compare(ActivityInstance a, ActivityInstance b) {
            int cmp = a.getActivity().getStart().compareTo(b.getActivity().getStart());
            if (cmp == 0) {
                cmp = a.getActivity().getEnd().compareTo(b.getActivity().getEnd());
            }
            return cmp;
        }
    };

    /**
     * Instance field because it reads m_sortColumnId and calls the subclass's
     * getPredefinedProperties; values compare as strings and items with no value sort last, e.g.
     * values "b", null, "a" end up as "a", "b", null.
     */
    private final Comparator<Schedule.Item> PROPERTY_COMPARATOR = new Comparator<Schedule.Item>() {

        // The item's own properties are searched before the predefined ones, and the first
        // property with a matching id wins.
        private String getProperty(Schedule.Item item, String id) {
            if (item.getProperties() != null) {
                for (Schedule.Property property : item.getProperties()) {
                    if (property.getId().equals(id)) {
                        return property.getValue();
                    }
                }
            }
            List<Schedule.Property> predefined = getPredefinedProperties(item);
            if (predefined != null) {
                for (Schedule.Property property : predefined) {
                    if (property.getId().equals(id)) {
                        return property.getValue();
                    }
                }
            }
            return null;
        }

        @Override
        public int compare(Schedule.Item o1, Schedule.Item o2) {
            String val1 = getProperty(o1, m_sortColumnId);
            String val2 = getProperty(o2, m_sortColumnId);
            if (val1 == null) {
                return val2 == null ? 0 : 1;
            }
            if (val2 == null) {
                return -1;
            }
            return val1.compareTo(val2);
        }

    };

    /**
     * Deleting a constraint bar does not remove it locally; it only reports the two activities and
     * the constraint type to the chart, and removal comes back later through onConstraintRemoved.
     */
    private final DeleteEvent.Handler<ConstraintInstance> m_constraintDeleteHandler = new DeleteEvent.Handler<ConstraintInstance>() {

        @Override
        public void onDelete(DeleteEvent<ConstraintInstance> event) {
            ConstraintInstance constraint = event.getItem();
            getChart().sendConstraintDeletion(constraint.getFromActivity().getActivity(), constraint.getToActivity().getActivity(), constraint.getType());
        }
    };

    /**
     * JSNI fallback that reads the raw browser wheel fields, negating detail so its sign matches
     * that of wheelDelta, and returns 0 when neither is set.
     */
    private native static int getDeltaNative(NativeEvent nativeEvent) /*-{
        return nativeEvent.wheelDelta || -nativeEvent.detail || 0;
    }-*/;

    /**
     * Uses GWT's vertical delta and only reads the native fields when that delta is 0; a result of
     * 0 means neither source reported movement.
     */
    private static int getDeltaY(MouseWheelEvent event) {
        int delta = event.getDeltaY();
        if (delta == 0) {
            delta = getDeltaNative(event.getNativeEvent());
        }
        return delta;
    }

    /**
     * Builds the widget tree in dependency order: m_parent is assigned first because getChart() is
     * used when the bar chart is created, and m_header must exist before updateTreeWidth copies
     * its column sizes.
     */
    public View(final GanttChart parent) {
        super();
        m_parent = parent;

        SplitLayoutPanelEx panel = new SplitLayoutPanelEx();
        initWidget(panel);

        HeaderLayoutPanel left = new HeaderLayoutPanel();
        // The tree pane starts 200 px wide inside the split panel.
        panel.addLineStart(left, 200);

        HeaderLayoutPanel right = new HeaderLayoutPanel();
        panel.add(right);

        m_tree = new GridTree(true);
        m_tree.setItemSeparatorEnabled(true);
        m_tree.addStyleName("GanttTree");

        m_header = new ColumnHeader();

        ScrollPanel headerScroll = new ScrollPanel();
        headerScroll.setWidget(m_header);
        // The header's own scrollbars are hidden; it only moves because linkScrollPanels copies
        // the tree pane's horizontal position into it.
        headerScroll.getElement().getStyle().setOverflow(Style.Overflow.HIDDEN);
        left.setHeaderWidget(headerScroll);
        m_header.addColumnResizeHandler(this);

        // Copies the header's current column widths into the tree before it is shown.
        updateTreeWidth();

        m_leftPanel = new FlexibleScrollPanel();
        left.setContentWidget(m_leftPanel);
        m_leftPanel.setHeight("100%");
        m_leftPanel.setWidget(m_tree);
        // Horizontal link only, so scrolling the tree sideways drags the column header along.
        linkScrollPanels(false, m_leftPanel, headerScroll);

        // Shared by the ruler and both panes: with Meta or Alt held the event is left to the
        // browser; Ctrl or Shift zooms; otherwise the wheel scrolls the bars vertically if they
        // overflow, or pans the time range.
        MouseWheelHandler mouseWheelHandler = new MouseWheelHandler() {
            @Override
            public void onMouseWheel(MouseWheelEvent event) {
                if (!event.isMetaKeyDown() && !event.isAltKeyDown()) {
                    if (event.isControlKeyDown() || event.isShiftKeyDown()) {
                        event.preventDefault();
                        event.stopPropagation();
                        // With only one modifier the zoom is anchored at the middle of the ruler.
                        double fx = 0.5; // use the center by default
                        if (event.isControlKeyDown() && event.isShiftKeyDown()) {
                            // use the mouse position
                            int x = event.getClientX() - m_ruler.getAbsoluteLeft();
                            // Fraction of the ruler width under the mouse, clamped to 0..1; e.g.
                            // 150 px right of the ruler's left edge on a 600 px ruler gives 0.25.
                            fx = Math.max(0, Math.min(1, (double)x / (double)m_ruler.getOffsetWidth()));
                        }
                        int delta = getDeltaY(event);
                        // A positive delta calls zoom(false, fx); zero or negative deltas call
                        // zoom(true, fx).
                        if (delta > 0) {
                            getChart().zoom(false, fx);
                        } else {
                            getChart().zoom(true, fx);
                        }
                    } else {
                        // Wheel events over the ruler never scroll vertically, and the delta is
                        // added to the scroll position as-is, so a delta of 120 moves the bars 120
                        // px.
                        if (m_rightPanel.getMaximumVerticalScrollPosition() > 0 && event.getSource() != m_ruler) {
                            event.preventDefault();
                            event.stopPropagation();
                            int delta = getDeltaY(event);
                            m_rightPanel.setVerticalScrollPosition(m_rightPanel.getVerticalScrollPosition() + delta);
                        } else {
                            event.preventDefault();
                            event.stopPropagation();
                            int delta = getDeltaY(event);
                            // Positive deltas pan right, zero or negative deltas pan left.
                            if (delta > 0) {
                                getChart().panRight();
                            } else {
                                getChart().panLeft();
                            }
                        }
                    }
                }
            }
        };

        // The ruler takes the chart's day-hour and week-day bounds.
        m_ruler = new TimeRuler(parent.getDayHoursStart(), m_parent.getDayHoursEnd(), m_parent.getWeekDaysStart(), m_parent.getWeekDaysEnd());
        right.setHeaderWidget(m_ruler);
        m_ruler.addDomHandler(mouseWheelHandler, MouseWheelEvent.getType());
        // When the ruler changes its own range, the bars are redrawn for it and the same range is
        // re-fired from this view for listeners added through addRangeChangeHandler.
        m_ruler.addRangeChangeHandler(new RangeChangeEvent.Handler<Date>() {

            @Override
            public void onRangeChange(RangeChangeEvent<Date> event) {
                m_bars.setTimeRange(event.getStart(), event.getEnd());

                View.this.fireEvent(new RangeChangeEvent<Date>(event.getStart(), event.getEnd()));
            }
        });

        // The bar chart gets this view as its callback and the chart's legend; canChangeRows()
        // comes from the subclass.
        m_bars = new BarChart(canChangeRows(), getChart().getLegend(), this);
        m_tree.addKeyDownHandler(new KeyDownHandler() {

            @Override
            public void onKeyDown(KeyDownEvent event) {
                // Key code 46 is Delete; only the first selected tree item counts, folders and
                // rows without a schedule item are ignored, and the subclass's sendItemDeletion
                // decides what deletion means.
                if (event.getNativeKeyCode() == 46) { // DELETE
                    Iterator<Tree.Item> items = m_tree.getSelectedItems().iterator();
                    if (items.hasNext()) {
                        Tree.Item item = items.next();
                        if (!item.isFolder() && item.getUserData() instanceof Schedule.Item) {
                            sendItemDeletion((Schedule.Item)item.getUserData());
                        }
                    }
                }
            }
        });
        // Opens the chart's context menu for a selected resource or activity row, marked with
        // a_onView false as coming from the tree; for any other selection the browser's own menu
        // is not suppressed.
        m_tree.addDomHandler(new ContextMenuHandler() {

            @Override
            public void onContextMenu(final ContextMenuEvent event) {
                Iterator<Schedule.Item> items = getSelectedItems();
                if (items.hasNext()) {
                    Schedule.Item item = items.next();
                    if (item instanceof Schedule.Resource) {
                        View.this.onContextMenu(event.getNativeEvent().getClientX(),
                                event.getNativeEvent().getClientY(),
                                null,
                                (Schedule.Resource)item,
                                false);
                        event.preventDefault();
                        event.stopPropagation();
                    } else if (item instanceof Schedule.Activity) {
                        View.this.onContextMenu(event.getNativeEvent().getClientX(),
                                event.getNativeEvent().getClientY(),
                                (Schedule.Activity)item,
                                null,
                                false);
                        event.preventDefault();
                        event.stopPropagation();
                    }
                }
            }
        }, ContextMenuEvent.getType());

        // add right panel
        m_rightPanel = new FlexibleScrollPanel();
        right.setContentWidget(m_rightPanel);
        m_rightPanel.setHeight("100%");
        m_rightPanel.setWidget(m_bars);
        // Scrollbars are always shown so the gap between the pane width and the bars width is the
        // scrollbar width measured below.
        m_rightPanel.setAlwaysShowScrollBars(true);
        m_rightPanel.addDomHandler(mouseWheelHandler, MouseWheelEvent.getType());

        // move the scrollbar within the bars
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {

            @Override
            public void execute() {
                if (m_rightPanel.getOffsetWidth() == 0) {
                    Scheduler.get().scheduleDeferred(this);
                } else {
                    int scrollbarWidth = m_rightPanel.getOffsetWidth() - m_bars.getOffsetWidth();
                    Style style = m_bars.getElement().getStyle();
                    style.setRight(-scrollbarWidth, Style.Unit.PX);
                }
            }
        });

        // The tree pane shows the horizontal scrollbar and hides the vertical one, while the bars
        // pane does the opposite; the vertical link then makes each follow the other.
        m_leftPanel.getElement().getStyle().setOverflowX(Style.Overflow.SCROLL);
        m_leftPanel.addDomHandler(mouseWheelHandler, MouseWheelEvent.getType());
        m_rightPanel.getElement().getStyle().setOverflowX(Style.Overflow.HIDDEN);
        m_leftPanel.getElement().getStyle().setOverflowY(Style.Overflow.HIDDEN);
        linkScrollPanels(true, m_leftPanel, m_rightPanel);
    }

    public TimeRuler getRuler() {
        return m_ruler;
    }

    /**
     * Rebuilds the column set: NAME at position 0 with an empty label, then every labelled
     * property found depth-first in the hierarchy, e.g. NAME=0, start=1, owner=2; the header gets
     * these labels and the rows are rebuilt.
     */
    protected void setSchedule(Schedule schedule, Schedule.Item rootItem) {
        m_rootItem = rootItem;

        m_properties.clear();

        // Pre-registering NAME at index 0 means a labelled NAME property later keeps index 0 and
        // only replaces the label.
        m_properties.put("NAME", new PropertyInfo("", 0));
        if (rootItem != null) {
            addProperties(m_properties, rootItem);
        }

        String[] headers = new String[m_properties.size()];
        for (Map.Entry<String, PropertyInfo> entry : m_properties.entrySet()) {
            PropertyInfo info = entry.getValue();
            headers[info.getIndex()] = info.getLabel();
        }
        // Each header slot is filled because indexes run 0..size-1 without gaps, as addProperties
        // only hands out the next free index.
        m_header.setColumns(headers, null, null);

        refreshSchedule();
    }

    /**
     * Full rebuild of rows, bars and constraints; expanded folder ids and the bar selection are
     * captured before clearing and reapplied at the end, so expansion survives by item id rather
     * than by widget.
     */
    protected void refreshSchedule() {
        Set<String> expandedNodes = new HashSet<>();
        getExpandedNodes(m_tree.getRoot(), expandedNodes);
        Iterator<Selectable> selectedItems = m_bars.getSelectedItems();

        m_bars.empty();
        m_tree.clear();
        m_treeItems.clear();

        if (m_rootItem != null) {
            // With showRoot the root item is the top row; otherwise its children are the top-level
            // rows and the root gets no row.
            if (m_parent.getShowRoot()) {
                addTreeItem(m_tree.getRoot(), m_rootItem);
            } else {
                for (int i = 0; i < m_rootItem.getNumChildItems(); ++i) {
                    addTreeItem(m_tree.getRoot(), m_rootItem.getChildItem(i));
                }
            }
        }
        // Header columns may have changed in setSchedule, so the tree widths are re-synced after
        // the rows are rebuilt.
        updateTreeWidth();

        // Old constraint and activity widgets are removed from the bars before the lists are
        // cleared, so nothing stale stays drawn.
        for (ConstraintInstance constraint : m_constraints) {
            constraint.remove();
        }
        m_constraints.clear();

        for (ActivityInstance activity : m_activities) {
            activity.remove();
        }
        m_activities.clear();

        // The row count is set before setItem, createActivityInstance and layoutRow address rows
        // by index.
        m_bars.setRowCount(m_treeItems.size());
        List<ActivityInstance> instances = new ArrayList<>();
        for (int i = 0; i < m_treeItems.size(); ++i) {
            Tree.Item treeItem = m_treeItems.get(i);
            Object data = treeItem.getUserData();
            if (data instanceof Schedule.Item) {
                Schedule.Item scheduleItem = (Schedule.Item)data;
                List<Schedule.Activity> activities = getPlacedActivities(scheduleItem);
                m_bars.setItem(i, scheduleItem);
                for (int j = 0; j < activities.size(); ++j) {
                    // createActivityInstance may return null, and such activities get no bar;
                    // every bar of an item carries that item's tooltip.
                    ActivityInstance instance = m_bars.createActivityInstance(activities.get(j), getItemTooltip(scheduleItem));
                    if (instance != null) {
                        m_activities.add(instance);
                        instance.addActivationHandler(this);
                        instance.addDeleteHandler(this);
                        instance.addRowChangeHandler(this);
                        instance.addTimeRangeChangeHandler(this);
                        // The owning schedule item is stored on the instance; layoutRow,
                        // onActivityUpdated and onActivityRemoved match instances to rows by
                        // identity against this object.
                        instance.setUserData(scheduleItem);
                        instances.add(instance);
                    }
                }
                layoutRow(i);
            }
        }

        // Constraint ends are matched by activity id over all new instances; when an id appears in
        // several rows the instance in the last such row is used.
        for (Schedule.Constraint constraint : getChart().getConstraints()) {
            ActivityInstance from = null;
            ActivityInstance to = null;
            for (ActivityInstance instance : instances) {
                if (instance.getActivity().getId().equals(constraint.getFrom())) {
                    from = instance;
                }
            }
            for (ActivityInstance instance : instances) {
                if (instance.getActivity().getId().equals(constraint.getTo())) {
                    to = instance;
                }
            }
            // Constraints of type same_activity are drawn even when the subclass turns other
            // constraints off.
            if (from != null && to != null && (showConstraints() || constraint.getType() == Schedule.Constraint.Type.same_activity)) {
                ConstraintInstance instance = m_bars.createConstraint(constraint.getType(), from, to);
                instance.addDeleteHandler(m_constraintDeleteHandler);
                m_constraints.add(instance);
            }
        }

        // Visibility is recomputed from the root last, because setExpandedNodes has just changed
        // folder states.
        m_bars.restoreSelectedItems(selectedItems);
        setExpandedNodes(m_tree.getRoot(), expandedNodes);
        updateRowVisibilities(m_tree.getRoot());
    }

    @Override
    public void setId(String id) {
        getElement().setId(id);
    }

    @Override
    public String getId() {
        return getElement().getId();
    }

    GanttChart getChart() {
        return m_parent;
    }

    /**
     * Collects the row's instances by item identity, packs them into subrows, and sets the row
     * height to the number of subrows (at least 1 and at least the tree item's minimum height),
     * e.g. subrows [0,1,0] give height 2.
     */
    private void layoutRow(final int row) {
        GridTree.Item treeItem = m_treeItems.get(row);
        if (treeItem.getUserData() instanceof Schedule.Item) {
            Schedule.Item scheduleItem = (Schedule.Item)treeItem.getUserData();
            List<ActivityInstance> activities = new ArrayList<>();
            for (ActivityInstance instance : m_activities) {
                if (instance.getUserData() == scheduleItem) {
                    activities.add(instance);
                }
            }
            // calculateRowLayout sorts the list in place, so subrows[i] refers to
            // activities.get(i) in sorted order; the loop below depends on that.
            int[] subrows = calculateRowLayout(activities);
            int height = 1;
            for (int subrow : subrows) {
                height = Math.max(height, subrow + 1);
            }
            height = Math.max(height, treeItem.getMinHeight());
            setItemHeight(row, height);

            for (int i = 0; i < activities.size(); ++i) {
                // Activities with placement -1 (missing start or end) get no position.
                if (subrows[i] >= 0) {
                    // An activity is flagged overlapping when it sits above subrow 0 or the next
                    // one in sorted order does; for [0,1,0] the first and second are flagged, the
                    // third is not.
                    boolean overlapping = subrows[i] > 0 || ((subrows.length > i + 1) && subrows[i + 1] > 0);
                    activities.get(i).setPosition(row, subrows[i], overlapping);
                }
            }
        }
    }

    /**
     * Greedy first fit over activities sorted by start: each goes into the lowest existing subrow
     * where it overlaps nothing, else a new subrow; e.g. A 9–11, B 10–12, C 11–13 give 0, 1, 0,
     * since C only touches A.
     */
    private int[] calculateRowLayout(List<ActivityInstance> activities) {
        // a simple row layout algorithm, there may be a more optimal solution
        int[] placement = new int[activities.size()];
        // sort on start time
        Collections.sort(activities, ACTIVITY_COMPARATOR);
        List<List<Schedule.Activity>> subrows = new ArrayList<>();
        for (int i = 0; i < activities.size(); ++i) {
            Schedule.Activity activity = activities.get(i).getActivity();

            // activities with no start or end time are not placed at all
            if (activity.getStart() == null || activity.getEnd() == null) {
                placement[i] = -1;
                continue;
            }

            boolean placed = false;
            for (int s = 0; s < subrows.size(); s++) {
                List<Schedule.Activity> subrow = subrows.get(s);
                placed = true;
                for (Schedule.Activity a : subrow) {
                    // Strict comparisons, so intervals that merely touch (one's end equals the
                    // other's start) count as not overlapping.
                    if (activity.getStart().compareTo(a.getEnd()) < 0 && activity.getEnd().compareTo(a.getStart()) > 0) {
                        placed = false;
                        break;
                    }
                }
                if (placed) {
                    subrow.add(activity);
                    placement[i] = s;
                    break;
                }
            }
            if (!placed) {
                List<Schedule.Activity> row = new ArrayList<>();
                row.add(activity);
                placement[i] = subrows.size();
                subrows.add(row);
            }
        }
        return placement;
    }

    protected abstract void sendItemDeletion(Schedule.Item item);

    protected abstract boolean showConstraints();

    protected abstract List<Schedule.Property> getPredefinedProperties(Schedule.Item item);

    protected abstract List<Schedule.Activity> getPlacedActivities(Schedule.Item item);

    /**
     * Builds the multi-line tooltip from the same column values the tree row shows.
     */
    String getItemTooltip(Schedule.Item item) {
        PropertyCollector collector = new PropertyCollector(this, item);
        return createTooltip(collector);
    }

    /**
     * Emits "Label: value" lines in column order for each column with a non-empty label, so NAME's
     * empty label is skipped; values starting with "data:image" print as an empty value, and the
     * final newline is cut off, e.g. "Color: red\nStart: 9:00".
     */
    private static String createTooltip(PropertyCollector collector) {
        String[] names = collector.getLabels();
        String[] texts = collector.getValues();

        StringBuilder tooltip = new StringBuilder();
        for (int i = 0; i < names.length; ++i) {
            if (names[i] != null && !names[i].isEmpty()) {
                tooltip.append(names[i]);
                tooltip.append(": ");
                if (texts[i] != null && !texts[i].startsWith("data:image")) {
                    tooltip.append(texts[i]);
                }
                tooltip.append("\n");
            }
        }
        return tooltip.length() > 0 ? tooltip.substring(0, tooltip.length() - 1) : "";
    }

    /**
     * Records the ids of expanded folders anywhere below the given item; recursion only descends
     * through folders, and folders whose data is not a schedule item are walked but not recorded.
     */
    private static void getExpandedNodes(Tree.Item item, Set<String> expandedNodes) {
        if (item.isFolder()) {
            if (item.isExpanded()) {
                if (item.getUserData() instanceof Schedule.Item) {
                    expandedNodes.add(((Schedule.Item)item.getUserData()).getId());
                }
            }

            for (int i = 0; i < item.getItemCount(); ++i) {
                getExpandedNodes(item.getItem(i), expandedNodes);
            }
        }
    }

    /**
     * Expands folders whose item id is in the set and collapses all others, so folders that were
     * not expanded before a rebuild come back collapsed.
     */
    private static void setExpandedNodes(Tree.Item item, Set<String> expandedNodes) {
        if (item.isFolder()) {
            if (item.getUserData() instanceof Schedule.Item) {
                item.setExpanded(expandedNodes.contains(((Schedule.Item)item.getUserData()).getId()));
            }
            for (int i = 0; i < item.getItemCount(); ++i) {
                setExpandedNodes(item.getItem(i), expandedNodes);
            }
        }
    }

    /**
     * Overridable factory; the drag data carries the schedule item under the
     * "application/schedule.item" type so drop targets can recognise it. The result is cast to
     * GridTree.Item in addTreeItem.
     */
    protected Tree.Item createTreeItem(Schedule.Item item) {
        Tree.Item treeItem = m_tree.createItem();
        treeItem.setDragData(new DragData<Schedule.Item>("application/schedule.item", item));
        return treeItem;
    }

    /**
     * Appends the row to m_treeItems before recursing into the children, giving depth-first
     * pre-order, which is the bar-chart row order; the child is attached to its parent only after
     * its whole subtree is built.
     */
    public void addTreeItem(Tree.Item parent, Schedule.Item item) {
        GridTree.Item child = (GridTree.Item)createTreeItem(item);
        child.setUserData(item);
        child.addStateChangeHandler(this);
        m_treeItems.add(child);
        PropertyCollector collector = new PropertyCollector(this, item);
        child.setText(collector.getValues(), null, null, collector.getWidgets(), collector.getHeights());
        String tooltip = createTooltip(collector);
        if (!tooltip.isEmpty()) {
            child.setTooltip(tooltip);
        }
        if (item.getNumChildItems() > 0) {
            ArrayList<Schedule.Item> childItems = new ArrayList<>();
            for (int i = 0; i < item.getNumChildItems(); ++i) {
                childItems.add(item.getChildItem(i));
            }
            // Siblings are sorted only when a sort column resolved to a property id; otherwise the
            // item's own child order is kept.
            if (m_sortColumnId != null) {
                Collections.sort(childItems, PROPERTY_COMPARATOR);
            }
            for (Schedule.Item childItem : childItems) {
                addTreeItem(child, childItem);
            }
        }
        parent.addItem(child);
    }

    /**
     * Keeps the tree row and the bar row at the same height and returns the bar chart's result.
     */
    protected boolean setItemHeight(int row, int height) {
        m_tree.setItemHeight(m_treeItems.get(row), height);
        return m_bars.setRowHeight(row, height);
    }

    /**
     * Skips unlabelled properties; a known id keeps its index and takes the latest label seen, a
     * new id takes the next free index, and parents are visited before children.
     */
    private void addProperties(Map<String, PropertyInfo> properties, Schedule.Item item) {
        if (item.getProperties() != null) {
            for (Schedule.Property property : item.getProperties()) {
                if (property.getLabel() == null || property.getLabel().isEmpty()) {
                    continue;
                }
                PropertyInfo old = properties.get(property.getId());
                int index = old != null ? old.getIndex() : properties.size();
                properties.put(property.getId(), new PropertyInfo(property.getLabel(), index));
            }
        }
        for (int i = 0; i < item.getNumChildItems(); ++i) {
            addProperties(properties, item.getChildItem(i));
        }
    }

    /**
     * Copies each header column width to the tree and sizes the tree to their sum, e.g. 120 + 80
     * gives "200px".
     */
    private void updateTreeWidth() {
        int total = 0;
        for (int i = 0; i < m_header.getColumnCount(); ++i) {
            int width = m_header.getColumnSize(i);
            m_tree.setColumnSize(i, width);
            total += width;
        }
        m_tree.setWidth(total + "px");
    }

    public void expandAllRows() {
        expandAll(m_tree.getRoot());
    }

    /**
     * Expands the root and its direct folder children only; deeper folders keep their state.
     */
    protected void expandRoot() {
        m_tree.getRoot().setExpanded(true);
        for (int i = 0; i < m_tree.getRoot().getItemCount(); ++i) {
            Tree.Item child = m_tree.getRoot().getItem(i);
            if (child.isFolder()) {
                child.setExpanded(true);
            }
        }
    }

    public void collapseAllRows() {
        collapseAll(m_tree.getRoot());
    }

    /**
     * Expands every folder below the item, recursing only through folders.
     */
    protected void expandAll(Tree.Item item) {
        for (int i = 0; i < item.getItemCount(); ++i) {
            Tree.Item child = item.getItem(i);
            if (child.isFolder()) {
                child.setExpanded(true);
                expandAll(child);
            }
        }
    }

    /**
     * Collapses every folder below the item, recursing only through folders.
     */
    protected void collapseAll(Tree.Item item) {
        for (int i = 0; i < item.getItemCount(); ++i) {
            Tree.Item child = item.getItem(i);
            if (child.isFolder()) {
                child.setExpanded(false);
                collapseAll(child);
            }
        }
    }

    /**
     * The range is read back from the ruler after setting it, so the bars and any fired event use
     * what the ruler actually accepted; fireEvents false changes the range without notifying
     * listeners.
     */
    public void setTimeRange(Date start, Date end, boolean fireEvents) {
        // the ruler may limit the accepted range
        m_ruler.setRange(start, end);
        start = m_ruler.getStart();
        end = m_ruler.getEnd();

        // tell the bar chart to update its drawing to the new range
        m_bars.setTimeRange(start, end);

        if (fireEvents) {
            fireEvent(new RangeChangeEvent<Date>(start, end));
        }
    }

    public Date getStart() {
        return m_ruler.getStart();
    }

    public Date getEnd() {
        return m_ruler.getEnd();
    }

    /**
     * Shared by every linked panel group: set just before a programmatic scroll so the scroll
     * event that follows on the other panel is swallowed and not echoed back.
     */
    private boolean m_ignoreNextScrollEvent;

    /**
     * One handler serves all given panels: the source panel's position along the chosen axis is
     * copied to any panel whose position differs, and the bars are then told the view's vertical
     * position.
     */
    private void linkScrollPanels(final boolean vertical, final HasScrolling... widgets) {
        ScrollHandler handler = new ScrollHandler() {
            @Override
            public void onScroll(ScrollEvent event) {
                if (m_ignoreNextScrollEvent) {
                    m_ignoreNextScrollEvent = false;
                    return;
                }
                HasScrolling s = (HasScrolling)event.getSource();
                int pos = vertical ? s.getVerticalScrollPosition() : s.getHorizontalScrollPosition();
                for (HasScrolling w : widgets) {
                    if (w != s) {
                        if (vertical && w.getVerticalScrollPosition() != pos) {
                            m_ignoreNextScrollEvent = true;
                            w.setVerticalScrollPosition(pos);
                        } else if (!vertical && w.getHorizontalScrollPosition() != pos) {
                            m_ignoreNextScrollEvent = true;
                            w.setHorizontalScrollPosition(pos);
                        }
                    }
                }
                m_bars.viewScrolled(getVerticalScrollPosition());
            }
        };

        for (HasScrolling w : widgets) {
            w.addScrollHandler(handler);
        }
    }

    /**
     * Expanding or collapsing a folder only recomputes visibility for that folder and the rows
     * below it.
     */
    public void onStateChange(StateChangeEvent event) {
        assert event.getSource() instanceof Tree.Item;
        Tree.Item treeItem = (Tree.Item)event.getSource();
        assert treeItem.isFolder();

        updateRowVisibilities(treeItem);
    }

    /**
     * Maps row index to visibility, starting from the folder's own visibility.
     */
    private void updateRowVisibilities(Tree.Item treeItem) {
        TreeMap<Integer, Boolean> visibilities = new TreeMap<>();
        calculateVisibility(visibilities, treeItem, treeItem.isVisible());
        m_bars.setRowVisibilities(visibilities);
    }

    /**
     * A row is visible when it starts visible and all its ancestor folders are expanded; items
     * with no row, such as the tree root, get no entry but their children are still walked.
     */
    private void calculateVisibility(Map<Integer, Boolean> visibilities, Tree.Item treeItem, boolean visible) {
        int index = m_treeItems.indexOf(treeItem);
        if (index != -1) {
            visibilities.put(index, visible);
        }
        if (treeItem.isFolder()) {
            visible = visible && treeItem.isExpanded();
            for (int i = 0; i < treeItem.getItemCount(); ++i) {
                calculateVisibility(visibilities, treeItem.getItem(i), visible);
            }
        }
    }

    @Override
    public void onColumnResize(ColumnResizeEvent event) {
        // when columns in the tree header are resized, we also have to resize the tree columns
        updateTreeWidth();
    }

    /**
     * Matches the bars pane height to the tree pane's client height, which leaves out its
     * horizontal scrollbar, so both panes end at the same line.
     */
    private void doResize() {
        // the tree has a varying width so just limit the height of the panel and let the bar chart be as large as it needs to be
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                m_rightPanel.setHeight(m_leftPanel.getElement().getClientHeight() + "px");
            }
        });
    }

    /**
     * onResize defers doResize, which defers again, so the height is read two event-loop turns
     * after the resize.
     */
    @Override
    public void onResize() {
        super.onResize();
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                doResize();
            }
        });
    }

    public HandlerRegistration addRangeChangeHandler(RangeChangeEvent.Handler<Date> handler) {
        return addHandler(handler, RangeChangeEvent.getType());
    }

    public void setCompletionsVisible(boolean visible) {
        m_bars.setCompletionsVisible(visible);
    }

    public String[] getColumnHeaders() {
        return m_header.getColumns();
    }

    /**
     * Finds the property id whose column has this index; an index with no column, such as -1,
     * leaves the id null and the rows unsorted after the rebuild.
     */
    public void setSortColumn(int index) {
        m_sortColumnIndex = index;
        m_sortColumnId = null;
        for (Map.Entry<String, PropertyInfo> entry : m_properties.entrySet()) {
            if (entry.getValue().getIndex() == m_sortColumnIndex) {
                m_sortColumnId = entry.getKey();
            }
        }

        refreshSchedule();
    }

    public int getSortColumn() {
        return m_sortColumnIndex;
    }

    /**
     * Rewrites the cell texts and widgets of every row bound to this exact item object; row layout
     * and bars are left as they are.
     */
    public void onItemUpdated(Schedule.Item item) {
        for (int i = 0; i < m_treeItems.size(); ++i) {
            GridTree.Item treeItem = m_treeItems.get(i);
            if (treeItem.getUserData() == item) {
                PropertyCollector collector = new PropertyCollector(this, item);
                treeItem.setText(collector.getValues(), null, null, collector.getWidgets(), collector.getHeights());
            }
        }
    }

    /**
     * Walks backwards so removing an entry does not shift the ones not yet visited; every
     * constraint with the same from id, to id and type is removed.
     */
    public void onConstraintRemoved(Schedule.Constraint constraint) {
        for (int i = m_constraints.size() - 1; i >= 0; --i) {
            ConstraintInstance instance = m_constraints.get(i);
            if (instance.getFromActivity().getActivity().getId().equals(constraint.getFrom()) &&
                    instance.getToActivity().getActivity().getId().equals(constraint.getTo()) &&
                    instance.getType().equals(constraint.getType())) {
                m_constraints.remove(i);
                instance.remove();
            }
        }
    }

    /**
     * Removes the tree item from its parent and the bar row at the same index so m_treeItems and
     * the bar rows stay aligned.
     */
    public void onItemRemoved(Schedule.Item item) {
        for (int rowIndex = 0; rowIndex < m_treeItems.size(); ++rowIndex) {
            Tree.Item treeItem = m_treeItems.get(rowIndex);
            assert treeItem != null;
            if (treeItem.getUserData() == item) {
                Tree.Item parent = treeItem.getParentItem();
                assert parent != null;
                parent.removeItem(parent.getItemIndex(treeItem));

                m_bars.removeRow(rowIndex);
                m_treeItems.remove(rowIndex);
            }
        }
    }

    /**
     * Updates every instance with this activity id, then lays out each affected row once; the set
     * removes duplicates when several instances share a row.
     */
    public void onActivityUpdated(Schedule.Activity activity) {
        Set<Integer> affectedRows = new HashSet<>();
        for (ActivityInstance instance : m_activities) {
            if (instance.getActivity().getId().equals(activity.getId())) {
                instance.update();
                for (int j = 0; j < m_treeItems.size(); ++j) {
                    if (instance.getUserData() == m_treeItems.get(j).getUserData()) {
                        affectedRows.add(j);
                    }
                }
            }
        }
        for (int row : affectedRows) {
            layoutRow(row);
        }
    }

    /**
     * A null scheduleItem removes the activity from every item; constraints attached to a removed
     * instance are removed first, and both loops run backwards because they delete while
     * iterating.
     */
    public void onActivityRemoved(Schedule.Activity activity, Schedule.Item scheduleItem) {
        Set<Integer> affectedRows = new HashSet<>();
        for (int i = m_activities.size() - 1; i >= 0; --i) {
            ActivityInstance instance = m_activities.get(i);
            if (instance.getActivity().getId().equals(activity.getId()) && (instance.getUserData() == scheduleItem || scheduleItem == null)) {
                for (int j = m_constraints.size() - 1; j >= 0; --j) {
                    ConstraintInstance constraint = m_constraints.get(j);
                    if (constraint.getFromActivity() == instance || constraint.getToActivity() == instance) {
                        m_constraints.remove(j);
                        constraint.remove();
                    }
                }
                for (int j = 0; j < m_treeItems.size(); ++j) {
                    if (instance.getUserData() == m_treeItems.get(j).getUserData()) {
                        affectedRows.add(j);
                    }
                }
                instance.remove();
                m_activities.remove(i);
            }
        }
        for (int row : affectedRows) {
            layoutRow(row);
        }
    }

    /**
     * Double-click style activation of a bar is reported to the chart as a single-activity action.
     */
    public void onActivation(ActivationEvent<ActivityInstance> event) {
        getChart().sendActivityAction(event.getItem(), Multiplicity.single);
    }

    abstract boolean canChangeRows();

    /**
     * Only a move between two resource rows is handled: the instance is rebound to the new
     * resource at once so both rows re-pack, and the chart hears of the reservation change only on
     * the final event.
     */
    @Override
    public void onRowChange(RowChangeEvent<ActivityInstance> event) {
        GridTree.Item oldTreeItem = m_treeItems.get(event.getOldRow());
        GridTree.Item newTreeItem = m_treeItems.get(event.getNewRow());

        if (oldTreeItem.getUserData() instanceof Schedule.Resource && newTreeItem.getUserData() instanceof Schedule.Resource) {
            Schedule.Resource oldResource = (Schedule.Resource)oldTreeItem.getUserData();
            Schedule.Resource newResource = (Schedule.Resource)newTreeItem.getUserData();
            event.getObject().setUserData(newResource);
            layoutRow(event.getOldRow());
            layoutRow(event.getNewRow());
            if (event.isFinal()) {
                getChart().reservationChanged(event.getObject().getActivity(), oldResource, newResource);
            }
        }
    }

    /**
     * Builds a partial activity carrying only the id, the new start and end and the enabled flag,
     * with other fields null or false, and passes it to the chart with the event's finality and
     * multiplicity.
     */
    @Override
    public void onTimeRangeChange(TimeRangeChangeEvent<ActivityInstance> event) {
        HasActivity act = event.getObject();
        Schedule.Activity activity = event.getObject().getActivity();
        Schedule.Activity update = new Schedule.Activity(activity.getId(),
                null,
                event.getStartTime(),
                event.getEndTime(),
                false,
                null,
                null,
                null,
                null,
                null,
                activity.isEnabled());
        getChart().activityChanged(act, update, event.isFinal(), event.getMultiplicitly());
    }

    void selectionChanged(HasActivity activity, Multiplicity multiplicity) {
        getChart().selectionChanged(activity, multiplicity);
    }

    protected abstract TimeColors.Duration[] getTimeColors(String fromActivity, Date start, Date end);

    /**
     * Converts a y offset into bar-chart coordinates by adding both scroll offsets and taking away
     * the ruler height, then asks the bars which item lies there.
     */
    public String getItemId(int y) {
        y += m_bars.getElement().getScrollTop() - m_ruler.getOffsetHeight() + m_rightPanel.getElement().getScrollTop();
        return m_bars.getItemId(y);
    }

    /**
     * Converts an x offset from the view's left edge into one from the ruler's left edge before
     * asking the ruler for the time.
     */
    public Date getTime(int x) {
        x -= m_ruler.getAbsoluteLeft() - getAbsoluteLeft();
        return m_ruler.getTime(x);
    }

    /**
     * Returns at most one item, taken from the first selected tree row, and only when it is a
     * non-folder row holding a schedule item.
     */
    public Iterator<Schedule.Item> getSelectedItems() {
        ArrayList<Schedule.Item> selectedItems = new ArrayList<>();
        Iterator<Tree.Item> items = m_tree.getSelectedItems().iterator();
        if (items.hasNext()) {
            Tree.Item item = items.next();
            if (!item.isFolder() && item.getUserData() instanceof Schedule.Item) {
                selectedItems.add((Schedule.Item)item.getUserData());
            }
        }
        return selectedItems.iterator();
    }

    public Iterator<HasActivity> getSelectedActivities() {
        return m_bars.getSelectedActivities();
    }

    public boolean isSelected(String a_activity, String a_resource) {
        return m_bars.isSelected(a_activity, a_resource);
    }

    public void setSelected(String a_activity, String a_resource, boolean selected) {
        m_bars.setSelected(a_activity, a_resource, selected, false);
    }

    public void setDragStates(String a_activity, String a_resource, GanttChart.DragState... states) {
        m_bars.setDragStates(a_activity, a_resource, states);
    }

    public Iterator<Tree.Item> getSelectedTreeItems() {
        return m_tree.getSelectedItems().iterator();
    }

    /**
     * Selects and focuses every non-folder row whose item id matches; rows without a schedule item
     * are skipped.
     */
    @SuppressWarnings("deprecation")
    public void scrollToItem(String itemId) {
        for (int i = 0; i < m_treeItems.size(); ++i) {
            GridTree.Item treeItem = m_treeItems.get(i);

            if (treeItem.isFolder() || !(treeItem.getUserData() instanceof Schedule.Item)) {
                continue;
            }
            Schedule.Item item = (Schedule.Item)treeItem.getUserData();
            if (item.getId().equals(itemId)) {
                m_tree.setItemSelected(treeItem, true, false, true);
                m_tree.setItemFocused(treeItem, true);
            }
        }
    }

    public void onContextMenu(int clientx, int clienty, Schedule.Activity a_activity, Schedule.Resource a_resource, boolean a_onView) {
        m_parent.onContextMenu(clientx, clienty, a_activity, a_resource, a_onView);
    }

    /**
     * The tree pane's vertical position stands for the whole view; the vertical link keeps the
     * bars pane equal to it.
     */
    protected int getVerticalScrollPosition() {
        return m_leftPanel.getVerticalScrollPosition();
    }

    protected void setVerticalScrollPosition(int pos) {
        m_leftPanel.setVerticalScrollPosition(pos);
    }

    protected int getBarsWidth() {
        return m_bars.getOffsetWidth();
    }

    /**
     * Builds printable HTML: the header and tree sit absolutely positioned at the left inside a
     * padding-left equal to the tree width, and the ruler and bars follow on the right; the
     * time-colour canvas, when present, is embedded as a data-URL background of the bars.
     */
    @Override
    public String getPrintData() {
        final int height = m_bars.getHeight();
        int leftWidth = m_tree.getOffsetWidth();
        int rightWidth = m_bars.getOffsetWidth();

        String barsDiv = null;
        final Canvas backgroundCanvas = m_bars.getTimeColorsCanvas();
        if (backgroundCanvas != null) {
            String timecolorsCanvasData = m_bars.getTimeColorsCanvas().toDataUrl();
            barsDiv = "<div style='position:relative;background-image:url(" + timecolorsCanvasData + ");height:" + height + "px'>" + m_bars.getElement().getInnerHTML() + "</div>";
        } else {
            barsDiv = "<div style='position:relative;height:" + height + "px'>" + m_bars.getElement().getInnerHTML() + "</div>";
        }

        String leftDiv = "<div style=\"position:absolute;left:0;top:0;width:" + leftWidth + "px\">" +
                m_header.getElement().getString() +
                m_tree.getElement().getString() +
                "</div>";

        String rulerDiv = "<div class=\"TimeRuler\">" +
                m_ruler.getElement().getInnerHTML() +
                "</div>";

        String rightDiv = "<div style=\"width:" + rightWidth + "px\">" + rulerDiv + barsDiv + "</div>";

        return "<div style=\"padding-left:" + leftWidth + "px\">" + leftDiv + rightDiv + "</div>";
    }

    /**
     * Print width is the tree width plus the bars width, matching the two blocks in getPrintData.
     */
    public int getPrintDataWidth() {
        return m_tree.getOffsetWidth() + m_bars.getOffsetWidth();
    }

    public boolean getChangeTimeWhenDraggingActivityToOtherResource() {
        return m_parent.getChangeTimeWhenDraggingActivityToOtherResource();
    }

    public boolean getActivityMultiSelect() {
        return m_parent.getActivityMultiSelect();
    }

    public boolean hasActivityDragHandler() {
        return m_parent.hasActivityDragHandler();
    }

    public boolean moveActivitiesAtEndOfDragAndFireChangeEvents() {
        return m_parent.moveActivitiesAtEndOfDragAndFireChangeEvents();
    }

    public GanttChart.DrawBorder showActivityBorderDuringDrag() {
        return m_parent.showActivityBorderDuringDrag();
    }

    /**
     * Turns row indexes into resources before forwarding the drag to the chart; a row of -1 or a
     * row not holding a resource gives null.
     */
    public void onActivityDrag(MouseEvent<?> mouseEvent,
            ActivityDragEvent.EventType type,
            Schedule.Activity activity,
            int oldRow,
            int newRow,
            Widget activityBar,
            Date mouseDate,
            BarChart.DragInfo.DragPoint dragPoint) {
        Schedule.Resource oldResource = null;
        Schedule.Resource newResource = null;
        if (oldRow != -1) {
            GridTree.Item treeItem = m_treeItems.get(oldRow);
            if (treeItem.getUserData() instanceof Schedule.Resource) {
                oldResource = (Schedule.Resource)treeItem.getUserData();
            }
        }
        if (newRow != -1) {
            GridTree.Item treeItem = m_treeItems.get(newRow);
            if (treeItem.getUserData() instanceof Schedule.Resource) {
                newResource = (Schedule.Resource)treeItem.getUserData();
            }
        }
        m_parent.onActivityDrag(mouseEvent, type, activity, oldResource, newResource, activityBar, mouseDate, dragPoint);
    }

    public Iterator<HasActivity> getOverlappingActivities() {
        return m_bars.getOverlappingActivities();
    }

    public void setSelectionStyle(Color color, int borderWidth) {
        m_bars.setSelectionStyle(color, borderWidth);
    }

    /**
     * The owning chart, used for all outgoing notifications and settings.
     */
    private final GanttChart m_parent;
    private final ColumnHeader m_header;
    private final GridTree m_tree;
    private final TimeRuler m_ruler;
    private final BarChart m_bars;
    private final ScrollPanel m_leftPanel;
    private final ScrollPanel m_rightPanel;

    /**
     * Root of the schedule shown; null means refreshSchedule builds no rows.
     */
    private Schedule.Item m_rootItem;
    /**
     * Property id to column; rebuilt in setSchedule and read when filling rows, building tooltips
     * and resolving the sort column.
     */
    private final Map<String, PropertyInfo> m_properties = new HashMap<>();

    /**
     * One entry per tree row in depth-first order; an entry's index is also its bar-chart row
     * index.
     */
    private final List<GridTree.Item> m_treeItems = new ArrayList<>();
    /**
     * Constraint bars currently drawn; entries are removed from here and from the chart together.
     */
    private final List<ConstraintInstance> m_constraints = new ArrayList<>();
    /**
     * Activity bars currently drawn, each holding its owning schedule item as user data.
     */
    private final List<ActivityInstance> m_activities = new ArrayList<>();

    /**
     * Column index set by setSortColumn, -1 until one is chosen; m_sortColumnId is its property
     * id, or null when that index has no column.
     */
    private int m_sortColumnIndex = -1;
    private String m_sortColumnId = null;
}
