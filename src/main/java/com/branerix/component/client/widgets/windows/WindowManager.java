package com.branerix.component.client.widgets.windows;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.branerix.component.client.widgets.events.WindowDragStartEvent;
import com.branerix.component.client.widgets.events.WindowResizeStartEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The area in which {@link FramedWindow}s are shown. It keeps their z-order, brings a window to the
 * front when it is pressed, moves a window by its title bar and resizes it by its borders, and keeps
 * a modal window, with a glass that blocks everything below it, above the other windows until it
 * closes.
 */
public class WindowManager extends AbsolutePanel
{
    private static final String STYLENAME = "WindowManager";

    /**
     * Modal windows and their glass stack above every other window.
     */
    private static final int MODAL_Z_INDEX = 1000;

    private static final List<WindowManager> s_managers = new ArrayList<WindowManager>();

    private static WindowManager s_default = null;

    /**
     * The shown windows, the front one last.
     */
    private final List<FramedWindow> m_windows = new ArrayList<FramedWindow>();

    /**
     * The owner of each shown modal window (null for a window modal to the whole area).
     */
    private final Map<FramedWindow, FramedWindow> m_owners = new HashMap<FramedWindow, FramedWindow>();

    private final Map<FramedWindow, HandlerRegistration[]> m_registrations = new HashMap<FramedWindow, HandlerRegistration[]>();

    private final SimplePanel m_glass = new SimplePanel();

    private HandlerRegistration m_tracking = null;

    public WindowManager()
    {
	setStylePrimaryName(STYLENAME);

	m_glass.setStyleName("gwt-PopupPanelGlass");
	Style glass = m_glass.getElement().getStyle();
	glass.setPosition(Style.Position.FIXED);
	glass.setLeft(0, Style.Unit.PX);
	glass.setTop(0, Style.Unit.PX);
	glass.setRight(0, Style.Unit.PX);
	glass.setBottom(0, Style.Unit.PX);
	m_glass.setVisible(false);
	add(m_glass);

	s_managers.add(this);
    }

    /**
     * Returns the manager whose area holds the element. For an element outside every manager, a
     * manager over the whole page is created once and returned.
     */
    public static WindowManager getWindowManager(Element element)
    {
	for (Element e = element; e != null; e = e.getParentElement())
	{
	    for (WindowManager manager : s_managers)
	    {
		if (manager.getElement() == e)
		{
		    return manager;
		}
	    }
	}
	if (s_default == null)
	{
	    s_default = new WindowManager();
	    s_default.addStyleName("WindowManager-page");
	    RootPanel.get().add(s_default);
	}
	return s_default;
    }

    /**
     * Shows the window in front of the others. A window that is not shown yet is centred in the area.
     */
    public void showWindow(final FramedWindow window)
    {
	if (!m_windows.contains(window))
	{
	    add(window, 0, 0);
	    int width = getOffsetWidth() > 0 ? getOffsetWidth() : Window.getClientWidth();
	    int height = getOffsetHeight() > 0 ? getOffsetHeight() : Window.getClientHeight();
	    setWidgetPosition(window, Math.max(0, (width - window.getOffsetWidth()) / 2), Math.max(0, (height - window.getOffsetHeight()) / 2));
	    m_windows.add(window);
	    m_registrations.put(window, new HandlerRegistration[] {
		window.addCloseHandler(new CloseHandler<WindowBase>()
		{
		    @Override
		    public void onClose(CloseEvent<WindowBase> event)
		    {
			onWindowClosed(window);
		    }
		}),
		window.addDomHandler(new MouseDownHandler()
		{
		    @Override
		    public void onMouseDown(MouseDownEvent event)
		    {
			bringToFront(window);
		    }
		}, MouseDownEvent.getType()),
		window.addDragStartHandler(new WindowDragStartEvent.Handler()
		{
		    @Override
		    public void onWindowDragStart(WindowDragStartEvent event)
		    {
			track(window, event.getX(), event.getY(), "");
		    }
		}),
		window.addResizeStartHandler(new WindowResizeStartEvent.Handler()
		{
		    @Override
		    public void onWindowResizeStart(WindowResizeStartEvent event)
		    {
			track(window, event.getX(), event.getY(), event.getSide().name());
		    }
		})});
	}
	bringToFront(window);
    }

