package com.branerix.component.client.widgets.grid;

import com.google.gwt.user.client.ui.Widget;

/**
 * Shows the result of an {@link Aggregator} in the footer of a {@link ValueColumn}.
 *
 * @param <Aggregate> the aggregation result, <code>null</code> when the column has no aggregator
 */
public interface AggregationRenderer<Aggregate> {

  Widget render(Aggregate aggregate);
}
