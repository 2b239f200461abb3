/*
 * Column contract for ordering two cell values through compareValues.
 */
package com.branerix.component.client.widgets.grid;

public interface IsSortableColumn<T> {

	public int compareValues(T value0, T value1);



}