    /**
     * Shows the window modal to its owner: until it closes, it stays in front and the windows below
     * it can't be used.
     */
    public void showModalWindow(FramedWindow window, FramedWindow owner)
    {
	m_owners.put(window, owner);
	showWindow(window);
    }

    /**
     * Brings the window to the front and activates it. A window with an open modal child window
     * hands the front to that child.
     */
    public void bringToFront(FramedWindow window)
    {
	FramedWindow child = getModalChild(window);
	if (child != null)
	{
	    bringToFront(child);
	    return;
	}
	m_windows.remove(window);
	m_windows.add(window);

	int glass = -1;
	for (int i = 0; i < m_windows.size(); ++i)
	{
	    boolean modal = m_owners.containsKey(m_windows.get(i));
	    int zIndex = (modal ? MODAL_Z_INDEX : 0) + 2 * i + 2;
	    m_windows.get(i).getElement().getStyle().setZIndex(zIndex);
	    glass = modal ? zIndex - 1 : glass;
	}
	m_glass.setVisible(glass >= 0);
	m_glass.getElement().getStyle().setZIndex(glass);

	window.onWindowActivated(true);
    }

    public boolean hasChildWindows(FramedWindow window)
    {
	return getModalChild(window) != null;
    }

    private FramedWindow getModalChild(FramedWindow owner)
    {
	for (Map.Entry<FramedWindow, FramedWindow> entry : m_owners.entrySet())
	{
	    if (entry.getValue() == owner && owner != null)
	    {
		return entry.getKey();
	    }
	}
	return null;
    }

    /**
     * Removes a closed window; its owner, or else the front window left, becomes active.
     */
    private void onWindowClosed(FramedWindow window)
    {
	for (HandlerRegistration registration : m_registrations.remove(window))
	{
	    registration.removeHandler();
	}
	FramedWindow owner = m_owners.remove(window);
	m_windows.remove(window);
	remove(window);

	if (owner != null && m_windows.contains(owner))
	{
	    bringToFront(owner);
	}
	else if (!m_windows.isEmpty())
	{
	    bringToFront(m_windows.get(m_windows.size() - 1));
	}
	else
	{
	    m_glass.setVisible(false);
	}
    }

    /**
     * Follows the mouse until its button is released: with no sides the window moves, otherwise the
     * named sides (N, S, E, W) of the window move with the pointer. A maximized window stays put.
     */
    private void track(final FramedWindow window, final int x, final int y, final String sides)
    {
	if (window.isMaximized() || m_tracking != null)
	{
	    return;
	}
	final int left = getWidgetLeft(window);
	final int top = getWidgetTop(window);
	final int width = window.getOffsetWidth();
	final int height = window.getOffsetHeight();
	m_tracking = Event.addNativePreviewHandler(new Event.NativePreviewHandler()
	{
	    @Override
	    public void onPreviewNativeEvent(Event.NativePreviewEvent event)
	    {
		NativeEvent e = event.getNativeEvent();
		int dx = e.getClientX() - x;
		int dy = e.getClientY() - y;
		if (event.getTypeInt() == Event.ONMOUSEMOVE)
		{
		    if (sides.isEmpty())
		    {
			setWidgetPosition(window, left + dx, top + dy);
		    }
		    else
		    {
			setWidgetPosition(window, left + (sides.contains("W") ? dx : 0), top + (sides.contains("N") ? dy : 0));
			window.setSize(width + (sides.contains("E") ? dx : sides.contains("W") ? -dx : 0),
				height + (sides.contains("S") ? dy : sides.contains("N") ? -dy : 0));
		    }
		    event.cancel();
		}
		else if (event.getTypeInt() == Event.ONMOUSEUP)
		{
		    m_tracking.removeHandler();
		    m_tracking = null;
		}
	    }
	});
    }
}
