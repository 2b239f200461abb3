/*
 * Keeps a copy of the latest column filter list and returns, in their original order, the rows
 * that every filter's column accepts for that filter's operator. Until onFilterChanged is called,
 * or when the list is empty, every row passes.
 */
package com.branerix.component.client.widgets.grid.filter;

import com.branerix.component.client.widgets.grid.ColumnFilter;
import com.branerix.component.client.widgets.grid.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Client side filter: a row passes when it matches the operator of every active column filter.
 */
public class SimpleFilter<T> implements Filter<T> {
  private List<ColumnFilter<T>> m_filters = new ArrayList<ColumnFilter<T>>();

  @Override
  public void onFilterChanged(List<ColumnFilter<T>> filters) {
    // The list is copied, so later changes to the caller's list have no effect here.
    m_filters = new ArrayList<ColumnFilter<T>>(filters);
  }

  @Override
  public List<T> filterData(List<T> data) {
    final List<T> result = new ArrayList<T>();
    for (final T row : data) {
      if (matches(row)) {
        result.add(row);
      }
    }
    return result;
  }

  private boolean matches(T row) {
    for (final ColumnFilter<T> filter : m_filters) {
      // Stops at the first filter that rejects the row, so later filters are not evaluated.
      if (!filter.getColumn().matchesFilter(filter.getOperator(), row)) {
        return false;
      }
    }
    return true;
  }
}
