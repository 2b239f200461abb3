/*
 * Defines the drawing surface that a data grid hands its layout to: a header column area plus
 * frozen and scrollable column areas, with data, footer and filter widgets placed by row and
 * column index. Subclasses supply the whole layout through the abstract methods. This base class
 * adds only the element id and the handler registration for column move, column resize, row
 * selection, row count, record navigation, mouse wheel and row header click events. The owner
 * answers user gestures through the context menu, drag and drop callbacks, which report positions
 * as row and column indexes.
 */
package com.branerix.component.client.widgets.grid;

import com.google.gwt.event.dom.client.MouseWheelEvent;
import com.google.gwt.event.dom.client.MouseWheelHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.ResizeComposite;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.utils.dnd.DragData;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.events.ColumnMoveEvent;
import com.branerix.component.client.widgets.events.ColumnResizeEvent;
import com.branerix.component.client.widgets.events.RecordNavigationEvent;
import com.branerix.component.client.widgets.events.RowCountChangeEvent;
import com.branerix.component.client.widgets.events.RowHeaderClickEvent;
import com.branerix.component.client.widgets.events.RowSelectionEvent;

public abstract class DataGridRenderer extends ResizeComposite implements HasId {
	public abstract void setRowCount(int rowCount);

	public abstract void insertHeaderColumn(int beforeIndex, Widget headerWidget, int width);

	public abstract void removeHeaderColumn(int index);

	/**
	 * Frozen and scrollable columns are handled by two parallel method sets, and each set takes
	 * its own column index. The scrollable counterpart of this method is insertScrollableColumn.
	 */
	public abstract void insertFrozenColumn(int beforeIndex, Widget headerWidget, int width, boolean autoWidth);

	public abstract void removeFrozenColumn(int index);

	public abstract void setFrozenColumnWidth(int index, int width);

	public abstract void insertScrollableColumn(int beforeIndex, Widget headerWidget, int width, boolean autoWidth);

	public abstract void removeScrollableColumn(int index);

	public abstract void setScrollableColumnWidth(int index, int width);

	/**
	 * The natural width of a column, fitting its contents (see {@link HasAutoWidth}).
	 */
	public abstract int getFrozenColumnAutoWidth(int index);

	/**
	 * Scrollable counterpart of getFrozenColumnAutoWidth; index counts only the scrollable
	 * columns.
	 */
	public abstract int getScrollableColumnAutoWidth(int index);

	public abstract void setRowSelected(int rowIndex, boolean selected);

	public abstract void setRowColor(int rowIndex, String color);

	public abstract void setRowHeaderFocused(int rowIndex, boolean focused);

	/**
	 * Data widgets are placed by row and column. There is one setter each for the header,
	 * scrollable and frozen areas, and each setter's column index refers to its own area.
	 */
	public abstract void setHeaderDataWidget(int rowIndex, int columnIndex, Widget w);

	public abstract void setScrollableDataWidget(int rowIndex, int columnIndex, Widget w);

	public abstract void setScrollableFooterWidget(int columnIndex, Widget w);

	public abstract void setScrollableFilterWidget(int columnIndex, Widget w);

	public abstract void setFrozenDataWidget(int rowIndex, int columnIndex, Widget w);

	public abstract void setFrozenFooterWidget(int columnIndex, Widget w);

	public abstract void setFrozenFilterWidget(int columnIndex, Widget w);

	public abstract void setGridSpecificWidget(Widget widget);

	public abstract void setFilterSpecificWidget(Widget widget);

	public abstract void setFilterVisible(boolean filterVisible);

	public abstract boolean isFilterVisible();

	public abstract void setFooterVisible(boolean footerVisible);

	public abstract boolean isFooterVisible();

	public abstract void setScrollWidget(Widget scrollWidget);

	public abstract Widget getScrollWidget();

	public abstract void setStatusWidget(Widget w);

	public abstract Widget getStatusWidget();

	public abstract void setContextMenuCallback(ContextMenuCallback callback);

	public abstract void addHiddenWidget(Widget w);

	public abstract void removeHiddenWidget(Widget w);

	public abstract void setDragListener(DragListener listener);

	public abstract void setDropListener(DropListener listener);

	public abstract void makeRowVisible(int row);

	public abstract void setPersonalizationAllowed(boolean personalizationAllowed, boolean hasPersonalizationChanged);

	/**
	 * Receives the position of a context menu gesture together with the row and column it hit, and
	 * returns a boolean to the renderer.
	 */
	public interface ContextMenuCallback {

		boolean onContextMenu(int x, int y, int row, int column);
	}

	public interface DragListener {

		DragData<?> onDragStart(int row);
	}

	/**
	 * canDrop tests a MIME type string against a target row. onDrop receives the dragged DragData
	 * and the row it was dropped on.
	 */
	public interface DropListener {

		boolean canDrop(String mime, int row);

		void onDrop(DragData<?> data, int row);
	}

	/**
	 * The id lives on the root DOM element rather than in a field. That element exists only after
	 * the subclass has called initWidget, because a Composite has no element before then.
	 */
	@Override
	public void setId(String id) {
		getElement().setId(id);
	}

	@Override
	public String getId() {
		return getElement().getId();
	}

	/**
	 * Each registration goes through addHandler, so these handlers only receive events fired on
	 * this widget. Removing the returned HandlerRegistration detaches the handler.
	 */
	public HandlerRegistration addColumnMoveHandler(ColumnMoveEvent.Handler handler) {
		return addHandler(handler, ColumnMoveEvent.getType());
	}

	public HandlerRegistration addColumnResizeHandler(ColumnResizeEvent.Handler handler) {
		return addHandler(handler, ColumnResizeEvent.getType());
	}

	public HandlerRegistration addRowSelectionHandler(RowSelectionEvent.Handler handler) {
		return addHandler(handler, RowSelectionEvent.getType());
	}

	public HandlerRegistration addRowCountChangeHandler(RowCountChangeEvent.Handler handler) {
		return addHandler(handler, RowCountChangeEvent.getType());
	}

	public HandlerRegistration addRecordNavigationHandler(RecordNavigationEvent.Handler handler) {
		return addHandler(handler, RecordNavigationEvent.getType());
	}

	/**
	 * This uses addHandler rather than addDomHandler, so the browser event is not sunk here. The
	 * handler hears only MouseWheelEvents that are fired on this widget.
	 */
	public HandlerRegistration addMouseWheelHandler(MouseWheelHandler handler) {
		return addHandler(handler, MouseWheelEvent.getType());
	}

	public HandlerRegistration addRowHeaderClickHandler(RowHeaderClickEvent.Handler handler) {
		return addHandler(handler, RowHeaderClickEvent.getType());
	}
}
