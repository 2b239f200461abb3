package com.branerix.component.client.widgets.container;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.ui.Widget;

/**
 * Represents a dock widget resized event.
 * 
 * 
 */
public class DockWidgetResizedEvent
	extends GwtEvent<DockWidgetResizedEvent.Handler>
	{
	/**
	 * One shared type for all instances. Handlers registered under getType() receive every
	 * DockWidgetResizedEvent.
	 */
	private static final Type<Handler> TYPE = new Type<Handler>();

	private final Widget m_widget;
	/**
	 * This is the key under which DockPanelPersonalizerJSON stores the size, so it must match the
	 * names used when moving widgets.
	 */
	private final String m_name;
	private final int m_size;

	/**
	 * Creates a new dock widget resized event.
	 * 
	 * @param widget
	 *            The widget whose size was changed.
	 * @param name
	 *            The name of the widget whose size was changed.
	 * @param size
	 *            The new size.
	 */
	public DockWidgetResizedEvent(Widget widget, String name, int size)
		{
		m_widget = widget;
		m_name = name;
		m_size = size;
		}

	/**
	 * Gets the widget whose size was changed.
	 * 
	 * @return The widget.
	 */
	public Widget getWidget()
		{
		return m_widget;
		}

	/**
	 * The weird private data name string.
	 * 
	 * @return The name.
	 */
	public String getName()
		{
		return m_name;
		}

	/**
	 * @return The new size of the widget in global pixels.
	 */
	public int getSize()
		{
		return m_size;
		}

	@Override
	public Type<Handler> getAssociatedType()
		{
		return TYPE;
		}

	/**
	 * Get the type associated with this event.
	 * 
	 * @return returns the handler type
	 */
	public static Type<Handler> getType()
		{
		return TYPE;
		}

	@Override
	protected void dispatch(Handler handler)
		{
		// Called by the event bus once for each handler registered under TYPE.
		handler.onWidgetResized(this);
		}

	/**
	 * Handler for the dock widget resized event.
	 */
	public interface Handler
		extends
		EventHandler
		{
		/**
		 * Method called when a dock widget resized event is fired.
		 * 
		 * @param event
		 *            The dock widget resized event.
		 */
		void onWidgetResized(DockWidgetResizedEvent event);
		}
	}
