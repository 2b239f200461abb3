package com.branerix.component.client.widgets.container;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.branerix.component.client.widgets.container.DockLayoutContainer.DockPosition;

/**
 * Fired when the size of a dock panel changes.
 * 
 * 
 */
public class DockPanelResizedEvent
	extends GwtEvent<DockPanelResizedEvent.Handler>
	{
	/**
	 * One shared type for all instances. Handlers registered under getType() receive every
	 * DockPanelResizedEvent.
	 */
	private static final Type<Handler> TYPE = new Type<Handler>();

	private final DockPosition m_position;
	/**
	 * Measured across the docking direction, in pixels. DockPanelPersonalizerJSON stores it as the
	 * panel's saved size.
	 */
	private final int m_size;

	/**
	 * Creates a new dock panel resized event.
	 * 
	 * @param position
	 *            The position of the panel that was resized.
	 * @param size
	 *            The new size of the panel. It is the size normal to the direction the panel is docked. E.g. the height of a docked north panel or the width of a docked west panel.
	 */
	public DockPanelResizedEvent(DockPosition position, int size)
		{
		m_position = position;
		m_size = size;
		}

	/**
	 * Gets the position of the panel that was resized.
	 * 
	 * @return The position.
	 */
	public DockPosition getPosition()
		{
		return m_position;
		}

	/**
	 * Gets the new size of the panel in global pixels. It is the size normal to the direction the panel is docked. E.g. the height of a docked north panel or the width of a docked west panel.
	 * 
	 * @return The new size.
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
	 * Gets the type used to register with gwtEvent bus.
	 * 
	 * @return the type of this event
	 */
	public static Type<Handler> getType()
		{
		return TYPE;
		}

	@Override
	protected void dispatch(Handler handler)
		{
		// Called by the event bus once for each handler registered under TYPE.
		handler.onPanelResized(this);
		}

	/**
	 * Handler for a dock panel resized event.
	 */
	public interface Handler
		extends
		EventHandler
		{
		/**
		 * Method called when a dock panel resized event is fired.
		 * 
		 * @param event
		 *            The dock panel resized event.
		 */
		void onPanelResized(DockPanelResizedEvent event);
		}
	}
