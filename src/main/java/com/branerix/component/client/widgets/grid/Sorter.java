package com.branerix.component.client.widgets.grid;

import java.util.List;

/**
 * Sorts the rows of a {@link DataGrid}. The grid passes the active column sortings of its visible
 * columns on every change, and then has the rows sorted in place.
 *
 * @param <T> the row type
 */
public interface Sorter<T> {

  /**
   * @param sortings the active column sortings; the first one is the primary sort key
   */
  void onSortingChanged(List<ColumnSorting<T>> sortings);

  /**
   * @param data the rows to sort in place
   */
  void sortData(List<T> data);
}
