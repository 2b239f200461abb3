package com.branerix.component.client.widgets.chart.events;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.shared.EventHandler;
import com.branerix.component.client.widgets.chart.Series;

/**
 * Represents data point click event on series.
 * 
 * @param <T>
 *            The type of the x-axis values of the series.
 * 
 */
public class SeriesClickEvent<T> extends
		SeriesEvent<T, SeriesClickEvent.Handler, ClickEvent> {
	/**
	 * The series click event handler type.
	 */
	public interface Handler extends EventHandler {
		/**
		 * Called when series being clicked on.
		 * 
		 * @param event
		 *            A {@link SeriesEvent}
		 */
		void onSeriesClicked(SeriesClickEvent<?> event);
	}

	/**
	 * One shared Type instance for the class. Handlers are registered and looked up by this
	 * object, so getType() and getAssociatedType() must return the same instance.
	 */
	private static final Type<Handler> TYPE = new Type<Handler>();

	public SeriesClickEvent(ClickEvent e, Series<? extends T, ?> series, T x,
			Number y) {
		super(e, series, x, y);
	}

	@Override
	public Type<Handler> getAssociatedType() {
		return TYPE;
	}

	/**
	 * Returns the mouse click type.
	 * 
	 * @return the mouse click type
	 */
	public static Type<Handler> getType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		// The event bus calls this once for each handler registered under TYPE.
		handler.onSeriesClicked(this);
	}

	/**
	 * Returns the associated click event.
	 * 
	 * @return The associated click event.
	 */
	public ClickEvent getClickEvent() {
		// W is bound to ClickEvent, so no cast is needed.
		return getEvent();
	}
}
