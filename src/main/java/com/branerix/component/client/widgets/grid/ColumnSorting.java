/*
 * Pairs a sortable column with the sort operator applied to it.
 */
package com.branerix.component.client.widgets.grid;

public interface ColumnSorting<T> {

	IsSortableColumn<T> getColumn();

	SortOperator getOperator();
}
