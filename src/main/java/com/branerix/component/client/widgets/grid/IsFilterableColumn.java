package com.branerix.component.client.widgets.grid;

import com.google.gwt.user.client.ui.Widget;

/**
 * The interface that lets the {@link DataGrid} know that the column is
 * filterable.
 * 
 * @param <T>
 *            the concrete column data type
 */
public interface IsFilterableColumn<T> {

	/**
	 * @return the filter operators that describe the behavior of the
	 *         {@link #getFilterWidget()}
	 */
	FilterOperator[] getFilterOperators();

	/**
	 * Return a widget that will be used in the filtering. If the behavior of
	 * the overall system requires more than one value (such as a range), the
	 * widget can be a layout widget that parents all the widgets internall.
	 * 
	 * The returned widget must implement each of the following:
	 * {@link HasValueChangeHandlers}, {@link Focusable} and
	 * {@link HasFocusHandlers}.
	 * 
	 * @return a widget that will be used in filtering
	 */
	Widget getFilterWidget();

	/**
	 * Match a value according to the filters.
	 * 
	 * @param operator
	 *            the filter operator
	 * @param data
	 *            the data object
	 * @return true if the data matches the filter
	 */
	boolean matchesFilter(FilterOperator operator, T data);

	/**
	 * @return true if this filter is set - false otherwise
	 */
	boolean isFilterActive(FilterOperator operator);
	
	/**
	 * Clear the filter widget and filtering properties.
	 */
	void clearFilterWidget();
}
