package com.branerix.component.client.widgets.grid;

/**
 * The sort direction of a column. NEUTRAL means the column takes no part in sorting.
 */
public enum SortOperator {
  ASCENDING, DESCENDING, NEUTRAL
}
