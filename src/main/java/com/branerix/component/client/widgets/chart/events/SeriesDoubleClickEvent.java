package com.branerix.component.client.widgets.chart.events;

import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.shared.EventHandler;
import com.branerix.component.client.widgets.chart.Series;

/**
 * Represents data point double click event on series.
 * 
 * @param <T>
 *            The type of the x-axis values of the series.
 * 
 */
public class SeriesDoubleClickEvent<T> extends
		SeriesEvent<T, SeriesDoubleClickEvent.Handler, DoubleClickEvent> {
	/**
	 * The series double click event handler type.
	 */
	public interface Handler extends EventHandler {
		/**
		 * Called when series being double clicked on.
		 * 
		 * @param event
		 *            A {@link SeriesEvent}
		 */
		void onSeriesDoubleClicked(SeriesDoubleClickEvent<?> event);
	}

	/**
	 * One shared Type instance. Registration and dispatch match handlers by this object, so it
	 * must be created exactly once.
	 */
	private static final Type<Handler> TYPE = new Type<Handler>();

	public SeriesDoubleClickEvent(DoubleClickEvent e,
			Series<? extends T, ?> series, T x, Number y) {
		super(e, series, x, y);
	}

	@Override
	public Type<Handler> getAssociatedType() {
		// This must return the same object as getType() for registered handlers to be reached.
		return TYPE;
	}

	/**
	 * Returns the mouse double click type.
	 * 
	 * @return the mouse double click type
	 */
	public static Type<Handler> getType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		// The bus calls this for each handler registered under TYPE.
		handler.onSeriesDoubleClicked(this);
	}

	/**
	 * Returns the associated double click event.
	 * 
	 * @return The associated double click event.
	 */
	public DoubleClickEvent getDoubleClickEvent() {
		return getEvent();
	}
}
