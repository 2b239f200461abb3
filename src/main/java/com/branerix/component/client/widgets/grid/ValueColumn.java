/*
 * Provides a column that extracts a typed value from each row and can render its footer from an
 * aggregate of those values. setAggregator stores a callback, and the final createFooterWidget
 * runs it over the given data or returns null when none is set. A null renderer removes the
 * footer.
 */
package com.branerix.component.client.widgets.grid;

import com.google.gwt.user.client.ui.Widget;

import java.util.Collection;

public abstract class ValueColumn<T, V> extends Column<T> {
	private interface RenderFooterCallback<T> {
		public Widget render(Collection<T> data);
	}

	private RenderFooterCallback<T> m_renderFooterCallback = null;

	public abstract V getValue(T object);

	@Override
	public final Widget createFooterWidget(Collection<T> data) {
		return (m_renderFooterCallback != null) ? m_renderFooterCallback.render(data) : null;
	}

	public <State, Aggregate> void setAggregator(
			final Aggregator<? super V, State, Aggregate> aggregator,
			final AggregationRenderer<? super Aggregate> renderer) {
		if (renderer == null) {
			m_renderFooterCallback = null;
		} else {
			m_renderFooterCallback = new RenderFooterCallback<T>() {
				@Override
				public Widget render(Collection<T> data) {
					Aggregate aggregate = null;

					// With no aggregator, the renderer still runs and receives a null aggregate;
					// otherwise the state is folded over each row's value in iteration order,
					// starting from initial, and then finalized.
					if (aggregator != null) {
						State state = aggregator.initial();

						for (T object : data) {
							state = aggregator.aggregate(state, getValue(object));
						}

						aggregate = aggregator.finalize(state);
					}

					return renderer.render(aggregate);
				}
			};
		}
	}
}
