package com.branerix.component.client.widgets.gantt;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.ContextMenuEvent;
import com.google.gwt.event.dom.client.ContextMenuHandler;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.utils.DateUtils;
import com.branerix.component.client.widgets.HasFlexibleHeight;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.Tooltip;
import com.branerix.component.client.widgets.events.ActivationEvent;
import com.branerix.component.client.widgets.events.DeleteEvent;
import com.branerix.component.client.widgets.events.RowChangeEvent;
import com.branerix.component.client.widgets.events.TimeRangeChangeEvent;
import com.branerix.component.shared.Schedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A widget used to display the activities on a number of resources, or a plan
 * hierarchy on a flexible number of rows. They can be moved horizontally and
 * also vertically if the row set is the same as the resource set.
 *
 */
public class BarChart extends Composite implements HasId, HasFlexibleHeight, KeyDownHandler, ClickHandler {
    /**
     * A drag information object, used while dragging an activity.
     *
     */
    public static class DragInfo {
        private final ActivityInstanceAdapter m_activity;
        private final DragPoint m_dragPoint;
        private final int m_mouseX, m_mouseY;
        private final int m_startRow;
        private final long m_startTime, m_endTime;
        private final int m_relX;
        private DragDirection m_dragDirection;
        private int m_currentRow;

        /** Possible drag points along an activity bar */
        public enum DragPoint {
            /** The start of the bar */
            Start,
            /** The middle of the bar */
            Middle,
            /** The end of the bar */
            End
        }

        /** Possible drag properties */
        public enum DragDirection {
            /** No direction found */
            Unknown,
            /** Move horizontally */
            Horizontal,
            /** Move vertically */
            Vertical
        }

        /**
         * Gets the associated activity
         *
         * @return activity instance
         */
        public ActivityInstance getActivity() {
            return m_activity;
        }

        /**
         * Gets the drag point
         *
         * @return the drag point
         */
        public DragPoint getDragPoint() {
            return m_dragPoint;
        }

        /**
         * Gets the drag direction
         *
         * @return current drag direction
         */
        public DragDirection getDragDirection() {
            return m_dragDirection;
        }

        /**
         * Determines the drag direction
         *
         * @param mouseX mouse horizontal drag position
         * @param mouseY mouse vertical drag position
         */
        public void determineDragDirection(int mouseX, int mouseY) {
            // A tie, e.g. dx = 3 and dy = 3, leaves the direction as it was. While it is still
            // Unknown the next move event tries again, so a drag straight along a diagonal picks
            // no direction yet.
            int dx = Math.abs(mouseX - m_mouseX);
            int dy = Math.abs(mouseY - m_mouseY);
            if (dx > dy) {
                m_dragDirection = DragDirection.Horizontal;
            } else if (dy > dx) {
                m_dragDirection = DragDirection.Vertical;
            }
        }

        /**
         * Gets the initial start time for the object being dragged
         *
         * @return start time
         */
        public long getStartTime() {
            return m_startTime;
        }

        /**
         * Gets the initial end time for the object being dragged
         *
         * @return end time
         */
        public long getEndTime() {
            return m_endTime;
        }

        /**
         * Gets the initial drag row
         *
         * @return row
         */
        public int getStartRow() {
            return m_startRow;
        }

        /**
         * Gets the starting relative position on the drag object of the drag.
         *
         * @return relative position along x-axis
         */
        public int getRelativeX() {
            return m_relX;
        }

        /**
         * Gets the current drag row
         *
         * @return row
         */
        public int getCurrentRow() {
            return m_currentRow;
        }

        /**
         * Sets the current drag row
         *
         * @param row row
         */
        public void setCurrentRow(int row) {
            m_currentRow = row;
        }

        /**
         * Constructs a new drag info object for the given activity.
         *
         * @param activity the dragged activity
         * @param mouseX mouse horizontal drag position
         * @param mouseY mouse vertical drag position
         * @param startRow current drag row
         */
        public DragInfo(ActivityInstanceAdapter activity, int mouseX, int mouseY, int startRow) {
            m_activity = activity;
            m_dragDirection = DragDirection.Unknown;
            m_startTime = activity.getActivity().getStart().getTime();
            m_endTime = activity.getActivity().getEnd().getTime();
            m_startRow = startRow;
            m_currentRow = startRow;
            m_mouseX = mouseX;
            m_mouseY = mouseY;
            // Offset of the press from the bar's left edge. Pressing left of the bar (negative,
            // e.g. bar at 200 px, press at 198 px gives -2) grabs the start. Pressing beyond its
            // width (bar 50 px wide, press at 260 px gives 60) grabs the end. Anything in between
            // grabs the middle.
            m_relX = mouseX - activity.getBar().getAbsoluteLeft();
            if (m_relX < 0) {
                m_dragPoint = DragPoint.Start;
            } else if (m_relX > activity.getBar().getOffsetWidth()) {
                m_dragPoint = DragPoint.End;
            } else {
                m_dragPoint = DragPoint.Middle;
            }
        }
    }

    /** A focus panel, for keyboard focus */
    private final FocusPanel m_focus;
    private final FlowPanel m_bars;
    private final FlowPanel m_constraintPanel;
    private final boolean m_canChangeRows;
    private final Map<String, Schedule.Legend> m_legend;

