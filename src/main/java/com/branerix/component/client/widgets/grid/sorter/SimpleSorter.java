package com.branerix.component.client.widgets.grid.sorter;

import com.branerix.component.client.widgets.grid.ColumnSorting;
import com.branerix.component.client.widgets.grid.SortOperator;
import com.branerix.component.client.widgets.grid.Sorter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Client side sorter: compares rows by the first active column sorting, then by the next one on a
 * tie, and so on. DESCENDING reverses a column's order. The sort is stable, so rows that compare
 * equal keep their order.
 */
public class SimpleSorter<T> implements Sorter<T> {
  private List<ColumnSorting<T>> m_sortings = new ArrayList<ColumnSorting<T>>();

  private final Comparator<T> m_comparator = new Comparator<T>() {
    @Override
    public int compare(T o1, T o2) {
      for (final ColumnSorting<T> sorting : m_sortings) {
        final int result = sorting.getColumn().compareValues(o1, o2);
        if (result != 0) {
          return sorting.getOperator() == SortOperator.DESCENDING ? -result : result;
        }
      }
      return 0;
    }
  };

  @Override
  public void onSortingChanged(List<ColumnSorting<T>> sortings) {
    m_sortings = new ArrayList<ColumnSorting<T>>(sortings);
  }

  @Override
  public void sortData(List<T> data) {
    if (!m_sortings.isEmpty()) {
      Collections.sort(data, m_comparator);
    }
  }
}
