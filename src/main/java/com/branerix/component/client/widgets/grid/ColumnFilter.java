/*
 * Pairs a filterable column with the filter operator applied to it.
 */
package com.branerix.component.client.widgets.grid;

public interface ColumnFilter<T> {

	IsFilterableColumn<T> getColumn();

	FilterOperator getOperator();
}