    /**
     * An instance adapter class wrapping an activity bar.
     *
     */
    private final class ActivityInstanceAdapter implements ActivityInstance, Selectable, DoubleClickHandler,
        ClickHandler, MouseDownHandler, MouseMoveHandler, MouseUpHandler, ContextMenuHandler {
        private final ActivityBar m_bar;
        private Object m_userdata;
        /** Current row */
        private int m_row = -1;
        private int m_subrow = -1;

        /**
         * Constructs an ActivityInstanceAdapter for the given activity bar.
         */
        public ActivityInstanceAdapter(ActivityBar bar) {
            m_bar = bar;

            m_bar.addDoubleClickHandler(this);
            m_bar.addClickHandler(this);
            m_bar.addMouseDownHandler(this);
            m_bar.addMouseMoveHandler(this);
            m_bar.addMouseUpHandler(this);
            m_bar.addContextHandler(this);
        }

        /**
         * Gets the bar widget
         *
         * @return the gantt chart bar
         */
        public ActivityBar getBar() {
            return m_bar;
        }

        /**
         * Sets the visibility of completions
         *
         * @param visible true if completions are visible
         */
        public void setCompletionsVisible(boolean visible) {
            m_bar.setCompletionsVisible(visible);
        }

        /**
         * Fires the delete event on the bar.
         */
        public void fireDeleteEvent() {
            m_bar.fireEvent(new DeleteEvent<ActivityInstance>(this));
        }

        /**
         * Fires a row change event on the bar with the given row change.
         *
         * @param a_oldRow old row
         * @param a_newRow new row
         * @param a_final true if drag has finished
         */
        public void fireRowChangeEvent(int a_oldRow, int a_newRow, boolean a_final) {
            m_bar.fireEvent(new RowChangeEvent<ActivityInstance>(this, a_oldRow, a_newRow, a_final));
        }

        public void fireTimeRangeChangeEvent(Date a_start, Date a_end, boolean a_final, Multiplicity a_multiplicitly) {
            m_bar.fireEvent(new TimeRangeChangeEvent<ActivityInstance>(this, a_start, a_end, a_final, a_multiplicitly));
        }

        /** {@inheritDoc} */
        @Override
        public Schedule.Activity getActivity() {
            return m_bar.getActivity();
        }

        /** {@inheritDoc} */
        @Override
        public Object getUserData() {
            return m_userdata;
        }

        /** {@inheritDoc} */
        @Override
        public void setUserData(Object object) {
            m_userdata = object;
        }

        /** {@inheritDoc} */
        @Override
        public void setPosition(int row, int subrow) {
            // Remove from current bar if any
            m_bar.removeFromParent();
            m_row = row;
            m_subrow = subrow;
            if ((m_row != -1) && (m_subrow != -1)) {
                BarChart.this.addActivityBar(m_bar, m_row, m_subrow);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void setSelected(boolean selected, boolean multi) {
            m_bar.setSelected(selected, multi);
        }

        /** {@inheritDoc} */
        @Override
        public HandlerRegistration addTimeRangeChangeHandler(TimeRangeChangeEvent.Handler<ActivityInstance> handler) {
            return m_bar.addHandler(handler, TimeRangeChangeEvent.getType());
        }

        /** {@inheritDoc} */
        @Override
        public HandlerRegistration addRowChangeHandler(RowChangeEvent.Handler<ActivityInstance> handler) {
            return m_bar.addHandler(handler, RowChangeEvent.getType());
        }

        /** {@inheritDoc} */
        @Override
        public HandlerRegistration addDeleteHandler(DeleteEvent.Handler<ActivityInstance> handler) {
            return m_bar.addHandler(handler, DeleteEvent.getType());
        }

        /** {@inheritDoc} */
        @Override
        public HandlerRegistration addActivationHandler(ActivationEvent.Handler<ActivityInstance> handler) {
            return m_bar.addHandler(handler, ActivationEvent.getType());
        }

        /** {@inheritDoc} */
        @Override
        public void setTooltip(String tooltip) {
            Tooltip.setTooltip(m_bar, tooltip);
        }

        /** {@inheritDoc} */
        @Override
        public void update() {
            m_bar.update();
            BarChart.this.updateActivityBar(m_bar, m_row, m_subrow);
        }

        /** {@inheritDoc} */
        @Override
        public void remove() {
            m_bar.removeFromParent();
        }

        /** {@inheritDoc} */
        @Override
        public void onDoubleClick(DoubleClickEvent event) {
            if (event.isAltKeyDown()) {
                // Alt + double-click zooms the chart to the activity plus 5% of its length on each
                // side, e.g. a 10 h activity gets 30 min of margin before and after.
                long duration = getActivity().getEnd().getTime() - getActivity().getStart().getTime();
                long margin = (long) (duration * 0.05);

                Date start = new Date(getActivity().getStart().getTime() - margin);
                Date end = new Date(getActivity().getEnd().getTime() + margin);

                m_view.getChart().setTimeRange(start, end);
            } else {
                m_bar.fireEvent(new ActivationEvent<ActivityInstance>(this));
            }
        }

        /** {@inheritDoc} */
        @Override
        public void onClick(ClickEvent event) {
            onSelectableSelected(
                this,
                event.isControlKeyDown() || (event.isShiftKeyDown() && m_view.getActivityMultiSelect()),
                false);
            // Stopping propagation keeps the chart's own click handler from clearing the selection
            // that was just made.
            event.preventDefault();
            event.stopPropagation();
        }

        /** {@inheritDoc} */
        @Override
        public void onMouseDown(MouseDownEvent event) {
            // Finds the row holding this bar. Its index is the drag's start row, and only enabled
            // activities start a drag.
            for (int i = 0; i < m_bars.getWidgetCount(); ++i) {
                if (!m_bars.getWidget(i).getElement().isOrHasChild(m_bar.getElement())) {
                    // Not this row sorry
                    continue;
                }
                // Got it
                if (getActivity().isEnabled()) {
                    m_dragInfo = new DragInfo(this, event.getClientX(), event.getClientY(), i);
                    // Capture sends later move and up events to this bar even once the pointer
                    // leaves it, so the drag keeps going and is always released in onMouseUp.
                    DOM.setCapture(m_bar.getElement());
                    Tooltip tooltip = Tooltip.getTooltip(m_bar);
                    if (tooltip != null) {
                        m_oldTooltip = tooltip.getText();
                    }
                }
                event.preventDefault();
                event.stopPropagation();
                break;
            }
            // Selection runs after the loop, so a disabled activity is still selected even though
            // it cannot be dragged.
            onSelectableSelected(
                this,
                event.isControlKeyDown() || (event.isShiftKeyDown() && m_view.getActivityMultiSelect()),
                false);
        }

        private void showTooltip() {
            String d1 = DateUtils.formatUTC(m_bar.getActivity().getStart());
            String d2 = DateUtils.formatUTC(m_bar.getActivity().getEnd());

            // The normal tooltip text stays on top, followed by a blank line and then the dates in
            // UTC. The tooltip is shown once and after that only its text and position change.
            String tooltip = m_oldTooltip == null ? "" : m_oldTooltip + "\n\n";
            tooltip += d1 + " - " + d2;
            if (m_dragTooltip == null) {
                Tooltip.setTooltip(m_bar, tooltip);
                m_dragTooltip = Tooltip.showTooltip(m_bar);
            } else {
                m_dragTooltip.setText(tooltip);
                m_dragTooltip.move();
            }
        }

        /** {@inheritDoc} */
        @Override
        public void onMouseMove(MouseMoveEvent event) {
            if ((m_dragInfo != null) && (m_dragInfo.getActivity() == this)) {
                // Update the activity in the bar
                onActivityDragMove(this, event.getClientX(), event.getClientY());
                showTooltip();
                event.preventDefault();
                event.stopPropagation();
            }
        }

        /** {@inheritDoc} */
        @Override
        public void onMouseUp(MouseUpEvent event) {
            // Events are only reported if the pointer moved between press and release, so a plain
            // click ends the drag without any time or row change.
            if ((m_dragInfo != null)
                && (m_dragInfo.getActivity() == this)
                && ((m_dragInfo.m_mouseX != event.getClientX()) || (m_dragInfo.m_mouseY != event.getClientY()))) {
                // Let the user handle the updates
                onActivityDragStop(this);
            }
            // Drag state, the drag tooltip and pointer capture are always cleared, even when no
            // drag had started for this bar.
            m_dragInfo = null;
            if (m_dragTooltip != null) {
                Tooltip.hideTooltip();
                if (m_oldTooltip != null) {
                    m_dragTooltip.setText(m_oldTooltip);
                } else {
                    Tooltip.setTooltip(m_bar, null);
                }
                m_oldTooltip = null;
                m_dragTooltip = null;
            }
            DOM.releaseCapture(m_bar.getElement());
        }

        /** {@inheritDoc} */
        @Override
        public void onContextMenu(ContextMenuEvent event) {
            // A bar only has its own menu when its user data is a resource. Otherwise the event
            // goes up to the sub row.
            if (getUserData() instanceof Schedule.Resource) {
                m_view.onContextMenu(
                    event.getNativeEvent().getClientX(),
                    event.getNativeEvent().getClientY(),
                    m_bar.getActivity(),
                    (Schedule.Resource) getUserData(),
                    true);
                event.preventDefault();
                event.stopPropagation();
            }
        }
    }

    private final class ConstraintInstanceAdapter implements ConstraintInstance, Selectable {
        private final Constraint m_constraint;
        private final ActivityInstance m_from, m_to;

        public ConstraintInstanceAdapter(Constraint constraint, ActivityInstance from, ActivityInstance to) {
            m_constraint = constraint;
            m_from = from;
            m_to = to;

            constraint.addClickHandler(new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    onSelectableSelected(ConstraintInstanceAdapter.this, false, false);
                    event.preventDefault();
                    event.stopPropagation();
                }
            });
        }

        public void delete() {
            m_constraint.fireEvent(new DeleteEvent<ConstraintInstance>(this));
        }

        @Override
        public Schedule.Constraint.Type getType() {
            return m_constraint.getType();
        }

        @Override
        public ActivityInstance getFromActivity() {
            return m_from;
        }

        @Override
        public ActivityInstance getToActivity() {
            return m_to;
        }

        @Override
        public HandlerRegistration addDeleteHandler(com.branerix.component.client.widgets.events.DeleteEvent.Handler<ConstraintInstance> handler) {
            return m_constraint.addHandler(handler, DeleteEvent.getType());
        }

        @Override
        public void setSelected(boolean selected, boolean multi) {
            m_constraint.setSelected(selected);
        }

        /** {@inheritDoc} */
        @Override
        public void remove() {
            m_constraintPanel.remove(m_constraint);
        }

    }

