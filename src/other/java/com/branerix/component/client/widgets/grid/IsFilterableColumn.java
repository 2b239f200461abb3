/*
 * Column filtering contract: offers operators and a filter widget, tests values per operator, and
 * reports whether a filter is active.
 */
package com.branerix.component.client.widgets.grid;

import com.google.gwt.user.client.ui.Widget;

public interface IsFilterableColumn<T> {

	public FilterOperator[] getFilterOperators();

	public Widget getFilterWidget();

	public boolean matchesFilter(FilterOperator operator, T value);

	public boolean isFilterActive(FilterOperator operator);

}
