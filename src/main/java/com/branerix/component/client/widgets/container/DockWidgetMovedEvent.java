package com.branerix.component.client.widgets.container;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.widgets.container.DockLayoutContainer.DockPosition;

/**
 * Represents a dock widget moved event.
 * 
 * 
 */
public class DockWidgetMovedEvent
	extends GwtEvent<DockWidgetMovedEvent.Handler>
	{
	/**
	 * One shared type for all instances. Handlers registered under getType() receive every
	 * DockWidgetMovedEvent.
	 */
	private static final Type<Handler> TYPE = new Type<Handler>();

	private final Widget m_widget;
	private final String m_name;
	/**
	 * When true, DockPanelPersonalizerJSON ignores toPosition and toIndex and instead records
	 * fromPosition and fromIndex in its minimized list.
	 */
	private final boolean m_minimized;
	private final DockPosition m_fromPosition;
	/**
	 * Saved by DockPanelPersonalizerJSON as the index to remember for a minimized widget.
	 */
	private final int m_fromIndex;
	private final DockPosition m_toPosition;
	/**
	 * DockPanelPersonalizerJSON appends the name when this value is negative, and otherwise
	 * inserts it at this index.
	 */
	private final int m_toIndex;

	/**
	 * Creates a new dock widget moved event.
	 * 
	 * @param widget
	 *            The widget moved.
	 * @param name
	 *            The name of the widget.
	 * @param minimized
	 *            Whether the widget was minimized.
	 * @param fromPosition
	 *            From position.
	 * @param fromIndex
	 *            The original index of the widget in from position.
	 * @param toPosition
	 *            The new position.
	 * @param toIndex
	 *            The new index of the widget at it's new position.
	 */
	public DockWidgetMovedEvent(Widget widget, String name, boolean minimized, DockPosition fromPosition, int fromIndex, DockPosition toPosition, int toIndex)
		{
		m_widget = widget;
		m_name = name;
		m_minimized = minimized;
		m_fromPosition = fromPosition;
		m_fromIndex = fromIndex;
		m_toPosition = toPosition;
		m_toIndex = toIndex;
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
		handler.onWidgetMoved(this);
		}

	/**
	 * Gets the widget that was moved.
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
	 * @return True when the widget was minimized.
	 */
	public boolean isMinimized()
		{
		return m_minimized;
		}

	/**
	 * Gets the position the widget was moved from.
	 * 
	 * @return The from position.
	 */
	public DockPosition getFromPosition()
		{
		return m_fromPosition;
		}

	/**
	 * Gets the index in the from position the widget was moved from.
	 * 
	 * @return The index.
	 */
	public int getFromIndex()
		{
		return m_fromIndex;
		}

	/**
	 * Gets the position the widget moved to.
	 * 
	 * @return The to position.
	 */
	public DockPosition getToPosition()
		{
		return m_toPosition;
		}

	/**
	 * Gets the index in the to position that the widget moved to.
	 * 
	 * @return The index.
	 */
	public int getToIndex()
		{
		return m_toIndex;
		}

	/**
	 * Handler for dock widget moved events.
	 */
	public interface Handler
		extends
		EventHandler
		{
		/**
		 * Method called when a dock widget moved event is fired.
		 * 
		 * @param event
		 *            The dock widget moved event.
		 */
		void onWidgetMoved(DockWidgetMovedEvent event);
		}
	}