    /** Contains all activity instances */
    private final List<ActivityInstanceAdapter> m_instances = new ArrayList<ActivityInstanceAdapter>();
    private DragInfo m_dragInfo = null;
    private String m_oldTooltip;
    private Tooltip m_dragTooltip = null;
    private List<Selectable> m_selectedItems = null;
    private Date m_start, m_end;
    private int m_totalHeight = 0;

    private View m_view;

    private Canvas m_timeColorsCanvas;
    private Timer m_updatingTimeColorsTimer;

    /**
     * Composite inner class used as the bar panel for one sub row. Facilitates
     * being able to remember its own top and the relative top of its child bar
     * items.
     *
     */

    private class SubBarRow extends Composite {
        private final FlowPanel m_panel = new FlowPanel();
        private final BarRow m_parent;
        private int m_top = 0;

        private final ActivityBar getActivityBar(int i) {
            Widget w = m_panel.getWidget(i);
            assert (w instanceof ActivityBar);
            return (ActivityBar) w;
        }

        public SubBarRow(BarRow parent) {
            initWidget(m_panel);
            setStylePrimaryName("SubBarRow");
            m_parent = parent;
            addDomHandler(new ContextMenuHandler()
            {
                @Override
                public void onContextMenu(
                    ContextMenuEvent event) {
                    // Resource rows open the menu for the resource and activity rows for the
                    // activity. Other items let the event pass.
                    if (m_parent.m_item instanceof Schedule.Resource) {
                        m_view
                            .onContextMenu(
                                event.getNativeEvent().getClientX(),
                                event.getNativeEvent().getClientY(),
                                null,
                                (Schedule.Resource) m_parent.m_item, true);
                        event.preventDefault();
                        event.stopPropagation();
                    } else if (m_parent.m_item instanceof Schedule.Activity) {
                        m_view
                            .onContextMenu(
                                event.getNativeEvent().getClientX(),
                                event.getNativeEvent().getClientY(),
                                (Schedule.Activity) m_parent.m_item,
                                null,
                                true);
                        event.preventDefault();
                        event.stopPropagation();
                    }
                }
            }, ContextMenuEvent.getType());
        }

