package com.branerix.component.client.widgets.chart.events;

import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.shared.EventHandler;
import com.branerix.component.client.widgets.chart.Series;

/**
 * Represents data point mouse out event on series.
 * 
 * @param <T>
 *            The type of the x-axis values of the series.
 * 
 */
public class SeriesMouseOutEvent<T> extends
		SeriesEvent<T, SeriesMouseOutEvent.Handler, MouseOutEvent> {

	/**
	 * The series mouse out event handler type.
	 */
	public interface Handler extends EventHandler {
		/**
		 * Called when series mouse out.
		 * 
		 * @param event
		 *            A {@link SeriesEvent}
		 */
		void onSeriesMouseOut(SeriesMouseOutEvent<?> event);
	}

	/**
	 * One shared Type instance. getType() and getAssociatedType() must return it, because handlers
	 * are matched by this object.
	 */
	private static final Type<Handler> TYPE = new Type<Handler>();

	public SeriesMouseOutEvent(MouseOutEvent e,
			Series<? extends T, ?> series, T x, Number y) {
		super(e, series, x, y);
	}

	@Override
	public Type<Handler> getAssociatedType() {
		// This must stay the same instance as getType(), or registered handlers are skipped.
		return TYPE;
	}

	/**
	 * Returns the mouse out type.
	 * 
	 * @return the mouse out type
	 */
	public static Type<Handler> getType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.onSeriesMouseOut(this);
	}

	/**
	 * Returns the associated mouse out event.
	 * 
	 * @return The associated mouse out event.
	 */
	public MouseOutEvent getMouseOutEvent() {
		// W is bound to MouseOutEvent, so no cast is needed.
		return getEvent();
	}
}
