package com.branerix.component.client.widgets.grid;

import com.google.gwt.user.client.ui.Widget;

/**
 * Modifies all cells in a column.
 */
public interface ColumnModifier<T> {

	/**
	 * Modify a widget.
	 * 
	 * @param w
	 *            the original widget
	 * @param cell
	 *            cell the widget is attached to
	 * @return the replacement widget, possibly the original if no modification
	 */
	Widget modifyWidget(Widget w, Column.DataCell<T> cell);
}