        /**
         * Add an activity bar to this bar panel.
         *
         * @param bar ActivityBar
         */
        public void add(ActivityBar bar) {
            m_panel.add(bar);
            bar.setVisible(isVisible());
            bar.setTop(m_parent.getTop(), m_top);
            layoutHorizontal(bar);
        }

        /** {@inheritDoc} */
        @Override
        public void setVisible(boolean visible) {
            super.setVisible(visible);
            for (int i = 0; i < m_panel.getWidgetCount(); ++i) {
                getActivityBar(i).setVisible(visible);
            }
            // Layout hides bars while their row is hidden, so they are laid out again when the row
            // is shown.
            if (visible) {
                layoutHorizontal();
            }
        }

        /**
         * Sets the activity bar horizontal positions on the gantt chart
         * according to its time positions.
         */
        public void layoutHorizontal() {
            for (int i = 0; i < m_panel.getWidgetCount(); ++i) {
                layoutHorizontal(getActivityBar(i));
            }
        }

        /**
         * Sets the positions top relative to the specified bar row top position.
         *
         * @param relativeTop relative top position
         */
        public void setRelativeTop(int relativeTop) {
            m_top = relativeTop;
            for (int i = 0; i < m_panel.getWidgetCount(); ++i) {
                getActivityBar(i).setTop(m_parent.getTop(), m_top);
            }
        }

        public void layoutHorizontal(ActivityBar a_bar) {
            long viewStart = m_start.getTime();
            long viewEnd = m_end.getTime();
            Schedule.Activity activity = a_bar.getActivity();
            long start = activity.getStart().getTime();
            long end = activity.getEnd().getTime();

            // Strict comparisons, so an activity that only touches the view's start or end is
            // hidden.
            boolean visible = ((start < viewEnd) && (end > viewStart));

            a_bar.setVisible(isVisible() && visible);

            if (visible) {
                // The position might be negative, or larger than the panel width; clip it
                double left = m_view.getRuler().getPosition(activity.getStart());
                double right = m_view.getRuler().getPosition(activity.getEnd());
                // Clamped to [-1000, 1000]; a left of -5000 becomes -1000, so very long activities
                // do not produce huge widths.
                right = Math.min(1000, right);
                left = Math.max(-1000, left);
                a_bar.setLeftWidth(left, right - left);
            }
            // Runs even for hidden bars, so anything that depends on the bar's position is told in
            // every case.
            a_bar.onPositionChanged();
        }

        /**
         * Called when the position changes.
         */
        public void onPositionChanged() {
            for (int i = 0; i < m_panel.getWidgetCount(); ++i) {
                getActivityBar(i).onPositionChanged();
            }
        }
    }

    /**
     * Composite inner class used as the bar panel for one row. Facilitates
     * being able to remember its own top and the relative top of its child bar
     * items.
     *
     */
    private final class BarRow extends Composite {
        private final FlowPanel m_subrows = new FlowPanel();

        private Schedule.Item m_item;

        /**
         * Current relative top position.
         */
        private int m_top;

        private SubBarRow getSubBarRow(int index) {
            Widget w = m_subrows.getWidget(index);
            assert w instanceof SubBarRow;
            return (SubBarRow) w;
        }

        public void add(ActivityBar bar, int subrow) {
            getSubBarRow(subrow).add(bar);
        }

        /** {@inheritDoc} */
        @Override
        public void setVisible(boolean visible) {
            super.setVisible(visible);
            for (int i = 0; i < m_subrows.getWidgetCount(); ++i) {
                getSubBarRow(i).setVisible(visible);
            }
        }

        /**
         * Sets the relative top position.
         *
         * @param top relative top position
         */
        public void setTop(int top) {
            m_top = top;
            getElement().getStyle().setTop(m_top, Style.Unit.PX);
            int subBarRowHeight = m_view.getChart().getProperties().subBarRowHeight();
            for (int i = 0; i < m_subrows.getWidgetCount(); ++i) {
                // Sub row i sits at i × sub row height inside its row.
                getSubBarRow(i).setRelativeTop(i * subBarRowHeight);
            }
        }

        /**
         * Gets the relative top position.
         *
         * @return relative top position
         */
        public int getTop() {
            return m_top;
        }

        public void layoutHorizontal(ActivityBar a_bar, int a_subrow) {
            if (a_subrow < m_subrows.getWidgetCount()) {
                getSubBarRow(a_subrow).layoutHorizontal(a_bar);
            }
        }

        /**
         * The height counts sub rows, not pixels, and is at least 1. Returns true only when the
         * count changed. Sub rows are removed from the end, together with any bars in them.
         */
        public boolean setHeight(int a_height) {
            assert (a_height >= 0);
            a_height = Math.max(1, a_height);
            if (m_subrows.getWidgetCount() != a_height) {
                // Make sure we have enough rows
                while (m_subrows.getWidgetCount() < a_height) {
                    m_subrows.add(new SubBarRow(this));
                }
                // If we have too many delete some
                while (m_subrows.getWidgetCount() > a_height) {
                    m_subrows.remove(a_height);
                }
                int subBarRowHeight = m_view.getChart().getProperties().subBarRowHeight();
                // Pixel height is the sub row count times the sub row height, e.g. 3 × 20 px = 60
                // px.
                int pxHeight = m_subrows.getWidgetCount() * subBarRowHeight;
                setHeight(pxHeight + "px");
                return true;
            }
            return false;
        }

