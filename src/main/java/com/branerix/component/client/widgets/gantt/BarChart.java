/*
 * Renders the bars of a Gantt chart: one row per schedule item, split into sub-row lanes that hold
 * activity bars, plus a constraint layer, a canvas for time colours and separator lines, and two
 * layers used while dragging. Activity bars are wrapped in adapters that turn mouse input into
 * selection, drag and activation, all sharing one DragInfo and one ordered selection list. A drag
 * either fires time-range and row-change events on the bar itself, or, when the view has an
 * activity drag handler, moves a copied activity and a proxy widget and reports each step to the
 * view. Layout changes go through layoutRowsFrom and update, which debounces the canvas repaint
 * and horizontal relayout into one timer run.
 */
package com.branerix.component.client.widgets.gantt;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style.Cursor;
import com.google.gwt.dom.client.Style.Position;
import com.google.gwt.dom.client.Style.Unit;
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
import com.google.gwt.event.dom.client.MouseEvent;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.utils.CalendarUtils;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.utils.DateUtils;
import com.branerix.component.client.widgets.HasFlexibleHeight;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.Tooltip;
import com.branerix.component.client.widgets.events.ActivationEvent;
import com.branerix.component.client.widgets.events.DeleteEvent;
import com.branerix.component.client.widgets.events.RowChangeEvent;
import com.branerix.component.client.widgets.events.TimeRangeChangeEvent;
import com.branerix.component.client.widgets.gantt.ActivityDragEvent.EventType;
import com.branerix.component.client.widgets.gantt.BarChart.DragInfo.DragDirection;
import com.branerix.component.client.widgets.gantt.BarChart.DragInfo.DragPoint;
import com.branerix.component.client.widgets.gantt.GanttChart.DragState;
import com.branerix.component.client.widgets.gantt.GanttChart.DrawBorder;
import com.branerix.component.shared.Schedule;
import com.branerix.component.shared.Schedule.Activity;
import com.branerix.component.shared.Schedule.Constraint.Type;
import com.branerix.component.shared.Schedule.Item;
import com.branerix.component.shared.Schedule.Legend;
import com.branerix.component.shared.Schedule.Resource;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Key handling comes from a zero-size focus panel; clicks on empty chart area reach onClick
 * through a DOM handler on the outer panel, while bar and constraint clicks stop propagation so
 * they do not clear the selection.
 */
