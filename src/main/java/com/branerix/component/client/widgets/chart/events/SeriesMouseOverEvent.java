package com.branerix.component.client.widgets.chart.events;

import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.shared.EventHandler;
import com.branerix.component.client.widgets.chart.Series;

/**
 * Represents data point mouse over event on series.
 * 
 * @param <T>
 *            The type of the x-axis values of the series.
 * 
 */
public class SeriesMouseOverEvent<T> extends
		SeriesEvent<T, SeriesMouseOverEvent.Handler, MouseOverEvent> {
	/**
	 * The series mouse over event handler type.
	 */
	public interface Handler extends EventHandler {
		/**
		 * Called when series mouse over.
		 * 
		 * @param event
		 *            A {@link SeriesEvent}
		 */
		void onSeriesMouseOver(SeriesMouseOverEvent<?> event);
	}

	/**
	 * One shared Type instance. getType() and getAssociatedType() must return it, because handlers
	 * are matched by this object.
	 */
	private static final Type<Handler> TYPE = new Type<Handler>();

	public SeriesMouseOverEvent(MouseOverEvent e,
			Series<? extends T, ?> series, T x, Number y) {
		super(e, series, x, y);
	}

	@Override
	public Type<Handler> getAssociatedType() {
		// This must stay the same instance as getType(), or registered handlers are skipped.
		return TYPE;
	}

	/**
	 * Returns the mouse over type.
	 * 
	 * @return the mouse over type
	 */
	public static Type<Handler> getType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.onSeriesMouseOver(this);
	}

	/**
	 * Returns the associated mouse over event.
	 * 
	 * @return The associated mouse over event.
	 */
	public MouseOverEvent getMouseOverEvent() {
		// W is bound to MouseOverEvent, so no cast is needed.
		return getEvent();
	}
}