        public int getHeight() {
            return m_subrows.getWidgetCount();
        }

        public void onPositionChanged() {
            for (int i = 0; i < m_subrows.getWidgetCount(); ++i) {
                getSubBarRow(i).onPositionChanged();
            }
        }

        public void onTimeRangeChanged() {
            for (int i = 0; i < m_subrows.getWidgetCount(); ++i) {
                getSubBarRow(i).layoutHorizontal();
            }
        }

        public void setItem(Schedule.Item a_item) {
            m_item = a_item;
            // Items with children are styled as folders, all others as leaves.
            setStyleDependentName("leaf", a_item.getNumChildItems() == 0);
            setStyleDependentName("folder", a_item.getNumChildItems() > 0);
        }

        public String getItemId() {
            // Rows without an item report an empty id.
            return m_item != null ? m_item.getId() : "";
        }

        /**
         * Constructs a bar row. Setup with one sub bar row to start with.
         */
        public BarRow() {
            initWidget(m_subrows);
            setStylePrimaryName("BarRow");
            setHeight(1);
        }
    }

    /**
     * @param canChangeRows True if the widget supports the ability to change
     * rows.
     */
    public BarChart(boolean canChangeRows, Map<String, Schedule.Legend> legend, View view) {
        m_view = view;
        m_canChangeRows = canChangeRows;
        m_legend = legend;

        FlowPanel panel = new FlowPanel();

        if (view.hasTimeColors()) {
            m_timeColorsCanvas = Canvas.createIfSupported();
            panel.add(m_timeColorsCanvas);

            m_timeColorsCanvas.getElement().getStyle().setPosition(Style.Position.ABSOLUTE);
            m_timeColorsCanvas.getElement().getStyle().setLeft(0, Style.Unit.PX);
            m_timeColorsCanvas.getElement().getStyle().setTop(0, Style.Unit.PX);
        }

        m_bars = new FlowPanel();
        m_bars.setStylePrimaryName("Bars");
        panel.add(m_bars);

        m_constraintPanel = new FlowPanel();
        m_constraintPanel.setStylePrimaryName("Constraints");
        panel.add(m_constraintPanel);

        m_focus = new FocusPanel();
        m_focus.add(panel);

        initWidget(m_focus);
        setStylePrimaryName("BarChart");

        // A one-second default range keeps the range from being empty until setTimeRange is
        // called.
        m_start = new Date();
        m_end = new Date(m_start.getTime() + 1000L);

        m_focus.addKeyDownHandler(this);

        m_selectedItems = new Vector<Selectable>();
        m_focus.addClickHandler(this);
    }

    /** {@inheritDoc} */
    @Override
    public void setId(String id) {
        getElement().setId(id);
    }

    /** {@inheritDoc} */
    @Override
    public String getId() {
        return getElement().getId();
    }

    private void onActivityDragStop(ActivityInstanceAdapter a_instance) {
        assert (m_dragInfo != null);

        Schedule.Activity activity = a_instance.getActivity();
        // Horizontal drags, or any drag with more than one item selected, end with final time
        // range events. Otherwise a final row change is sent only if rows may change and the row
        // differs from the start row.
        if ((m_dragInfo.getDragDirection() == DragInfo.DragDirection.Horizontal) || (m_selectedItems.size() > 1)) {
            if (m_selectedItems.size() == 1) {
                a_instance.fireTimeRangeChangeEvent(
                    activity.getStart(),
                    activity.getEnd(),
                    true,
                    Multiplicity.single);
            } else {
                // Multi select
                for (Selectable s : m_selectedItems) {
                    if (s instanceof ActivityInstanceAdapter) {
                        ActivityInstanceAdapter aia = (ActivityInstanceAdapter) s;
                        aia.fireTimeRangeChangeEvent(
                            aia.getActivity().getStart(),
                            aia.getActivity().getEnd(),
                            true,
                            getMultiplicity(s));
                    }
                }
            }
        } else if (m_canChangeRows && m_dragInfo.getStartRow() != m_dragInfo.getCurrentRow()) {
            a_instance.fireRowChangeEvent(m_dragInfo.getStartRow(), m_dragInfo.getCurrentRow(), true);
        }
    }

    /**
     * Order matters: not selected, then the only one, then first or last in selection order,
     * otherwise in the middle.
     */
    private Multiplicity getMultiplicity(Selectable s) {
        if (!m_selectedItems.contains(s)) {
            return Multiplicity.deselected;
        } else if (m_selectedItems.size() == 1) {
            return Multiplicity.single;
        } else if (m_selectedItems.get(0).equals(s)) {
            return Multiplicity.multi_first;
        } else if (m_selectedItems.get(m_selectedItems.size() - 1).equals(s)) {
            return Multiplicity.multi_last;
        } else {
            return Multiplicity.multi_middle;
        }
    }

    public Iterator<Schedule.Activity> getSelectedActivities() {
        ArrayList<Schedule.Activity> selectedActivities = new ArrayList<>();
        for (Selectable s : m_selectedItems) {
            if (s instanceof ActivityInstanceAdapter) {
                selectedActivities.add(((ActivityInstanceAdapter) s).getActivity());
            }
        }
        return selectedActivities.iterator();
    }