public class BarChart extends Composite implements HasId, HasFlexibleHeight,
		KeyDownHandler, ClickHandler, RequiresResize {

	/**
	 * Zero-size, absolutely positioned target for keyboard focus; setFocus moves focus here so
	 * Escape and Delete reach onKeyDown, and viewScrolled moves it with the scroll position.
	 */
	private final FocusPanel m_focus;

	private final SimplePanel m_panel;
	private final FlowPanel m_bars;
	private final FlowPanel m_constraintPanel;
	/**
	 * Checked only by middle drags in onActivityDragMove; when false a bar can never be moved to
	 * another row.
	 */
	private final boolean m_canChangeRows;

	/**
	 * Passed unchanged to every ActivityBar built in createActivityInstance.
	 */
	private final Map<String, Legend> m_legend;

	/**
	 * One adapter per bar from createActivityInstance; its constructor registers it for every
	 * mouse event of the bar, so all drag and selection input for a bar is handled here.
	 */
	private final class ActivityInstanceAdapter implements ActivityInstance,
			Selectable, DoubleClickHandler, ClickHandler, MouseDownHandler,
			MouseMoveHandler, MouseUpHandler, ContextMenuHandler,
			MouseOutHandler {
		private final ActivityBar m_bar;
		/**
		 * Copy of the bar's activity made at drag start in drag-handler mode; time changes during
		 * the drag go to this copy, not to the bar's own activity.
		 */
		private Activity m_draggedActivity = null;
		/**
		 * Row on which the drag proxy is currently shown; starts at the bar's row in fireDragStart
		 * and follows non-final row changes.
		 */
		private int m_draggedRow = -1;
		private Object m_userdata;
		/**
		 * Both stay -1 until setPosition places the bar; update passes them on unchecked.
		 */
		private int m_row = -1, m_subrow = -1;
		/**
		 * Recorded by setPosition and read only by getOverlappingActivities.
		 */
		private boolean m_overlapping = false;

		public ActivityInstanceAdapter(ActivityBar bar) {
			m_bar = bar;
			m_bar.addDoubleClickHandler(this);
			m_bar.addClickHandler(this);
			m_bar.addMouseDownHandler(this);
			m_bar.addMouseMoveHandler(this);
			// Moves over the bar's info image arrive here too; onMouseMove tells them apart by an
			// Image event source.
			m_bar.addInfoMouseMoveHandler(this);
			m_bar.addMouseUpHandler(this);
			m_bar.addContextHandler(this);
			m_bar.addMouseOutHandler(this);
		}

		public ActivityBar getBar() {
			return m_bar;
		}

		public void setCompletionsVisible(boolean visible) {
			m_bar.setCompletionsVisible(visible);
		}

		/**
		 * Lays the proxy widget over the dragged copy's time span. Horizontal pixels are ruler
		 * fractions times chart width, e.g. 0.25 and 0.5 on an 800px chart give left 200 and width
		 * 200. The box is raised by 2px and made 4px taller than the bar so its 2px border
		 * surrounds the bar instead of covering it.
		 */
		private void placeDraggedActivity() {
			BarRow r = getBarRow(m_draggedRow);
			// On another row the proxy sits 2px below that row's top; on the original row it keeps
			// the bar's own top.
			int y = r.getElement().getOffsetTop() + 2;
			if (m_draggedRow == getRow())
				y = m_bar.getTop();

			int x1 = (int) (getPosition(m_draggedActivity.getStart()) * getOffsetWidth());
			int x2 = (int) (getPosition(m_draggedActivity.getEnd()) * getOffsetWidth());
			m_draggedActivityWidget.getElement().getStyle()
					.setLeft(x1, Unit.PX);
			m_draggedActivityWidget.getElement().getStyle()
					.setWidth(x2 - x1, Unit.PX);
			m_draggedActivityWidget.getElement().getStyle()
					.setTop(y - 2, Unit.PX);
			m_draggedActivityWidget.getElement().getStyle()
					.setHeight(m_bar.getElement().getOffsetHeight() + 4, Unit.PX);
			// For moves, each side shows a 2px border only when the ruler's skip call returns that
			// edge's date unchanged, and a zero-width border otherwise.
			if (m_dragInfo.getDragPoint() == DragPoint.Middle) {
				if (m_view
						.getRuler()
						.skipToNext(m_draggedActivity.getStart())
						.equals(m_draggedActivity.getStart()))
					m_draggedActivityWidget.getElement().getStyle()
							.setProperty("borderLeft", "2px solid " + m_bar.getColor());
				else
					m_draggedActivityWidget.getElement().getStyle()
							.setProperty("borderLeft", "0px solid " + m_bar.getColor());
				
				if (m_view
						.getRuler()
						.skipToPrevious(m_draggedActivity.getEnd())
						.equals(m_draggedActivity.getEnd()))
					m_draggedActivityWidget.getElement().getStyle()
							.setProperty("borderRight", "2px solid " + m_bar.getColor());
				else
					m_draggedActivityWidget.getElement().getStyle()
							.setProperty("borderRight", "0px solid " + m_bar.getColor());
				
				
			}
		}

		public void fireDeleteEvent() {
			m_bar.fireEvent(new DeleteEvent<ActivityInstance>(this));
		}

		/**
		 * Null when no button is pressed, which is what the hover and mouse-out notifications pass
		 * on to the view.
		 */
		private DragPoint getDragPoint() {
			DragPoint dragPoint = null;
			if (m_dragInfo != null)
				dragPoint = m_dragInfo.getDragPoint();
			return dragPoint;
		}

		/**
		 * In drag-handler mode final row changes are ignored here, because fireDragEnd reports the
		 * end of the drag; non-final ones only move the proxy and notify the view. Without a
		 * handler the row change goes out as a RowChangeEvent on the bar.
		 */
		public void fireRowChangeEvent(MouseEvent<?> mouseEvent, int a_oldRow,
				int a_newRow, boolean a_final) {
			if (m_view.hasActivityDragHandler()) {
				if (!a_final) {
					m_draggedRow = a_newRow;
					placeDraggedActivity();
					m_view.onActivityDrag(mouseEvent, EventType.dragging,
							m_draggedActivity, getRow(), m_draggedRow, m_bar,
							getMouseDate(mouseEvent), getDragPoint());
				}
			} else
				m_bar.fireEvent(new RowChangeEvent<ActivityInstance>(this,
						a_oldRow, a_newRow, a_final));
		}

		/**
		 * In drag-handler mode only non-final changes are applied, to the dragged copy, by merging
		 * an Activity built with the new start and end and the original id and enabled flag; the
		 * proxy is then repositioned and the view told. Otherwise a TimeRangeChangeEvent carrying
		 * the selection multiplicity is fired on the bar.
		 */
		public void fireTimeRangeChangeEvent(MouseEvent<?> mouseEvent,
				Date a_start, Date a_end, boolean a_final,
				Multiplicity a_multiplicitly) {
			if (m_view.hasActivityDragHandler()) {
				if (!a_final) {
					Activity activity = m_draggedActivity;
					Activity update = new Activity(activity.getId(), null,
							a_start, a_end, false, null, null, null, null,
							null, activity.isEnabled());
					activity.updateWith(update);
					placeDraggedActivity();
					m_view.onActivityDrag(mouseEvent, EventType.dragging,
							m_draggedActivity, getRow(), m_draggedRow, m_bar,
							getMouseDate(mouseEvent), getDragPoint());
				}
			} else
				m_bar.fireEvent(new TimeRangeChangeEvent<ActivityInstance>(
						this, a_start, a_end, a_final, a_multiplicitly));
		}

		/**
		 * Runs once per drag, on the first move past the drag threshold, and only in drag-handler
		 * mode. It copies the activity, lifts the drag panel and proxy from z-index -2 to 50 and
		 * 51 above the bars, picks a move or resize cursor from the drag point and dims the
		 * original bar to half opacity.
		 */
		public void fireDragStart(MouseEvent<?> mouseEvent) {
			if (m_view.hasActivityDragHandler()) {
				m_draggedActivity = new Activity();
				m_draggedActivity.updateWith(m_bar.getActivity());
				m_draggedRow = getRow();
				m_dragPanel.getElement().getStyle().setZIndex(50);
				m_draggedActivityWidget.getElement().getStyle().setZIndex(51);
				if (m_dragInfo.getDragPoint() == DragPoint.Middle) {
					m_dragPanel.getElement().getStyle().setCursor(Cursor.MOVE);
					m_draggedActivityWidget.getElement().getStyle()
							.setCursor(Cursor.MOVE);
				} else {
					m_dragPanel.getElement().getStyle()
							.setCursor(Cursor.E_RESIZE);
					m_draggedActivityWidget.getElement().getStyle()
							.setCursor(Cursor.E_RESIZE);
				}
				m_draggedActivityWidget.getElement().getStyle()
						.setProperty("border", "2px solid " + m_bar.getColor());
				m_draggedActivityWidget.setVisible(true);

				m_dragInfo.m_activity.m_bar.getElement().getStyle().setOpacity(0.5);
				// Counts the bars taking part: every selected activity, plus this one when the
				// press was on an unselected bar.
				int n=0;
				for (Selectable s : m_selectedItems) {
					if (s instanceof ActivityInstanceAdapter)
						n++;
				}
				if (!m_bar.isSelected())
					n++;
				
				// Decides whether the proxy border stays visible. Never hides it; the three
				// one-bar policies hide it when more than one bar moves; for a single bar, edge
				// drags hide it under move and move_one, and moves hide it under resize and
				// resize_one. For example move_one shows it for one bar moved by its middle and
				// hides it once three bars are selected.
				if (m_view.showActivityBorderDuringDrag()==DrawBorder.never){
					m_draggedActivityWidget.setVisible(false);
				}
				else if (n>1 && m_view.showActivityBorderDuringDrag()==DrawBorder.move_one){
					m_draggedActivityWidget.setVisible(false);
				}
				else if (n>1 && m_view.showActivityBorderDuringDrag()==DrawBorder.resize_and_move_one){
					m_draggedActivityWidget.setVisible(false);
				}
				else if (n>1 && m_view.showActivityBorderDuringDrag()==DrawBorder.resize_one){
					m_draggedActivityWidget.setVisible(false);
				}
				else if (m_dragInfo.getDragPoint()!=DragPoint.Middle){
					if (m_view.showActivityBorderDuringDrag()==DrawBorder.move ||
						m_view.showActivityBorderDuringDrag()==DrawBorder.move_one)
						m_draggedActivityWidget.setVisible(false);
				}
				else if (m_dragInfo.getDragPoint()==DragPoint.Middle){
					if (m_view.showActivityBorderDuringDrag()==DrawBorder.resize ||
						m_view.showActivityBorderDuringDrag()==DrawBorder.resize_one)
						m_draggedActivityWidget.setVisible(false);
				}
				
				placeDraggedActivity();
				m_view.onActivityDrag(mouseEvent, EventType.drag_start,
						m_draggedActivity, getRow(), m_draggedRow, m_bar,
						getMouseDate(mouseEvent), getDragPoint());
			}

		}

		/**
		 * Puts both drag layers back to z-index -2, hides the proxy, restores the bar's opacity
		 * and reports drag_end or drag_end_rollback to the view with the dragged copy. Only when
		 * the view asks for it are the accumulated changes then applied to the real activities
		 * through events.
		 */
		public void fireDragEnd(MouseEvent<?> mouseEvent, boolean rollback) {
			if (m_view.hasActivityDragHandler()) {
				m_dragPanel.getElement().getStyle().setZIndex(-2);
				m_draggedActivityWidget.getElement().getStyle().setZIndex(-2);
				m_draggedActivityWidget.setVisible(false);
				
				m_dragInfo.m_activity.m_bar.getElement().getStyle().clearOpacity();
				
				m_view.onActivityDrag(mouseEvent,
						rollback?EventType.drag_end_rollback:EventType.drag_end, m_draggedActivity,
						getRow(), m_draggedRow, m_bar, getMouseDate(mouseEvent),
						getDragPoint());
				
				if (m_view.moveActivitiesAtEndOfDragAndFireChangeEvents()){
					// dif is original minus dragged time, taken from the start unless the end was
					// dragged. Moving a start from 10:00 to 11:00 gives minus one hour, and
					// fireEvent subtracts dif, shifting each activity one hour later.
					long dif=0;
					if (m_dragInfo.getDragPoint()!=DragPoint.End)
						dif=m_dragInfo.getStartTime()-m_draggedActivity.getStart().getTime();
					else
						dif=m_dragInfo.getEndTime()-m_draggedActivity.getEnd().getTime();
					if (dif!=0){
						 fireEvents(m_dragInfo.getDragPoint(),dif);

						 // The pressed bar is not in the selection loop when it is unselected, so
						 // it gets its own event.
						 if (!m_bar.isSelected())
						 	fireEvent(this,m_dragInfo.getDragPoint(),dif);
					}
					if (m_dragInfo.getStartRow()!=m_dragInfo.getCurrentRow()){						
						fireEvents(m_dragInfo.getCurrentRow());

						if (!m_bar.isSelected())
							fireEvent(this,m_dragInfo.getCurrentRow());
					}
				}
			}
		}

		/**
		 * Applies the same time shift to every selected activity, so a multi-selection moves
		 * together.
		 */
		private void fireEvents(DragPoint dp,long dif) {
			for (Selectable s : m_selectedItems) {
				if (s instanceof ActivityInstanceAdapter)  {
					ActivityInstanceAdapter aia = (ActivityInstanceAdapter) s;
					fireEvent(aia,dp,dif);
				}
			}
		}

		/**
		 * Sends every selected activity to the same target row, not by a relative offset.
		 */
		private void fireEvents(int newRow) {
			for (Selectable s : m_selectedItems) {
				if (s instanceof ActivityInstanceAdapter)  {
					ActivityInstanceAdapter aia = (ActivityInstanceAdapter) s;
					fireEvent(aia,newRow);
				}
			}
			
		}

		/**
		 * Fires a non-final and then a final TimeRangeChangeEvent, shifting only the start for
		 * Start, only the end for End and both for Middle, using the activity's current times
		 * minus dif.
		 */
		private void fireEvent(ActivityInstanceAdapter aia, DragPoint dp, long dif) {
			if (dp==DragPoint.Start)
				aia.m_bar.fireEvent(new TimeRangeChangeEvent<ActivityInstance>(aia, new Date(aia.m_bar.getActivity().getStart().getTime() -  dif),aia.m_bar.getActivity().getEnd(),false,getMultiplicity(aia)));			
			else if (dp==DragPoint.Middle)
				aia.m_bar.fireEvent(new TimeRangeChangeEvent<ActivityInstance>(aia, new Date(aia.m_bar.getActivity().getStart().getTime() -  dif),new Date(aia.m_bar.getActivity().getEnd().getTime() -  dif),false,getMultiplicity(aia)));			
			else if (dp==DragPoint.End)
				aia.m_bar.fireEvent(new TimeRangeChangeEvent<ActivityInstance>(aia, aia.m_bar.getActivity().getStart(),new Date(aia.m_bar.getActivity().getEnd().getTime() -  dif),false,getMultiplicity(aia)));			

			if (dp==DragPoint.Start)
				aia.m_bar.fireEvent(new TimeRangeChangeEvent<ActivityInstance>(aia, new Date(aia.m_bar.getActivity().getStart().getTime() -  dif),aia.m_bar.getActivity().getEnd(),true,getMultiplicity(aia)));			
			else if (dp==DragPoint.Middle)
				aia.m_bar.fireEvent(new TimeRangeChangeEvent<ActivityInstance>(aia, new Date(aia.m_bar.getActivity().getStart().getTime() -  dif),new Date(aia.m_bar.getActivity().getEnd().getTime() -  dif),true,getMultiplicity(aia)));			
			else if (dp==DragPoint.End)
				aia.m_bar.fireEvent(new TimeRangeChangeEvent<ActivityInstance>(aia, aia.m_bar.getActivity().getStart(),new Date(aia.m_bar.getActivity().getEnd().getTime() -  dif),true,getMultiplicity(aia)));			
		}

		/**
		 * Uses the adapter's present row as the old row and fires nothing when it already equals
		 * the target.
		 */
		private void fireEvent(ActivityInstanceAdapter aia,int newRow) {
			int oldRow=aia.getRow();
			if (oldRow!=newRow){
				aia.m_bar.fireEvent(new RowChangeEvent<ActivityInstance>(aia,oldRow,newRow,false));
				aia.m_bar.fireEvent(new RowChangeEvent<ActivityInstance>(aia,oldRow,newRow,true));
			}
		}

		@Override
		public Activity getActivity() {
			return m_bar.getActivity();
		}

		/**
		 * Only user data that is a Resource counts; any other user data yields null.
		 */
		@Override
		public Resource getResource() {
			if (getUserData() instanceof Resource)
				return (Resource) getUserData();
			return null;
		}

		@Override
		public Object getUserData() {
			return m_userdata;
		}

		@Override
		public void setUserData(Object object) {
			m_userdata = object;
		}

		/**
		 * Always detaches the bar first, so a row or subrow of -1 leaves it detached. A row index
		 * past the existing rows also leaves it detached, since addActivityBar ignores it.
		 */
		@Override
		public void setPosition(int row, int subrow, boolean overlapping) {
			m_bar.removeFromParent();
			m_row = row;
			m_subrow = subrow;
			if (m_row != -1 && m_subrow != -1)
				addActivityBar(m_bar, m_row, m_subrow);
			m_overlapping = overlapping;
		}

		/**
		 * The selection colour and border width are pushed to the bar only when selecting;
		 * deselecting leaves the bar to clear its own look.
		 */
		@Override
		public void setSelected(boolean selected, boolean multi) {
			m_bar.setSelected(selected, multi);
			if (selected)
				m_bar.setSelectionStyle(m_selectionStyleColor, m_selectionStyleBorderWidth);
		}

		@Override
		public boolean isSelectable() {
			return m_bar.getActivity().isSelectable();
		}

		@Override
		public HandlerRegistration addTimeRangeChangeHandler(
				TimeRangeChangeEvent.Handler<ActivityInstance> handler) {
			return m_bar.addHandler(handler, TimeRangeChangeEvent.getType());
		}

		@Override
		public HandlerRegistration addRowChangeHandler(
				RowChangeEvent.Handler<ActivityInstance> handler) {
			return m_bar.addHandler(handler, RowChangeEvent.getType());
		}

		@Override
		public HandlerRegistration addDeleteHandler(
				DeleteEvent.Handler<ActivityInstance> handler) {
			return m_bar.addHandler(handler, DeleteEvent.getType());
		}

		@Override
		public HandlerRegistration addActivationHandler(
				ActivationEvent.Handler<ActivityInstance> handler) {
			return m_bar.addHandler(handler, ActivationEvent.getType());
		}

		@Override
		public void setTooltip(String tooltip) {
			Tooltip.setTooltip(m_bar, tooltip);
		}

		/**
		 * Refreshes the bar and then re-lays it horizontally in its current sub-row, so changed
		 * times move it without a full relayout.
		 */
		@Override
		public void update() {
			m_bar.update();
			updateActivityBar(m_bar, m_row, m_subrow);
		}

		@Override
		public void remove() {
			m_bar.removeFromParent();
		}

		/**
		 * Alt+double-click zooms the chart to the activity with 5% of its duration added on each
		 * side, e.g. a 10-hour activity gets 30 minutes either way and an 11-hour range. A plain
		 * double-click fires an ActivationEvent instead.
		 */
		public void onDoubleClick(DoubleClickEvent event) {
			if (event.isAltKeyDown()) {
				long duration = getActivity().getEnd().getTime()
						- getActivity().getStart().getTime();
				long margin = (long) (duration * 0.05);
				Date start = new Date(
						getActivity().getStart().getTime() - margin);
				Date end = new Date(getActivity().getEnd().getTime() + margin);
				m_view.getChart().setTimeRange(start, end);
			}else
			{
				m_bar.fireEvent(new ActivationEvent<ActivityInstance>(this));
			}
			event.preventDefault();
			event.stopPropagation();
		}

		/**
		 * Stops propagation so the chart's own click handler, which deselects everything, does not
		 * undo the selection just made on mouse-up.
		 */
		public void onClick(ClickEvent event) {
			setFocus();
			event.preventDefault();
			event.stopPropagation();
		}

		/**
		 * Middle and right presses are ignored so they cannot start a drag. A left press only
		 * records a DragInfo; the drag begins later in onMouseMove once the pointer has moved far
		 * enough.
		 */
		public void onMouseDown(MouseDownEvent event) {
			if (event.getNativeButton() == NativeEvent.BUTTON_MIDDLE
					|| event.getNativeButton() == NativeEvent.BUTTON_RIGHT)
				return;
			setFocus();

			m_dragInfo = new DragInfo(this, event.getClientX(),
					event.getClientY(), getRow(),getMouseDate(event).getTime());
			// Capturing the mouse keeps the following move and up events on this bar even when the
			// pointer leaves it.
			DOM.setCapture(m_bar.getElement());
			event.preventDefault();
			event.stopPropagation();
		}

		private boolean isOverlapping() {
			return m_overlapping;
		}

		/**
		 * Linear scan of the rows for the one containing the bar element; -1 when the bar is
		 * detached.
		 */
		private int getRow() {
			for (int i = 0; i < m_bars.getWidgetCount(); i++)
				if (m_bars.getWidget(i).getElement()
						.isOrHasChild(m_bar.getElement()))
					return i;
			return -1;
		}

		/**
		 * Without a drag handler, shows the activity's current date range, appended after a blank
		 * line to the tooltip text saved at drag start. The first call installs and shows the
		 * tooltip; later calls update its text and position.
		 */
		private void showTooltip() {
			String d1 = DateUtils.format(m_bar.getActivity().getStart());
			String d2 = DateUtils.format(m_bar.getActivity().getEnd());
			String tooltip = (m_oldTooltip == null ? "" : m_oldTooltip + "\n\n")
					+ d1 + " - " + d2;
			if (m_dragTooltip == null) {
				Tooltip.setTooltip(m_bar, tooltip);
				m_dragTooltip = Tooltip.showTooltip(m_bar);
			} else {
				m_dragTooltip.setText(tooltip);
				m_dragTooltip.move();
			}
		}

		/**
		 * Needs a current DragInfo, since the drag point decides which permission applies: moves
		 * need movable, a left edge drag needs resizable-left, a right edge drag needs
		 * resizable-right, and disabled bars never drag.
		 */
		private boolean isDraggable() {
			if (!m_bar.isEnabled())
				return false;

			if (!m_bar.isMovable()
					&& m_dragInfo.getDragPoint() == DragPoint.Middle)
				return false;

			if (!m_bar.isResizableLeft()
					&& m_dragInfo.getDragPoint() == DragPoint.Start)
				return false;

			if (!m_bar.isResizableRight()
					&& m_dragInfo.getDragPoint() == DragPoint.End)
				return false;

			return true;
		}

		/**
		 * Hover is set on every move, even for buttons that are then ignored.
		 */
		public void onMouseMove(MouseMoveEvent event) {
			m_bar.setHovered(true);

			if (event.getNativeButton() == NativeEvent.BUTTON_MIDDLE
					|| event.getNativeButton() == NativeEvent.BUTTON_RIGHT)
				return;

			// Only the bar that owns the pending press handles dragging; moves over other bars
			// during a drag fall into the hover branch below.
			if (m_dragInfo != null && m_dragInfo.getActivity() == this
					&& isDraggable()) {
				// True only on the first move that crosses the threshold, so the old tooltip is
				// saved and fireDragStart runs once per drag.
				if (m_dragInfo.checkDragStarted(event.getClientX(),
						event.getClientY())) {
					Tooltip tooltip = Tooltip.getTooltip(m_bar);
					if (tooltip != null)
						m_oldTooltip = tooltip.getText();
					fireDragStart(event);
				}
				if (m_dragInfo.isDragStarted()) {
					Document.get().getBody().getStyle().setCursor(Cursor.MOVE);
					onActivityDragMove(event, this, event.getClientX(),
							event.getClientY());
					if (!m_view.hasActivityDragHandler())
						showTooltip();
				}
			} else if (m_view.hasActivityDragHandler()) {
				// With a drag handler and no press pending, hover is reported to the view; moves
				// over the info image become mouse_over_info and are consumed so the bar itself
				// does not also report them.
				if (event.getSource() instanceof Image) {
					m_view.onActivityDrag(event, EventType.mouse_over_info,
							getActivity(), getRow(), getRow(), m_bar,
							getMouseDate(event), getDragPoint());
					event.stopPropagation();
					event.preventDefault();
				} else
					m_view.onActivityDrag(event, EventType.mouse_over,
							getActivity(), getRow(), getRow(), m_bar,
							getMouseDate(event), getDragPoint());
			}
		}

		public void onMouseUp(MouseUpEvent event) {
			if (m_dragInfo != null && m_dragInfo.getActivity() == this) {
				if (m_dragInfo.isDragStarted()) {
					dragStop(false);
				} else {
					// A press released without dragging is a click: it selects the bar, adding to
					// the selection only when Ctrl or Shift is held and the view allows
					// multi-select.
					BarChart.this
							.onSelectableSelected(
									this,
									(event.isControlKeyDown() || event
											.isShiftKeyDown())
											&& m_view
													.getActivityMultiSelect(),
									false);
				}
				event.preventDefault();
				event.stopPropagation();
			}
			// Capture and drag state are cleared on every mouse-up, including presses that
			// belonged to another bar.
			DOM.releaseCapture(m_bar.getElement());
			m_dragInfo = null;
		}

		/**
		 * Hover is kept while a drag is running so the dragged bar stays highlighted when the
		 * pointer leaves it.
		 */
		public void onMouseOut(MouseOutEvent event) {
			if (m_dragInfo == null || !m_dragInfo.isDragStarted())
				m_bar.setHovered(false);

			// Mouse-out is reported only when no press is pending.
			if (m_dragInfo == null && m_view.hasActivityDragHandler())
				m_view.onActivityDrag(event, EventType.mouse_out,
						getActivity(), getRow(), getRow(), m_bar,
						getMouseDate(event), getDragPoint());

		}

		/**
		 * Shared by mouse-up, with rollback false, and by Escape and Delete, with rollback true.
		 * When no drag had started it only clears hover, capture and drag state.
		 */
		private void dragStop(boolean rollback) {
			if (m_dragInfo.isDragStarted()) {
				onActivityDragStop(this, rollback);
				// Without a drag handler, hides the drag tooltip and puts back the text saved at
				// drag start, or removes the tooltip when there was none.
				if (!m_view.hasActivityDragHandler() && m_dragTooltip != null) {
					Tooltip.hideTooltip();
					if (m_oldTooltip != null)
						m_dragTooltip.setText(m_oldTooltip);
					else
						Tooltip.setTooltip(m_bar, null);
					m_oldTooltip = null;
					m_dragTooltip = null;
				}
			}
			m_bar.setHovered(false);
			DOM.releaseCapture(m_bar.getElement());
			m_dragInfo = null;
		}

		/**
		 * Handled only for bars whose user data is a Resource; otherwise the event keeps bubbling
		 * to the enclosing row's context-menu handler.
		 */
		public void onContextMenu(ContextMenuEvent event) {
			if (getUserData() instanceof Resource) {
				m_view.onContextMenu(event.getNativeEvent().getClientX(), event
						.getNativeEvent().getClientY(), m_bar.getActivity(),
						(Resource) getUserData(), true);
				event.preventDefault();
				event.stopPropagation();
			}
		}

	}

	/**
	 * Wraps a drawn Constraint so it can be selected and deleted like an activity; a click selects
	 * it alone, replacing any current selection.
	 */
	private final class ConstraintInstanceAdapter implements
			ConstraintInstance, Selectable {

		private final Constraint m_constraint;
		private final ActivityInstance m_from, m_to;

		public ConstraintInstanceAdapter(Constraint constraint,
				ActivityInstance from, ActivityInstance to) {
			m_constraint = constraint;
			m_from = from;
			m_to = to;
			constraint.addClickHandler(new ClickHandler() {
				public void onClick(ClickEvent event) {
					setFocus();
					onSelectableSelected(ConstraintInstanceAdapter.this, false,
							false);
					event.preventDefault();
					event.stopPropagation();
				}
			});
		}

		public void delete() {
			m_constraint.fireEvent(new DeleteEvent<ConstraintInstance>(this));
		}

		@Override
		public Type getType() {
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
		public HandlerRegistration addDeleteHandler(
				DeleteEvent.Handler<ConstraintInstance> handler) {
			return m_constraint.addHandler(handler, DeleteEvent.getType());
		}

		@Override
		public void setSelected(boolean selected, boolean multi) {
			m_constraint.setSelected(selected);
		}

		/**
		 * Constraints of type same_activity can never be selected, so onSelectableSelected ignores
		 * them.
		 */
		@Override
		public boolean isSelectable() {
			return m_constraint.getType() != Schedule.Constraint.Type.same_activity;
		}

		/**
		 * Only detaches the widget from the constraint panel.
		 */
		@Override
		public void remove() {
			m_constraintPanel.remove(m_constraint);
		}

	}

	/**
	 * One horizontal lane inside a BarRow; its bars share a vertical offset inside the row.
	 */
	private class SubBarRow extends Composite {
		private final FlowPanel m_panel = new FlowPanel();
		private final BarRow m_parent;
		/**
		 * Offset of this lane from the top of its row in pixels, set by BarRow.setTop as index
		 * times the sub-row height.
		 */
		private int m_top = 0;

		public SubBarRow(BarRow parent) {
			initWidget(m_panel);
			setStylePrimaryName("SubBarRow");
			m_parent = parent;
			addDomHandler(new ContextMenuHandler() {
				public void onContextMenu(ContextMenuEvent event) {
					m_parent.onContextMenu(event);
				}
			}, ContextMenuEvent.getType());
		}

		private final ActivityBar getActivityBar(int i) {
			Widget w = m_panel.getWidget(i);
			assert w instanceof ActivityBar;
			return (ActivityBar) w;
		}

		/**
		 * A new bar takes the lane's visibility and vertical offset and is laid out horizontally
		 * straight away.
		 */
		public void add(ActivityBar bar) {
			m_panel.add(bar);
			bar.setVisible(isVisible());
			bar.setTop(m_parent.getTop(),m_top);
			layoutHorizontal(bar);
		}

		@Override
		public void setVisible(boolean visible) {
			super.setVisible(visible);
			for (int i = 0; i < m_panel.getWidgetCount(); i++)
				getActivityBar(i).setVisible(visible);
			if (visible)
				layoutHorizontal();
		}

		public void layoutHorizontal() {
			for (int i = 0; i < m_panel.getWidgetCount(); i++)
				layoutHorizontal(getActivityBar(i));
		}

		public void setRelativeTop(int relativeTop) {
			m_top=relativeTop;
			for (int i = 0; i < m_panel.getWidgetCount(); i++)
				getActivityBar(i).setTop(m_parent.getTop(),m_top);
		}
		
		/**
		 * Shows the bar only when its activity overlaps the visible range, with both ends
		 * exclusive: for a view of 08:00 to 18:00 an activity from 17:00 to 19:00 shows and one
		 * ending at 08:00 does not. Left and width are passed as ruler fractions, not pixels.
		 */
		public void layoutHorizontal(ActivityBar bar) {
			long viewStart = m_start.getTime();
			long viewEnd = m_end.getTime();
			Activity activity = bar.getActivity();
			long start = activity.getStart().getTime();
			long end = activity.getEnd().getTime();
			boolean visible = start < viewEnd && end > viewStart;
			bar.setVisible(isVisible() && visible);
			if (visible) {
				double left = m_view.getRuler().getPosition(activity.getStart());
				double right = m_view.getRuler().getPosition(activity.getEnd());
				// clamp positions far outside the visible range
				right = Math.min(1000, right);
				left = Math.max(-1000, left);
				bar.setLeftWidth(left, right - left);
			}
			// Called even for hidden bars so dependent drawing is told about the change.
			bar.onPositionChanged();
		}

		public void onPositionChanged() {
			for (int i = 0; i < m_panel.getWidgetCount(); i++)
				getActivityBar(i).onPositionChanged();
		}

	}

	/**
	 * One row per schedule item; its lanes are stacked SubBarRows whose count is the row's height.
	 */
	private final class BarRow extends Composite {

		private final FlowPanel m_subrows;
		private Item m_item;
		/**
		 * Pixel top of the row within the bars panel, set by layoutRowsFrom.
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

		@Override
		public void setVisible(boolean visible) {
			super.setVisible(visible);
			for (int i = 0; i < m_subrows.getWidgetCount(); i++)
				getSubBarRow(i).setVisible(visible);
		}

		/**
		 * Also re-offsets each lane, e.g. with a 20px sub-row height three lanes sit at 0, 20 and
		 * 40; lanes added by setHeight get their offset only when this runs.
		 */
		public void setTop(int top) {
			m_top = top;
			getElement().getStyle().setTop(m_top, Unit.PX);
			int subBarRowHeight = m_view.getChart().getProperties()
					.subBarRowHeight();
			for (int i = 0; i < m_subrows.getWidgetCount(); i++) {
				getSubBarRow(i).setRelativeTop(i * subBarRowHeight);
			}
		}

		public int getTop() {
			return m_top;
		}

		/**
		 * Sub-row indices past the current lane count are ignored.
		 */
		public void layoutHorizontal(ActivityBar bar, int subrow) {
			if (subrow < m_subrows.getWidgetCount())
				getSubBarRow(subrow).layoutHorizontal(bar);
		}

		/**
		 * Height is counted in lanes and raised to at least one. Returns true only when the lane
		 * count changed, after resizing the row to lanes times sub-row height (3 lanes at 20px
		 * give 60px); removed lanes take their bars with them. Callers must re-run layoutRowsFrom,
		 * as setRowHeight does.
		 */
		public boolean setHeight(int height) {
			assert height >= 0;
			height = Math.max(1, height);
			if (m_subrows.getWidgetCount() != height) {
				while (m_subrows.getWidgetCount() < height)
					m_subrows.add(new SubBarRow(this));
				while (m_subrows.getWidgetCount() > height)
					m_subrows.remove(height);
				int subBarRowHeight = m_view.getChart().getProperties()
						.subBarRowHeight();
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
			for (int i = 0; i < m_subrows.getWidgetCount(); i++)
				getSubBarRow(i).onPositionChanged();
		}

		public void onTimeRangeChanged() {
			for (int i = 0; i < m_subrows.getWidgetCount(); i++)
				getSubBarRow(i).layoutHorizontal();
		}

		/**
		 * Marks the row as a folder when the item has child items and as a leaf otherwise.
		 */
		public void setItem(Item item) {
			m_item = item;
			setStyleDependentName("leaf", item.getNumChildItems() == 0);
			setStyleDependentName("folder", item.getNumChildItems() > 0);
		}

		public String getItemId() {
			return m_item != null ? m_item.getId() : "";
		}

		/**
		 * Resource rows open the view's menu with no activity and activity rows with no resource;
		 * other items let the event go on.
		 */
		private void onContextMenu(ContextMenuEvent event) {
			if (m_item instanceof Resource) {
				m_view.onContextMenu(
						event.getNativeEvent().getClientX(),
						event.getNativeEvent().getClientY(),
						null, (Resource) m_item, true);
				event.preventDefault();
				event.stopPropagation();
			} else if (m_item instanceof Activity) {
				m_view.onContextMenu(event.getNativeEvent().getClientX(),
						event.getNativeEvent().getClientY(),
						(Activity) m_item, null, true);
				event.preventDefault();
				event.stopPropagation();
			}
		}

		public BarRow() {
			m_subrows = new FlowPanel();
			initWidget(m_subrows);
			setStylePrimaryName("BarRow");
			setHeight(1); // at least one
			
			// Lanes forward their context menu here, so a right-click anywhere in the row reaches
			// onContextMenu once.
			addDomHandler(new ContextMenuHandler() {
				public void onContextMenu(ContextMenuEvent event) {
					BarRow.this.onContextMenu(event);
				}
			}, ContextMenuEvent.getType());
		}
	}

	
	/**
	 * Drag state for one press, created on mouse-down and dropped on mouse-up or dragStop; it
	 * stores the bar's geometry and times at press time so every move is computed from the start,
	 * not from the previous move.
	 */
	public static class DragInfo {
		public enum DragPoint {
			Start, Middle, End
		};

		public enum DragDirection {
			Unknown, Horizontal, Vertical
		};

		/**
		 * Adapter of the pressed bar; mouse handlers compare it with themselves to know whether
		 * the press is theirs.
		 */
		private final ActivityInstanceAdapter m_activity;
		private final DragPoint m_dragPoint;
		private int m_mouseX, m_mouseY;
		private final int m_startRow;
		private final long m_startTime,m_endTime;

		/**
		 * Press point minus the bar's absolute left, deciding the drag point in the constructor.
		 */
		private final int m_relX;
		private final int m_widthInPixels;
		private final int m_startLeft;

		/**
		 * Durations from the activity start to the pressed time and from the pressed time to the
		 * end let a move keep the grabbed point under the pointer.
		 */
		private final long m_duration,m_durationLeft,m_durationRight;
		private DragDirection m_dragDirection;
		private int m_currentRow;

		public ActivityInstance getActivity() {
			return m_activity;
		}

		public DragPoint getDragPoint() {
			return m_dragPoint;
		}

		public DragDirection getDragDirection() {
			return m_dragDirection;
		}

		/**
		 * Chooses the axis with the larger movement; on a tie the direction stays Unknown, so
		 * onActivityDragMove tries again on the next move.
		 */
		public void determineDragDirection(int mouseX, int mouseY) {
			int dx = Math.abs(mouseX - m_mouseX);
			int dy = Math.abs(mouseY - m_mouseY);
			if (dx > dy)
				m_dragDirection = DragDirection.Horizontal;
			else if (dy > dx)
				m_dragDirection = DragDirection.Vertical;
		}

		public long getStartTime() {
			return m_startTime;
		}
		
		public long getEndTime() {
			return m_endTime;
		}

		public int getStartRow() {
			return m_startRow;
		}

		public int getRelativeX() {
			return m_relX;
		}

		public int getCurrentRow() {
			return m_currentRow;
		}

		public void setCurrentRow(int row) {
			m_currentRow = row;
		}

		public int getWidthInPixels() {
			return m_widthInPixels;
		}

		public int getStartMouseX() {
			return m_mouseX;
		}

		public int getStartMouseY() {
			return m_mouseY;
		}

		public int getStartAbsoluteLeft() {
			return m_startLeft;
		}

		/**
		 * Starts the drag once the pointer moves more than 3px on either axis and reports true
		 * only for that first crossing; later calls return false even while dragging, so use
		 * isDragStarted for the state.
		 */
		public boolean checkDragStarted(int mouseX, int mouseY) {
			if (m_dragStarted)
				return false;
			if (Math.abs(mouseX - m_mouseX) > 3
					|| Math.abs(mouseY - m_mouseY) > 3) {
				m_dragStarted = true;
				return true;
			}
			return false;
		}

		public boolean isDragStarted() {
			return m_dragStarted;
		}

		public long getDuration() {
			return m_duration;
		}

		public long getDurationLeft() {
			return m_durationLeft;
		}

		public long getDurationRight() {
			return m_durationRight;
		}

		private boolean m_dragStarted = false;

		public DragInfo(ActivityInstanceAdapter activity, int mouseX,
				int mouseY, int startRow,long mouseDate) {
			m_activity = activity;
			m_dragDirection = DragDirection.Unknown;
			m_startTime=activity.getActivity().getStart().getTime();
			m_endTime=activity.getActivity().getEnd().getTime();
			m_startRow = startRow;
			m_currentRow = startRow;
			m_mouseX = mouseX;
			m_mouseY = mouseY;
			m_widthInPixels = m_activity.getBar().getOffsetWidth();
			m_startLeft = activity.getBar().getAbsoluteLeft();
			m_relX = mouseX - activity.getBar().getAbsoluteLeft();
			// A press at or left of the bar's left edge is a Start drag, at or beyond its width an
			// End drag, anything between a move. With the bar at absolute left 100 and 50px wide,
			// presses at 100, 125 and 150 give Start, Middle and End.
			if (m_relX <= 0)
				m_dragPoint = DragPoint.Start;
			else if (m_relX >= activity.getBar().getOffsetWidth())
				m_dragPoint = DragPoint.End;
			else
				m_dragPoint = DragPoint.Middle;
			// For 10:00 to 12:00 pressed at 10:30 the left part is 30 minutes and the right 90
			// minutes; a move to 14:30 then yields 14:00 to 16:00.
			m_duration = m_endTime - m_startTime;
			m_durationLeft=mouseDate-m_startTime;
			m_durationRight=m_endTime-mouseDate;
		}

	}

	/**
	 * Every instance ever created; only empty clears it, and the lookup methods below search it by
	 * activity id.
	 */
	private final List<ActivityInstanceAdapter> m_instances = new ArrayList<ActivityInstanceAdapter>();
	private final List<ConstraintInstanceAdapter> m_contraints = new ArrayList<ConstraintInstanceAdapter>();

	/**
	 * Shared by all adapters, so only one press or drag can be in progress at a time.
	 */
	private DragInfo m_dragInfo = null;
	private String m_oldTooltip;
	private Tooltip m_dragTooltip = null;
	/**
	 * Kept in selection order: getMultiplicity reads first and last from it, and Delete acts on
	 * the last entry.
	 */
	private List<Selectable> m_selectedItems = null;// selected items,
	// activities and
	// constraints

	private Date m_start, m_end;
	/**
	 * Pixel height of all visible rows, computed by layoutRowsFrom and used to size the canvas and
	 * both drag layers.
	 */
	private int m_totalHeight = 0;

	private View m_view;
	private Canvas m_timeColorsCanvas;
	/**
	 * Sticky flag so a pending time-range relayout survives later resize-only update calls before
	 * the timer fires.
	 */
	private boolean m_timeRangeChange = false;
	private Timer m_updatingTimeColorsTimer;
	/**
	 * x of the last separator drawn, reset per repaint so two dates on the same pixel give one
	 * line.
	 */
	private int m_lastX = -1;
	
	private int m_selectionStyleBorderWidth=2;
	private Color m_selectionStyleColor = new Color(255,255,0);
	/**
	 * Drag panel and proxy start behind the bars at z-index -2; fireDragStart lifts them and
	 * fireDragEnd puts them back.
	 */
	private SimplePanel m_dragPanel;
	private SimplePanel m_draggedActivityWidget;
	
	/**
	 * Stacks the layers by z-index: drag panel and proxy at -2, the time-colour canvas at -1 and
	 * the bars and constraints above them. The visible range starts as one second from the current
	 * time until setTimeRange is called, and rows exist only after setRowCount.
	 */
	public BarChart(boolean canChangeRows,
			Map<String, Schedule.Legend> legend,
			View view) {
		m_view = view;
		m_canChangeRows = canChangeRows;
		m_legend = legend;

		FlowPanel panel = new FlowPanel();

		m_dragPanel = new SimplePanel();
		panel.add(m_dragPanel);
		m_dragPanel.getElement().getStyle().setZIndex(-2);
		m_dragPanel.getElement().getStyle().setPosition(Position.ABSOLUTE);
		m_dragPanel.getElement().getStyle().setLeft(0, Unit.PX);
		m_dragPanel.getElement().getStyle().setTop(0, Unit.PX);

		m_draggedActivityWidget = new SimplePanel();
		panel.add(m_draggedActivityWidget);
		m_draggedActivityWidget.getElement().getStyle().setZIndex(-2);
		m_draggedActivityWidget.getElement().getStyle().setPosition(Position.ABSOLUTE);
		m_draggedActivityWidget.getElement().getStyle().setLeft(0, Unit.PX);
		m_draggedActivityWidget.getElement().getStyle().setTop(0, Unit.PX);
		m_draggedActivityWidget.setVisible(false);
		
		m_timeColorsCanvas = Canvas.createIfSupported();
		panel.add(m_timeColorsCanvas);
		m_timeColorsCanvas.getElement().getStyle().setZIndex(-1);
		m_timeColorsCanvas.getElement().getStyle()
				.setPosition(Position.ABSOLUTE);
		m_timeColorsCanvas.getElement().getStyle().setLeft(0, Unit.PX);
		m_timeColorsCanvas.getElement().getStyle().setTop(0, Unit.PX);
		m_bars = new FlowPanel();
		m_bars.setStylePrimaryName("Bars");
		panel.add(m_bars);
		m_constraintPanel = new FlowPanel();
		m_constraintPanel.setStylePrimaryName("Constraints");
		panel.add(m_constraintPanel);

		m_panel = new SimplePanel();
		m_panel.add(panel);
		initWidget(m_panel);

		setStylePrimaryName("BarChart");
		m_start = new Date();
		m_end = new Date(m_start.getTime() + 1000);
		m_focus = new FocusPanel();
		m_focus.getElement().getStyle().setPosition(Position.ABSOLUTE);
		m_focus.getElement().getStyle().setLeft(50, Unit.PX);
		m_focus.getElement().getStyle().setTop(50, Unit.PX);
		m_focus.getElement().getStyle().setWidth(0, Unit.PX);
		m_focus.getElement().getStyle().setHeight(0, Unit.PX);
		m_focus.addKeyDownHandler(this);
		panel.add(m_focus);
		m_focus.setFocus(true);
		m_selectedItems = new Vector<Selectable>();
		// Registered on the outer panel as a DOM handler, so clicks on empty chart area deselect
		// everything.
		m_panel.addDomHandler(this, ClickEvent.getType());
	}

	public void setId(String id) {
		getElement().setId(id);
	}

	public String getId() {
		return getElement().getId();
	}

	/**
	 * On rollback, non-final events restore the times and row recorded at press, and in
	 * drag-handler mode the drag is then ended as a rollback. On commit with a drag handler,
	 * fireDragEnd does the rest; without one, final events are fired only for what actually
	 * changed since the press.
	 */
	private void onActivityDragStop(ActivityInstanceAdapter instance,
			boolean rollback) {
		if (rollback) {
			DragInfo dragInfo = m_dragInfo;
			ActivityInstanceAdapter aia = m_dragInfo.m_activity;
			aia.fireTimeRangeChangeEvent(null, new Date(
					dragInfo.getStartTime()), new Date(
					dragInfo.getEndTime()), false,getMultiplicity(aia));
			m_dragInfo.m_activity.fireRowChangeEvent(null,
					dragInfo.getCurrentRow(), dragInfo.getStartRow(), false);
			if (m_view.hasActivityDragHandler())
			    instance.fireDragEnd(null,rollback);
		} else {
			if (m_view.hasActivityDragHandler())
			    instance.fireDragEnd(null,false);
			else{
				// Compares the activity's times now with those recorded at press, so a drag that
				// returned to its origin fires no final time event.
				if (m_dragInfo.getStartTime()!=m_dragInfo.getActivity().getActivity().getStart().getTime() ||
					m_dragInfo.getEndTime()!=m_dragInfo.getActivity().getActivity().getEnd().getTime()){
					ActivityInstanceAdapter aia=m_dragInfo.m_activity;
				    aia.fireTimeRangeChangeEvent(null, aia.getActivity().getStart(), aia.getActivity().getEnd(), true,getMultiplicity(aia));
				}
				DragInfo dragInfo = m_dragInfo;
				if (dragInfo.getStartRow() != dragInfo.getCurrentRow())
				    dragInfo.m_activity.fireRowChangeEvent(null,
						dragInfo.getStartRow(), dragInfo.getCurrentRow(),true);
				
			}
		}
	}

	/**
	 * Returns deselected when the item is not selected, single for a one-item selection, and
	 * otherwise its place in selection order: for a list of A, B and C, A is multi_first, C
	 * multi_last and B multi_middle.
	 */
	private Multiplicity getMultiplicity(Selectable s) {
		if (!m_selectedItems.contains(s))
			return Multiplicity.deselected;
		if (m_selectedItems.size()==1)
			return Multiplicity.single;
		if (m_selectedItems.get(0).equals(s))
			return Multiplicity.multi_first;
		if (m_selectedItems.get((m_selectedItems.size()-1)).equals(s))
			return Multiplicity.multi_last;
		return Multiplicity.multi_middle;
	}

	/**
	 * Returns a snapshot of the selected activities; constraints are skipped.
	 */
	public Iterator<HasActivity> getSelectedActivities() {
		ArrayList<HasActivity> selectedActivities = new ArrayList<HasActivity>();
		for (Selectable s : m_selectedItems)
			if (s instanceof ActivityInstanceAdapter)
				selectedActivities.add((HasActivity) s);
		return selectedActivities.iterator();
	}

	/**
	 * A null resource matches any instance of the activity; otherwise the instance's user data
	 * must be a Resource with that id.
	 */
	public boolean isSelected(String a_activity,String a_resource){
		for (Selectable s : m_selectedItems)  {
			if (s instanceof ActivityInstanceAdapter)  {
				ActivityInstanceAdapter aia = (ActivityInstanceAdapter) s;
				if (aia.getActivity().getId().equals(a_activity)) {
					if (a_resource==null)
						return true;
					if (aia.getResource() != null && a_resource.equals(aia.getResource().getId()))
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Answers from the first matching instance only; false when no instance matches.
	 */
	public boolean isEnabled(String a_activity,String a_resource){
		for (Selectable s : m_instances)  {
			if (s instanceof ActivityInstanceAdapter)  {
				ActivityInstanceAdapter aia = (ActivityInstanceAdapter) s;
				if (aia.getActivity().getId().equals(a_activity)) {
					if (a_resource==null)
						return aia.getBar().isEnabled();
					if (aia.getResource() != null && a_resource.equals(aia.getResource().getId()))
						return aia.getBar().isEnabled();
				}
			}
		}
		return false;
	}

	/**
	 * Applies the states to the first matching instance and stops there.
	 */
	public void setDragStates(String a_activity,String a_resource,DragState ... states){
		for (Selectable s : m_instances)  {
			if (s instanceof ActivityInstanceAdapter)  {
				ActivityInstanceAdapter aia = (ActivityInstanceAdapter) s;
				if (aia.getActivity().getId().equals(a_activity)) {
					if (a_resource==null){
						aia.getBar().setStates(states);
						return;
					}
					if (aia.getResource() != null && a_resource.equals(aia.getResource().getId())){
						aia.getBar().setStates(states);
						return;
					}
					
				}
			}
		}
		
	}
	
	/**
	 * Routes a single selection change through onSelectableSelected; selecting adds to the
	 * selection when something is already selected, and items already in the requested state are
	 * left alone.
	 */
	private void setSelected(ActivityInstanceAdapter aia, boolean notify, boolean selected) {
		if (!selected) {
			if (m_selectedItems.contains(aia)) 
				onSelectableSelected(aia, m_selectedItems.size()>2, true, notify);
		}
		else if (!m_selectedItems.contains(aia)) 
			onSelectableSelected(aia, m_selectedItems.size()>0, false, notify);
	}

	/**
	 * A copy, so callers can keep it across a rebuild and pass it to restoreSelectedItems.
	 */
	protected Iterator<Selectable> getSelectedItems() {
		ArrayList<Selectable> selectedItems = new ArrayList<Selectable>();
		for (Selectable s: m_selectedItems)
			selectedItems.add(s);
		return selectedItems.iterator();
	}

	/**
	 * Re-selects, after instances were recreated, the items of an earlier selection, all added
	 * without notifying the view. An activity matches by id, preferring an instance with null or
	 * equal user data; without one, the last instance with that id is used. Constraints match by
	 * the ids of their from and to activities.
	 */
	protected void restoreSelectedItems(Iterator<Selectable> selectedItems) {
		while (selectedItems.hasNext()){
			Selectable selectable = selectedItems.next();
			ActivityInstanceAdapter secondBest=null;
			for (ActivityInstanceAdapter instance:m_instances){
				if (selectable instanceof ActivityInstanceAdapter){
					ActivityInstanceAdapter aia = (ActivityInstanceAdapter) selectable;
					if (instance.getActivity().getId().equals(aia.getActivity().getId())){
						if (instance.getUserData()==null){
							secondBest=null;
							onSelectableSelected(instance, true, false, false);
							break;
						}
						if (instance.getUserData().equals(aia.getUserData())){
							secondBest=null;
							onSelectableSelected(instance, true, false, false);
							break;
						}
						secondBest=instance;
					}
				}
			}
			if (secondBest!=null)
				onSelectableSelected(secondBest, true, false, false);
			// Runs for activity entries too, but selects nothing for them because of the
			// instanceof check.
			for (ConstraintInstanceAdapter instance:m_contraints){
				if (selectable instanceof ConstraintInstanceAdapter){
					ConstraintInstanceAdapter cia = (ConstraintInstanceAdapter) selectable;
					if (instance.getFromActivity().getActivity().getId().equals(cia.getFromActivity().getActivity().getId()) &&
						instance.getToActivity().getActivity().getId().equals(cia.getToActivity().getActivity().getId())){
						onSelectableSelected(instance, true, false, false);
						break;
					}
				}

			}
		}
	}

	/**
	 * Unlike the lookups above, this applies to every matching instance, and notifies the view
	 * only when notify is true.
	 */
	public void setSelected(String a_activity,String a_resource,boolean selected,boolean notify) {
		for (ActivityInstanceAdapter instance:m_instances){
			if (instance.getActivity().getId().equals(a_activity)){
				// Without a resource every instance of the activity is changed, one per resource
				// row.
				if (a_resource==null)
					setSelected(instance, notify, selected);
				else{
					if (instance.getResource()!=null){
						if (a_resource.equals(instance.getResource().getId()))
							setSelected(instance, notify, selected);
					}
				}
			}
		}
		
	}

	/**
	 * x relative to the chart converted to a time by the ruler; null for a null event, which
	 * dragStop and rollback pass in.
	 */
	private Date getMouseDate(MouseEvent<?> mouseEvent) {
		if (mouseEvent==null)
			return null;
		int xPos = mouseEvent.getRelativeX(getElement());
		Date xDate = m_view.getRuler().getTime(xPos);
		return xDate;
	}

	/**
	 * Converts pointer movement into time or row changes for the pressed bar. Edge drags ignore
	 * vertical movement unless the view lets time change while changing resource; moves may also
	 * change row when rows can change.
	 */
	private void onActivityDragMove(MouseEvent<?> mouseEvent,ActivityInstanceAdapter instance,
			int x, int y) {
		if (m_dragInfo.getDragDirection() == DragDirection.Unknown)
			m_dragInfo.determineDragDirection(x, y);
		Activity activity = instance.getActivity();

		if (m_dragInfo.getDragPoint() == DragPoint.Start) {
			if (m_dragInfo.getDragDirection() == DragDirection.Vertical
					&& !m_view.getChangeTimeWhenDraggingActivityToOtherResource())
				return;
			// Original bar left in bars-panel coordinates plus pointer movement: a bar at absolute
			// left 300 in a panel at 100, pressed at x 310 and now at 350, gives 240.
			int left = m_dragInfo.getStartAbsoluteLeft()
					- m_bars.getAbsoluteLeft() + x - m_dragInfo.getStartMouseX();
			long end = activity.getEnd().getTime();
			long start = m_view.getRuler().getTime(left).getTime();
			// Times are truncated to whole seconds, and the start is limited to the end so the bar
			// cannot turn inside out.
			start=(start/1000)*1000;
			start = Math.min(start, end);
			if (instance.getActivity().isEnabled())
				instance.fireTimeRangeChangeEvent(mouseEvent,new Date(start), new Date(end),
					false,getMultiplicity(instance));
		} else if (m_dragInfo.getDragPoint() == DragPoint.End) {
			if (m_dragInfo.getDragDirection() == DragDirection.Vertical
					&& !m_view.getChangeTimeWhenDraggingActivityToOtherResource())
				return;
			// Same as for the start, plus the bar's width at press time to reach its right edge.
			int right = m_dragInfo.getStartAbsoluteLeft()
					- m_bars.getAbsoluteLeft() + m_dragInfo.getWidthInPixels()
					+ x - m_dragInfo.getStartMouseX();
			long start = activity.getStart().getTime();
			long end = m_view.getRuler().getTime(right).getTime();
			end=(end/1000)*1000;
			end = Math.max(end, start);
			if (instance.getActivity().isEnabled())
				instance.fireTimeRangeChangeEvent(mouseEvent, new Date(start),
					new Date(end), false,getMultiplicity(instance));
		} else {
			// Moves work from the time under the pointer and the stored offsets, not from pixel
			// movement.
			boolean canChangeTime = true;
			if (m_dragInfo.getDragDirection() == DragDirection.Vertical
					&& !m_view.getChangeTimeWhenDraggingActivityToOtherResource())
				canChangeTime = false;
			if (canChangeTime){
				DragInfo dragInfo = m_dragInfo;
				ActivityInstanceAdapter aia = dragInfo.m_activity;
				Date xDate=getMouseDate(mouseEvent);
				long start=xDate.getTime()-m_dragInfo.getDurationLeft();
				long end=xDate.getTime()+m_dragInfo.getDurationRight();
				start=(start/1000)*1000;
				end=(end/1000)*1000;
				aia.fireTimeRangeChangeEvent(mouseEvent, new Date(start), new Date(end),false,getMultiplicity(aia));
			}
			// Horizontal moves skip the row search unless the view lets time change while changing
			// resource.
			if (m_canChangeRows) {
				if (m_dragInfo.getDragDirection() == DragDirection.Horizontal
						&& !m_view.getChangeTimeWhenDraggingActivityToOtherResource())
					return;
				// The first row whose absolute span contains y becomes the current row; an event
				// fires only when it differs from the previous one.
				for (int i = 0; i < m_bars.getWidgetCount(); i++) {
					Widget row = m_bars.getWidget(i);
					if (y >= row.getAbsoluteTop()
							&& y <= row.getAbsoluteTop()
									+ row.getOffsetHeight()) {
						int oldRow = m_dragInfo.getCurrentRow();
						if (oldRow != i) {
							m_dragInfo.setCurrentRow(i);
							m_dragInfo.m_activity.fireRowChangeEvent(mouseEvent,
									oldRow, m_dragInfo.getCurrentRow(), false);
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * The relayout is deferred through update(true), so several calls in a row cost one layout.
	 */
	public void setTimeRange(Date start, Date end) {
		m_start = start;
		m_end = end;
		onTimeRangeChanged();
	}

	/**
	 * Returns null and creates no bar when the activity lacks a start or end. Activities with
	 * sub-activities get a group bar, others a detail bar; the instance is tracked but shown only
	 * after setPosition places it.
	 */
	public ActivityInstance createActivityInstance(Activity activity,
			String tooltip) {
		if (activity.getStart() != null && activity.getEnd() != null) {
			int activityBarHeight = m_view.getChart().getProperties()
					.activityBarHeight();
			String id = getId() + "-activity-" + activity.getId();
			ActivityBar bar = null;
			if (activity.getActivities() != null
					&& !activity.getActivities().isEmpty()) {
				bar = new ActivityGroupBar(id, activity, activityBarHeight,
						m_legend);
			} else {
				bar = new ActivityDetailBar(id, activity, activityBarHeight,
						m_legend);
			}
			ActivityInstanceAdapter instance = new ActivityInstanceAdapter(bar);
			if (tooltip != null && !tooltip.isEmpty())
				instance.setTooltip(tooltip);
			m_instances.add(instance);
			return instance;
		}
		return null;
	}

	/**
	 * The constraint widget is added to the constraint panel at once and tracked for
	 * restoreSelectedItems.
	 */
	public ConstraintInstance createConstraint(Schedule.Constraint.Type type,
			ActivityInstance from, ActivityInstance to) {
		assert from != null;
		assert to != null;
		assert from instanceof ActivityInstanceAdapter;
		assert to instanceof ActivityInstanceAdapter;
		Constraint c = new Constraint(((ActivityInstanceAdapter) from).getBar(),
				((ActivityInstanceAdapter) to).getBar(), type);
		m_constraintPanel.add(c);
		ConstraintInstanceAdapter cia = new ConstraintInstanceAdapter(c, from,
				to);
		m_contraints.add(cia);
		return cia;
	}

	public void setCompletionsVisible(boolean visible) {
		for (ActivityInstanceAdapter instance : m_instances)
			instance.setCompletionsVisible(visible);
	}

	private void onSelectableSelected(Selectable selectable, boolean multi,
			boolean remove) {
		onSelectableSelected(selectable, multi, remove, true);
	}

	/**
	 * Central selection update. A null selectable with remove false clears the selection, which
	 * deselectAll and Delete rely on. With notify set, the view is told about each cleared
	 * activity and about the changed activity with its new multiplicity.
	 */
	private void onSelectableSelected(Selectable selectable, boolean multi,
			boolean remove, boolean notify) {
		// Items that report themselves unselectable are ignored entirely.
		if (selectable != null && !selectable.isSelectable())
			return;
		// Selecting an already selected item does nothing, not even a notification.
		if (m_selectedItems.contains(selectable) && !remove)
			return;
		if (remove)  {
			m_selectedItems.remove(selectable);
			selectable.setSelected(false, multi);
		}
		else {
			// The list is copied before clearing so every old item can be unstyled and, unless it
			// is the newly chosen item, reported as deselected.
			if (!multi) {
				List<Selectable> copy = new ArrayList<Selectable>();
				for (Selectable s : m_selectedItems)
					copy.add(s);
				m_selectedItems.clear();
				for (Selectable s : copy) {
					s.setSelected(false, false);
					if (notify && s != selectable  && s instanceof ActivityInstance)
						m_view.selectionChanged((ActivityInstance) s,
								Multiplicity.deselected);
				}
			}
			if (selectable != null) {
				m_selectedItems.add(selectable);
				selectable.setSelected(true, m_selectedItems.size() > 1);
				// When the second item joins, the first is redrawn in the multi-selection style as
				// well.
				if (m_selectedItems.size() == 2)
					m_selectedItems.get(0).setSelected(true, true);
			}
		}
		if (notify && selectable instanceof ActivityInstance) {
			m_view.selectionChanged((ActivityInstance) selectable,
					getMultiplicity(selectable));
		}
	}

	/**
	 * Escape cancels a running drag with rollback. Delete first rolls back any drag, then fires a
	 * delete for the most recently selected item only and clears the whole selection.
	 */
	public void onKeyDown(KeyDownEvent event) {
		switch (event.getNativeKeyCode()) {
		case KeyCodes.KEY_ESCAPE:
			if (m_dragInfo != null)
				m_dragInfo.m_activity.dragStop(true);
			break;
		case KeyCodes.KEY_DELETE:
			
			if (m_dragInfo != null)
				m_dragInfo.m_activity.dragStop(true);
			if (m_selectedItems.size() > 0) {
				Selectable lastSelected = m_selectedItems.get(m_selectedItems
						.size() - 1);
				if (lastSelected instanceof ActivityInstanceAdapter)
				    ((ActivityInstanceAdapter) lastSelected).fireDeleteEvent();
				else if (lastSelected instanceof ConstraintInstanceAdapter)
				    ((ConstraintInstanceAdapter) lastSelected).delete();
				onSelectableSelected(null, false, false);
			}
			break;
		}
	}

	/**
	 * Clears instance, constraint and selection bookkeeping only; rows, bars and constraint
	 * widgets stay where they are.
	 */
	public void empty() {
		m_instances.clear();
		m_contraints.clear();
		m_selectedItems.clear();
	}
	
	public void deselectAll() {
		if (m_selectedItems.size()>0)
			onSelectableSelected(null, false,false);
	}

	public void onClick(ClickEvent event) {
		setFocus();
		deselectAll();		
	}

	/**
	 * Replaces all rows with fresh single-lane rows at top 0; bars attached to the old rows go
	 * with them.
	 */
	public void setRowCount(int count) {
		m_bars.clear();
		for (int i = 0; i < count; i++)
			m_bars.add(new BarRow());
	}

	/**
	 * Rows after the removed one shift up, so layout is redone from that index.
	 */
	public void removeRow(int row) {
		m_bars.remove(row);
		layoutRowsFrom(row);
	}

	/**
	 * Layout is redone from the smallest changed index; an empty map makes firstKey throw
	 * NoSuchElementException.
	 */
	public void setRowVisibilities(TreeMap<Integer, Boolean> visibilities) {
		for (Entry<Integer, Boolean> entry : visibilities.entrySet())
			getBarRow(entry.getKey()).setVisible(entry.getValue());
		layoutRowsFrom(visibilities.firstKey());
	}

	/**
	 * Stacks visible rows from rowIndex downwards, starting below the nearest visible row above.
	 * Hidden rows keep their old top and add no height. With a 20px sub-row height and visible
	 * rows of 1, 2 and 1 lanes from index 0, tops are 0, 20 and 60 and the total height 80.
	 */
	private void layoutRowsFrom(int rowIndex) {
		int top = 0;
		for (int j=rowIndex-1;j>=0;j--){
			BarRow row=getBarRow(j);
			if (row.isVisible()) {
				top = row.getTop() + row.getHeight() * m_view.getChart().getProperties().subBarRowHeight();
				break;
			}
		}
		for (int i = rowIndex; i < m_bars.getWidgetCount(); i++) {
			BarRow row = getBarRow(i);
			if (row.isVisible()) {
				row.setTop(top);
				top += row.getHeight()
						* m_view.getChart().getProperties().subBarRowHeight();
			}
			// Every row, hidden or not, is told its position may have changed.
			row.onPositionChanged();
		}
		// The final running top is the content height, which the debounced update uses to size the
		// layers.
		m_totalHeight = top;
		onResize();
	}

	private void onTimeRangeChanged() {
		update(true);
	}

	/**
	 * Rows past the current count are ignored and the bar stays detached.
	 */
	private void addActivityBar(ActivityBar bar, int row, int subrow) {
		if (row < m_bars.getWidgetCount())
			getBarRow(row).add(bar, subrow);
	}

	private void updateActivityBar(ActivityBar bar, int row, int subrow) {
		if (row < m_bars.getWidgetCount())
			getBarRow(row).layoutHorizontal(bar, subrow);
	}

	public boolean setRowHeight(int row, int height) {
		if (getBarRow(row).setHeight(height)) {
			layoutRowsFrom(row);
			return true;
		}
		return false;
	}

	public void setItem(int row, Item item) {
		BarRow r = getBarRow(row);
		r.setItem(item);
	}

	private BarRow getBarRow(int row) {
		Widget w = m_bars.getWidget(row);
		assert w instanceof BarRow;
		return (BarRow) w;
	}

	private double getPosition(Date d) {
		return m_view.getRuler().getPosition(d);
	}

	/**
	 * Drag layers are resized at once; the canvas repaint and bar relayout wait 50ms, and each
	 * further call within that time restarts the wait.
	 */
	protected void update(boolean timeRangeChange) {
		
		m_dragPanel.setWidth(getOffsetWidth() + "px");
		m_dragPanel.setHeight(m_totalHeight + "px");
		m_draggedActivityWidget.setWidth(getOffsetWidth() + "px");
		m_draggedActivityWidget.setHeight(m_totalHeight + "px");

		if (timeRangeChange)
			m_timeRangeChange = true;
		if (m_updatingTimeColorsTimer == null) {
			m_updatingTimeColorsTimer = new Timer() {
				@Override
				public void run() {
					updateImpl(m_timeRangeChange);
					m_timeRangeChange = false;
					m_updatingTimeColorsTimer = null;
				}
			};
			m_updatingTimeColorsTimer.schedule(50);
		} else {
			m_updatingTimeColorsTimer.cancel();
			m_updatingTimeColorsTimer.schedule(50);
		}
	}

	/**
	 * Runs from the debounce timer. On a time-range change every bar is laid out horizontally
	 * again; the canvas is then resized to the chart and cleared, each row's time-colour spans are
	 * filled across the row's height, and separator lines are drawn on top.
	 */
	protected void updateImpl(boolean timeRangeChange) {

		if (timeRangeChange) {
			for (int i = 0; i < m_bars.getWidgetCount(); i++)
				getBarRow(i).onTimeRangeChanged();
		}

		int canvasWidth = getOffsetWidth();
		int canvasHeight = m_totalHeight;
		m_timeColorsCanvas.setWidth(canvasWidth + "px");
		m_timeColorsCanvas.setHeight(canvasHeight + "px");
		m_timeColorsCanvas.setCoordinateSpaceWidth(canvasWidth);
		m_timeColorsCanvas.setCoordinateSpaceHeight(canvasHeight);

		Context2d c = m_timeColorsCanvas.getContext2d();
		c.clearRect(0, 0, canvasWidth, canvasHeight);
		for (int i = 0; i < m_bars.getWidgetCount(); i++) {
			BarRow r = getBarRow(i);
			String itemId = r.getItemId();
			TimeColors.Duration[] timeColors = m_view.getTimeColors(itemId,
					m_start, m_end);
			if (timeColors != null) {
				for (int j = 0; j < timeColors.length; j++) {
					TimeColors.Duration color = timeColors[j];
					// The colour value is prefixed with a hash, so the view supplies it without
					// one.
					c.setFillStyle("#" + color.color);
					// Span ends are ruler fractions times canvas width, like the bars.
					int start = (int) (getPosition(color.start) * canvasWidth);
					int end = (int) (getPosition(color.end) * canvasWidth);
					c.fillRect(start, r.getElement().getOffsetTop(), end
							- start, r.getOffsetHeight());
				}
			}
		}
		drawSeparators(c);
	}

	/**
	 * Picks separator spacing from the visible range: daily under 10 days, weekly under 70,
	 * monthly under 600, yearly otherwise. Each loop aligns to local midnight and advances before
	 * drawing, so the first line is one step after the aligned start and the last may fall at or
	 * past the end.
	 */
	private void drawSeparators(Context2d c) {
		long day = 24 * 60 * 60 * 1000;
		m_lastX = -1;
		
		if (m_end.getTime() - m_start.getTime() < 10 * day) {
			Date jsDate = new Date(m_start.getTime());
			jsDate.setHours(0);
			jsDate.setMinutes(0);
			jsDate.setSeconds(0);
			
			// draw line for each day
			while (jsDate.getTime() < m_end.getTime()) {	
				// Fixed 24-hour steps: a range from Monday 09:00 to Wednesday 09:00 gives lines at
				// Tuesday, Wednesday and Thursday midnight, the last beyond the end.
				jsDate.setTime(jsDate.getTime() + day);
				drawLine(c, jsDate);
			}
			
		} 
		
		else if (m_end.getTime() - m_start.getTime() < 70 * day) {
			Date jsDate = new Date(m_start.getTime());
			jsDate.setHours(0);
			jsDate.setMinutes(0);
			jsDate.setSeconds(0);
			
			// ensure first day of week
			int daysForward = CalendarUtils.getFirstDayOfWeek() - jsDate.getDay();
			// daysForward may be negative and move back within the week, e.g. a first day of
			// Monday (1) and a Wednesday (3) give -2.
			jsDate.setTime(jsDate.getTime() + daysForward * day);
			
			// draw line for each week
			while (jsDate.getTime() < m_end.getTime()) {			
				jsDate.setTime(jsDate.getTime() + 7 * day);
				drawLine(c, jsDate);				
			}			
			
		} 
		
		else if (m_end.getTime() - m_start.getTime() < 600 * day) {
			// Month steps start from the first of the start month; the month index wraps from 11
			// to 0 with the year advanced.
			Date jsDate = new Date(m_start.getTime());
			jsDate.setHours(0);
			jsDate.setMinutes(0);
			jsDate.setSeconds(0);
			jsDate.setDate(1);
			// draw line for each month
			while (jsDate.getTime() < m_end.getTime()) {	
				int month = jsDate.getMonth();
				int year = jsDate.getYear();
				if (++month > 11) {
					month = 0;
					year++;
				}
				jsDate.setMonth(month);
				jsDate.setYear(year);
				drawLine(c, jsDate);
			}
			
		} 
		
		else {
			// Year steps start from the first of January of the start year.
			Date jsDate = new Date(m_start.getTime());
			jsDate.setHours(0);
			jsDate.setMinutes(0);
			jsDate.setSeconds(0);
			jsDate.setDate(1);
			jsDate.setMonth(0);
			
			// draw line for each year
			while (jsDate.getTime() < m_end.getTime()) {
				int year = jsDate.getYear() + 1;
				jsDate.setYear(year);				
				drawLine(c, jsDate);				
			}
			
		} 
		
	}

	/**
	 * Draws a 1px grey line over the full content height, skipping it when it lands on the same
	 * pixel as the previous line.
	 */
	private void drawLine(Context2d c, Date jsDate) {
		c.setLineWidth(1);
		c.setStrokeStyle("#cccccc");
		int x = (int) (getPosition(new Date(jsDate.getTime())) * getOffsetWidth());
		if (x != m_lastX) {
			c.beginPath();
			c.moveTo(x, 0);
			c.lineTo(x, m_totalHeight);
			c.stroke();
		}
		m_lastX = x;
	}

	/**
	 * y is in content coordinates, matched against each row's offset top and height with both
	 * bounds inclusive, so a shared boundary pixel belongs to the upper row; null when no row
	 * contains y.
	 */
	public String getItemId(int y) {
		for (int i = 0; i < m_bars.getWidgetCount(); i++) {
			BarRow r = getBarRow(i);
			String itemId = r.getItemId();
			int top = r.getElement().getOffsetTop();
			int height = r.getOffsetHeight();
			if (y >= top && y <= top + height)
				return itemId;
		}
		return null;
	}

	public Canvas getTimeColorsCanvas() {
		return m_timeColorsCanvas;
	}

	/**
	 * Resizing redraws without relayout of bar times.
	 */
	public void onResize() {
		update(false);
	}

	/**
	 * Lists instances whose last setPosition marked them overlapping.
	 */
	public Iterator<HasActivity> getOverlappingActivities(){
		ArrayList<HasActivity> overlappedActivities = new ArrayList<HasActivity>();
		for (ActivityInstanceAdapter aia :m_instances)
			if (aia.isOverlapping())
				overlappedActivities.add(aia);
		return overlappedActivities.iterator();
	}

	private void setFocus() {
		m_focus.setFocus(true);
	}

	/**
	 * Keeps the focus target 50px below the scrolled top, so it stays inside the visible part of
	 * the chart.
	 */
	protected void viewScrolled(int scrollTop) {
		m_focus.getElement().getStyle().setTop(scrollTop + 50, Unit.PX);
	}

	/**
	 * Stored for later selections and applied at once to the activities selected now; constraints
	 * are not restyled.
	 */
	public void setSelectionStyle(Color color,int borderWidth) {
		m_selectionStyleColor=color;
		m_selectionStyleBorderWidth=borderWidth;
		for (int j = 0; j < m_selectedItems.size(); j++) 
			if (m_selectedItems.get(j) instanceof ActivityInstanceAdapter) {
				ActivityInstanceAdapter aia = (ActivityInstanceAdapter) m_selectedItems.get(j);
				aia.m_bar.setSelectionStyle(color,borderWidth);
			}
	}

	/**
	 * Pixel content height, unlike BarRow.getHeight, which counts lanes.
	 */
	public int getHeight() {
		return m_totalHeight;
	}
	
}
