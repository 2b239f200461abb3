package com.branerix.component.client.widgets.chart.events;

import com.google.gwt.event.dom.client.ContextMenuEvent;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.branerix.component.client.widgets.chart.Series;

/**
 * Represents data point context menu event on series.
 * 
 * @param <T>
 *            The type of the x-axis values of the series.
 * 
 */
public class SeriesContextMenuEvent<T> extends
		SeriesEvent<T, SeriesContextMenuEvent.Handler, ContextMenuEvent> {
	/**
	 * The series context menu event handler type.
	 */
	public interface Handler extends EventHandler {
		/**
		 * Called when the context menu is requested on a series.
		 * 
		 * @param event
		 *            A {@link SeriesEvent}
		 */
		void onSeriesContextMenu(SeriesContextMenuEvent<?> event);
	}

	/**
	 * This is the same GwtEvent.Type that the sibling classes reach as plain Type through
	 * inheritance. Handlers are found by this single instance.
	 */
	private static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<Handler>();

	public SeriesContextMenuEvent(ContextMenuEvent e,
			Series<? extends T, ?> series, T x, Number y) {
		super(e, series, x, y);
	}

	@Override
	public Type<Handler> getAssociatedType() {
		// This must stay identical to getType(), or handlers added under getType() are never
		// dispatched to.
		return TYPE;
	}

	/**
	 * Returns the series context menu type.
	 * 
	 * @return the series context menu type
	 */
	public static GwtEvent.Type<Handler> getType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.onSeriesContextMenu(this);
	}

	/**
	 * Returns the associated context menu event.
	 * 
	 * @return The associated context menu event.
	 */
	public ContextMenuEvent getContextMenuEvent() {
		// W is bound to ContextMenuEvent, so getEvent() already has the right type.
		return getEvent();
	}
}
