package com.branerix.component.client.widgets.chart.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.branerix.component.client.widgets.chart.Series;

/**
 * Represents data point events on series.
 * 
 * @param <T>
 *            The type of the x-axis values of the series.
 * @param <H>
 *            The type of {@link EventHandler}.
 * @param <W>
 *            The type of the wrapped {@link GwtEvent}.
 * 
 */
public abstract class SeriesEvent<T, H extends EventHandler, W extends GwtEvent<?>>
		extends GwtEvent<H> {
	/**
	 * The series may use a subtype of T for its x values, so any x it yields fits the declared T.
	 */
	private Series<? extends T, ?> m_series;
	private T m_x;
	private Number m_y;
	private W m_event;

	/**
	 * Values are stored exactly as given. Nothing here rejects null, and no setter exists, so they
	 * stay as constructed.
	 */
	public SeriesEvent(W e, Series<? extends T, ?> series, T x, Number y) {
		super();
		m_event = e;
		m_series = series;
		m_x = x;
		m_y = y;
	}

	@Override
	public abstract Type<H> getAssociatedType();

	/**
	 * Returns the associated series.
	 * 
	 * @return The associated series.
	 */
	public Series<?, ?> getSeries() {
		// The return type drops the x type, so callers needing T must use getSeriesX() instead.
		return m_series;
	}

	/**
	 * Returns x-axis value of the associated series.
	 * 
	 * @return x-axis value of the associated series.
	 */
	public T getSeriesX() {
		return m_x;
	}

	/**
	 * Returns y-axis value of the associated series.
	 * 
	 * @return y-axis value of the associated series.
	 */
	public Number getSeriesY() {
		return m_y;
	}

	/**
	 * Returns the associated event.
	 * 
	 * @return The associated event.
	 */
	public W getEvent() {
		return m_event;
	}
}
