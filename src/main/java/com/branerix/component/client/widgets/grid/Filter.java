package com.branerix.component.client.widgets.grid;

import java.util.List;

/**
 * Filters the rows of a {@link DataGrid}. The grid passes the active column filters of its visible
 * columns on every change, and asks for the filtered rows whenever the data is filtered again.
 *
 * @param <T> the row type
 */
public interface Filter<T> {

  /**
   * @param filters the active column filters, in column order
   */
  void onFilterChanged(List<ColumnFilter<T>> filters);

  /**
   * @param data the master list of rows; it is not changed
   * @return a new list holding the rows that pass the filter, in their original order
   */
  List<T> filterData(List<T> data);
}