    public boolean isSelected(String a_activity, String a_resource) {
        for (Selectable s : m_selectedItems) {
            if (s instanceof ActivityInstanceAdapter) {
                ActivityInstanceAdapter aia = (ActivityInstanceAdapter) s;
                // A null resource matches the activity on any resource. Otherwise the resource
                // must equal the adapter's user data.
                if (aia.getActivity().getId().equals(a_activity)) {
                    if (a_resource == null) {
                        return true;
                    }
                    if (a_resource.equals(aia.getUserData())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void setSelected(String a_activity, String a_resource, boolean selected) {
        for (ActivityInstanceAdapter instance : m_instances) {
            if (instance.getActivity().getId().equals(a_activity)) {
                if ((a_resource == null) || a_resource.equals(instance.getUserData())) {
                    if (!selected) {
                        if (m_selectedItems.contains(instance)) {
                            onSelectableSelected(instance, m_selectedItems.size() > 2, true);
                        }
                    } else {
                        if (!m_selectedItems.contains(instance)) {
                            // Adds to the selection when something is already selected, instead of
                            // replacing it.
                            onSelectableSelected(instance, m_selectedItems.size() > 0, false);
                        }
                    }
                }
            }
        }
    }

    private void onActivityDragMove(ActivityInstanceAdapter a_instance, int a_x, int a_y) {
        if (m_dragInfo.getDragDirection() == DragInfo.DragDirection.Unknown) {
            // See if we can find the drag direction
            m_dragInfo.determineDragDirection(a_x, a_y);
        }

        // Calculate the new start/end times
        Schedule.Activity activity = a_instance.getActivity();
        // This is the X position relative to this panel
        int relX = a_x - getAbsoluteLeft();
        if ((m_dragInfo.getDragDirection() == DragInfo.DragDirection.Horizontal) || (m_selectedItems.size() > 1)) {
            // With more than one item selected every drag moves the whole selection; the start and
            // end edges can only be dragged on a single selected bar.
            long start, end;
            if ((m_dragInfo.getDragPoint() == DragInfo.DragPoint.Start) && (m_selectedItems.size() == 1)) {
                // The grabbed edge sits just left of the bar, so the pointer is moved 4 px right
                // before it is turned into a time. The start is then cut to whole seconds, e.g.
                // 12:00:07.850 becomes 12:00:07.000, and it can never pass the current end, which
                // keeps the duration at zero or more.
                relX += 4; // Base the start calculation slightly inside the grabbed edge
                // This is going to be the best approximation dragging the date to the given position
                end = activity.getEnd().getTime();
                start = m_view.getRuler().getTime(relX).getTime();
                // Seconds granularity.
                start = start / 1000 * 1000;
                start = Math.min(start, end);
            } else if ((m_dragInfo.getDragPoint() == DragInfo.DragPoint.End) && (m_selectedItems.size() == 1)) {
                // Mirror of the start edge: 4 px to the left, cut to whole seconds, and never
                // before the current start.
                relX -= 4; // Base the end calculation slightly inside the grabbed edge
                start = activity.getStart().getTime();
                end = m_view.getRuler().getTime(relX).getTime();
                end = end / 1000 * 1000;
                end = Math.max(end, start);
            } else {
                // Subtracting the grab offset keeps the same point of the bar under the pointer.
                // If the bar was grabbed 30 px in and the pointer is at 530 px, the new start is
                // the time at 500 px. The end is then shifted so the duration stays the same.
                relX -= m_dragInfo.getRelativeX();
                // This is going to be the best approximation dragging the date to the given position
                start = m_view.getRuler().getTime(relX).getTime();
                // Seconds granularity.
                start = start / 1000 * 1000;
                end = (activity.getEnd().getTime() - activity.getStart().getTime()) + start;
            }
            if (m_selectedItems.size() == 1) {
                if (a_instance.getActivity().isEnabled()) {
                    a_instance.fireTimeRangeChangeEvent(new Date(start), new Date(end), false, Multiplicity.single);
                }
            } else {
                // The shift comes from the dragged bar's current start, not the start when the
                // drag began. Each move event therefore applies only the change since the last
                // event, and that change is added to every enabled selected activity.
                long move = a_instance.getActivity().getStart().getTime() - start;
                for (Selectable s : m_selectedItems) {
                    if (s instanceof ActivityInstanceAdapter) {
                        ActivityInstanceAdapter aia = (ActivityInstanceAdapter) s;
                        if (aia.getActivity().isEnabled()) {
                            aia.fireTimeRangeChangeEvent(
                                new Date(aia.getActivity().getStart().getTime() - move),
                                new Date(aia.getActivity().getEnd().getTime() - move),
                                false,
                                getMultiplicity(s));
                        }
                    }
                }
            }
        } else if (m_canChangeRows) {
            // Moving to another row can also shift the activity in time, using the same
            // grab-offset rule as a horizontal move. This time event is fired before the row
            // change.
            if (m_view.getChangeTimeWhenDraggingActivityToOtherResource()) {
                // Fire the time range change first
                relX = a_x - getAbsoluteLeft();
                // Calculate the new start time. Take the relative position into account. This is the time at the old X position
                relX -= m_dragInfo.getRelativeX();
                // This is going to be the best approximation dragging the date to the given position
                long start = m_view.getRuler().getTime(relX).getTime();
                // Seconds granularity.
                start = (start / 1000) * 1000;
                // Calculate the new end
                long end = (activity.getEnd().getTime() - activity.getStart().getTime()) + start;
                // Fire the update event for the activity
                a_instance.fireTimeRangeChangeEvent(new Date(start), new Date(end), false, Multiplicity.single);
            }
            // Find the row they have moved from/to
            for (int i = 0; i < m_bars.getWidgetCount(); ++i) {
                Widget row = m_bars.getWidget(i);
                // Both row edges count as inside, so a pointer exactly on a shared edge goes to
                // the upper row, which is found first. If the pointer is over no row, the current
                // row stays as it is.
                if ((a_y >= row.getAbsoluteTop()) && (a_y <= (row.getAbsoluteTop() + row.getOffsetHeight()))) {
                    // Got the row this drag is on
                    int oldRow = m_dragInfo.getCurrentRow();
                    if (oldRow != i) {
                        // New row, update
                        m_dragInfo.setCurrentRow(i);
                        a_instance.fireRowChangeEvent(oldRow, m_dragInfo.getCurrentRow(), false);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Sets the ruler time range.
     *
     * @param a_start start time
     * @param a_end end time
     */
    public void setTimeRange(Date a_start, Date a_end) {
        m_start = a_start;
        m_end = a_end;
        onTimeRangeChanged();
    }

    /**
     * Creates an activity bar for the given activity.
     *
     * @param a_activity activity
     * @return an activity instance handle for the given item
     */
    public ActivityInstance createActivityInstance(Schedule.Activity a_activity, String tooltip) {
        // Activities without both a start and an end get no bar, and null is returned.
        if ((a_activity.getStart() != null) && (a_activity.getEnd() != null)) {
            int activityBarHeight = m_view.getChart().getProperties().activityBarHeight();
            String id = getId() + "-activity-" + a_activity.getId();

            // Create the bar
            ActivityBar bar;
            // Activities with child activities get a group bar; all others get a detail bar.
            if ((a_activity.getActivities() != null) && !a_activity.getActivities().isEmpty()) {
                bar = new ActivityGroupBar(id, a_activity, activityBarHeight, m_legend);
            } else {
                bar = new ActivityDetailBar(id, a_activity, activityBarHeight, m_legend);
            }
            // Create the instance
            ActivityInstanceAdapter instance = new ActivityInstanceAdapter(bar);
            if (tooltip != null && !tooltip.isEmpty()) {
                instance.setTooltip(tooltip);
            }

            // Add it to the list
            m_instances.add(instance);

            // Done
            return instance;
        }
        return null;
    }

    public ConstraintInstance createConstraint(Schedule.Constraint.Type a_type, ActivityInstance a_from, ActivityInstance a_to) {
        assert (a_from != null);
        assert (a_to != null);
        // Both ends must be instances created by this chart, because their bars are linked
        // directly.
        assert (a_from instanceof ActivityInstanceAdapter);
        assert (a_to instanceof ActivityInstanceAdapter);

        Constraint c = new Constraint(((ActivityInstanceAdapter) a_from).getBar(), ((ActivityInstanceAdapter) a_to).getBar(), a_type);
        m_constraintPanel.add(c);
        return new ConstraintInstanceAdapter(c, a_from, a_to);
    }

    /**
     * Sets the visibility of all completions.
     *
     * @param visible true if the completions are visible
     */
    public void setCompletionsVisible(boolean visible) {
        // Make all completions visible
        for (ActivityInstanceAdapter instance : m_instances) {
            instance.setCompletionsVisible(visible);
        }
    }

    private void onSelectableSelected(Selectable a_selectable, boolean a_multi, boolean a_remove) {
        // Selecting an item that is already selected does nothing, and the view is not told again.
        if (m_selectedItems.contains(a_selectable) && !a_remove) {
            // already selected
            return;
        }
        if (a_remove) {
            m_selectedItems.remove(a_selectable);
            a_selectable.setSelected(false, a_multi);
        } else {
            // A single select first deselects and forgets every earlier item. Passing null
            // therefore clears the whole selection, and the view then gets a deselect.
            if (!a_multi) {
                for (Selectable s : m_selectedItems) {
                    s.setSelected(false, false);
                }
                m_selectedItems.clear();
            }
            if ((a_selectable != null) && !a_remove) {
                m_selectedItems.add(a_selectable);
                a_selectable.setSelected(true, m_selectedItems.size() > 1);
                // The first item was drawn in single style; once a second one joins it is drawn
                // again in multi style.
                if (m_selectedItems.size() == 2) {
                    // Select the first one, for show
                    m_selectedItems.get(0).setSelected(true, true);
                }
            }
        }

        if (a_selectable instanceof ActivityInstance) {
            // Inform the view
            Schedule.Activity act = ((ActivityInstance) a_selectable).getActivity();
            m_view.selectionChanged(act, getMultiplicity(a_selectable));
        } else {
            // Deselect
            m_view.selectionChanged(null, Multiplicity.deselected);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onKeyDown(KeyDownEvent event) {
        switch (event.getNativeKeyCode()) {
        case KeyCodes.KEY_DELETE:
            if (m_selectedItems.size() > 0) {
                // Delete acts only on the item selected last, then clears the whole selection.
                Selectable lastSelected = m_selectedItems.get(m_selectedItems.size() - 1);
                if (lastSelected instanceof ActivityInstanceAdapter) {
                    ((ActivityInstanceAdapter) lastSelected).fireDeleteEvent();
                } else if (lastSelected instanceof ConstraintInstanceAdapter) {
                    ((ConstraintInstanceAdapter) lastSelected).delete();
                }
                onSelectableSelected(null, false, false);
            }
            break;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(ClickEvent event) {
        // Reached when clicking empty chart space, because item clicks stop propagation. It clears
        // the selection.
        if (m_selectedItems.size() > 0) {
            onSelectableSelected(null, false, false);
        }
    }

    /**
     * Sets row count.
     *
     * @param count Number of activity bar rows
     */
    public void setRowCount(int count) {
        // All rows are rebuilt empty, and bars placed earlier are dropped with them.
        m_bars.clear();
        for (int i = 0; i < count; ++i) {
            m_bars.add(new BarRow());
        }
    }

    /**
     * Removes a row, updating row top's after and including the removed row.
     *
     * @param i row
     */
    public void removeRow(int i) {
        // After removal, index i holds the next row, so layout restarts there.
        m_bars.remove(i);
        layoutRowsFrom(i);
    }

    /**
     * Sets row visibilities.
     *
     * @param visibilities Visibility per row index
     */
    public void setRowVisibilities(TreeMap<Integer, Boolean> visibilities) {
        // Set the visibilities
        for (Map.Entry<Integer, Boolean> entry : visibilities.entrySet()) {
            getBarRow(entry.getKey()).setVisible(entry.getValue());
        }
        // The map is sorted, so the first key is the lowest changed row. An empty map makes
        // firstKey throw NoSuchElementException.
        layoutRowsFrom(visibilities.firstKey());
    }

    /**
     * Recalculates all row positions based on their visibility.
     *
     * @param rowIndex Index of first possibly visible row.
     */
    private void layoutRowsFrom(int rowIndex) {
        // Rows hidden before rowIndex keep their old top. The first visible row above rowIndex
        // gives the starting point, or 0 if there is none.
        int top = 0; // This operates on the HTML top so starts at 0
        // get the top by starting with the visible row above rowIndex, if any
        for (int j = rowIndex - 1; j >= 0; --j) {
            BarRow row = getBarRow(j);
            if (row.isVisible()) {
                top = row.getTop() + (row.getHeight() * m_view.getChart().getProperties().subBarRowHeight());
                break;
            }
        }
        // Recalculate tops for all visible rows from top rowIndex on
        for (int i = rowIndex; i < m_bars.getWidgetCount(); ++i) {
            BarRow row = getBarRow(i);
            // Set the position of all visible rows
            if (row.isVisible()) {
                // Hidden rows get no new top and take up no space. E.g. visible rows of 2 and 1
                // sub rows at 20 px start at 0 and 40, and the total height is 60.
                row.setTop(top);
                top += (row.getHeight() * m_view.getChart().getProperties().subBarRowHeight());
            }
            row.onPositionChanged();
        }
        m_totalHeight = top;
        updateTimeColors();
    }

    /**
     * Sets the width and positions
     */
    private void onTimeRangeChanged() {
        for (int i = 0; i < m_bars.getWidgetCount(); ++i) {
            getBarRow(i).onTimeRangeChanged();
        }
        updateTimeColors();
    }

    /**
     * Adds an activity bar to the given row and sub row.
     *
     * @param bar ActivityBar
     * @param row Activity bar row.
     */
    private void addActivityBar(ActivityBar bar, int row, int subrow) {
        // Rows out of range are ignored; the bar stays detached.
        if (row < m_bars.getWidgetCount()) {
            getBarRow(row).add(bar, subrow);
        }
    }

    /**
     * Updates the horizontal layout of a previously added activity bar.
     *
     * @param bar ActivityBar
     * @param row Activity bar row.
     */
    private void updateActivityBar(ActivityBar bar, int row, int subrow) {
        if (row < m_bars.getWidgetCount()) {
            getBarRow(row).layoutHorizontal(bar, subrow);
        }
    }

    /**
     * Sets the height of the bar row.
     *
     * @param row Row index
     * @param height Height in lines (rows). Cannot be set to zero.
     * @return true if the height changed, false otherwise
     */
    public boolean setRowHeight(int row, int height) {
        if (getBarRow(row).setHeight(height)) {
            layoutRowsFrom(row);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the item associated with a row.
     *
     * @param row Row index
     * @param a_item Schedule item (e.g. resource or activity).
     */
    public void setItem(int row, Schedule.Item a_item) {
        BarRow r = getBarRow(row);
        r.setItem(a_item);
    }

    private BarRow getBarRow(int row) {
        Widget w = m_bars.getWidget(row);
        assert (w instanceof BarRow);
        return (BarRow) w;
    }

    /*
     * Gets the ruler position of the specified time.
     */
    private double getPosition(Date d) {
        return m_view.getRuler().getPosition(d);
    }

    protected void updateTimeColors() {
        if (m_timeColorsCanvas == null) {
            return;
        }

        // Only do this once per 100ms or so
        if (m_updatingTimeColorsTimer == null) {
            m_updatingTimeColorsTimer = new Timer() {
                @Override
                public void run() {
                    updateTimeColorsImpl();
                    m_updatingTimeColorsTimer = null;
                }
            };
            m_updatingTimeColorsTimer.schedule(100);
        }
    }

    protected void updateTimeColorsImpl() {
        int canvasWidth = getOffsetWidth();
        int canvasHeight = m_totalHeight;

        m_timeColorsCanvas.setWidth(canvasWidth + "px");
        m_timeColorsCanvas.setHeight(canvasHeight + "px");
        // The drawing area matches the CSS size, so one canvas unit is one pixel and the height
        // covers every visible row.
        m_timeColorsCanvas.setCoordinateSpaceWidth(canvasWidth);
        m_timeColorsCanvas.setCoordinateSpaceHeight(canvasHeight);

        Context2d c = m_timeColorsCanvas.getContext2d();

        c.clearRect(0, 0, canvasWidth, canvasHeight);
        for (int i = 0; i < m_bars.getWidgetCount(); ++i) {
            BarRow r = getBarRow(i);
            String itemId = r.getItemId();

            // Rows with no item ask with an empty id.
            TimeColors.Duration[] timeColors = m_view.getTimeColors(itemId, m_start, m_end);

            if (timeColors != null) {
                for (int j = 0; j < timeColors.length; ++j) {
                    TimeColors.Duration color = timeColors[j];

                    c.setFillStyle("#" + color.color);
                    // Here the ruler position is scaled by the canvas width, e.g. 0.25 on an 800
                    // px canvas gives x = 200.
                    int start = (int) (getPosition(color.start) * canvasWidth);
                    int end = (int) (getPosition(color.end) * canvasWidth);

                    c.fillRect(start, r.getElement().getOffsetTop(), end - start, r.getOffsetHeight());
                }
            }
        }
    }

    public String getItemId(int y) {
        for (int i = 0; i < m_bars.getWidgetCount(); ++i) {
            BarRow r = getBarRow(i);
            String itemId = r.getItemId();
            int top = r.getElement().getOffsetTop();
            int height = r.getOffsetHeight();

            // y is measured like the rows' offsetTop. Both edges count, so the upper row wins on a
            // shared edge, and null is returned when no row matches.
            if (y >= top && y <= top + height) {
                return itemId;
            }
        }

        return null;
    }

    public Canvas getTimeColorsCanvas() {
        return m_timeColorsCanvas;
    }
}
