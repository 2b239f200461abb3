/*
 * Builds a movable, resizable window whose inner flow panel holds a fixed first child and a
 * container made of a title bar, a content panel and a status bar. That container is rebuilt
 * whenever the resize flags change. Content goes through setContent into setResizable, which picks
 * a content panel type from whether the widget is flexible in width and in height. Mouse events on
 * the window's own border choose a resize side, set the cursor and fire a resize-start event.
 * Title-bar clicks close the window, double-clicks toggle filling the parent, and drags are handed
 * to the title bar's handlers. Closing runs the before-close listeners in order and hides only if
 * none of them vetoes.
 */
package com.branerix.component.client.widgets.windows;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Frame;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.ProvidesResize;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.utils.Frames;
import com.branerix.component.client.widgets.HasFlexibleHeight;
import com.branerix.component.client.widgets.HasFlexibleWidth;
import com.branerix.component.client.widgets.container.ContainerUtils;
import com.branerix.component.client.widgets.container.FlowLayoutPanel;
import com.branerix.component.client.widgets.container.StatusBar;
import com.branerix.component.client.widgets.events.BeforeCloseListener;
import com.branerix.component.client.widgets.events.CloseEnabledChangeEvent;
import com.branerix.component.client.widgets.events.WindowDragStartEvent;
import com.branerix.component.client.widgets.events.WindowResizeStartEvent;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FramedWindow extends WindowBase 
{
    private static final Logger LOG = Logger.getLogger(FramedWindow.class.getName());

    private static final String STYLENAME = "FramedWindow";

    private final TitleBar m_titleBar;

    private final StatusBar m_statusBar;

    /**
     * Holds the element from Frames.createShim at index 0 and the layout container at index 1;
     * setResizable relies on that order.
     */
    private final FlowLayoutPanel m_inner;

    /**
     * Replaced by setResizable each time the flags change, so it must not be cached; it is
     * non-null once the constructor has run.
     */
    private SimplePanel m_content;

    /**
     * Passes onResize on to its single child when that child implements RequiresResize, and
     * otherwise does nothing.
     */
    private static class SimpleLayoutPanel extends SimplePanel implements RequiresResize, ProvidesResize
    {
	@Override
	public void onResize()
	{
	    if(getWidget() instanceof RequiresResize)
	    {
		((RequiresResize) getWidget()).onResize();
	    }
	}
    }

    /**
     * These three subclasses add no code; they only carry the HasFlexibleWidth and
     * HasFlexibleHeight markers that match the resize flags for the container built around them.
     */
    private static class SimpleLayoutPanelHorz extends SimpleLayoutPanel implements HasFlexibleWidth
    {
    }

    private static class SimpleLayoutPanelVert extends SimpleLayoutPanel implements HasFlexibleHeight
    {
    }

    private static class SimpleLayoutPanelHorzVert extends SimpleLayoutPanel implements HasFlexibleWidth, HasFlexibleHeight
    {
    }

    private boolean m_maximized = false;

    private boolean m_resizableHorz = false;

    private boolean m_resizableVert = false;

    private Frame m_shim;

    /**
     * Bounds saved by the title-bar double-click; m_oldLeft of -1 means no bounds are saved, and
     * only m_oldLeft is reset on restore.
     */
    private int m_oldLeft = -1;
    private int m_oldTop = -1;
    private int m_oldWidth = -1;
    private int m_oldHeight = -1;
    private ImageResource m_selectedImage = null;
    private ImageResource m_Image = null;
    
    /**
     * Consulted in registration order by close(); duplicates are kept and would be called twice.
     */
    private ArrayList<BeforeCloseListener<WindowBase>> m_beforeCloseListeners = new ArrayList<BeforeCloseListener<WindowBase>>();

    public FramedWindow(WindowManager windowManager, String title)
    {
	super(windowManager, null);

	addStyleName(STYLENAME);

	// Title bar
	m_titleBar = new TitleBar();
	m_titleBar.addCloseClickHandler(new ClickHandler()
	{
	    @Override
	    public void onClick(ClickEvent event)
	    {
		close();
	    }
	});
	// Acts only when the window is resizable both ways, e.g. a window at 40,30 sized 400x300
	// becomes 100% by 100% at 0,0, and a second double-click puts back 40px, 30px, 400px and
	// 300px.
	m_titleBar.addDomHandler(new DoubleClickHandler()
	{
	    @Override
	    public void onDoubleClick(DoubleClickEvent event)
	    {
		// Toggle between filling the parent and the previous bounds

		if(isResizableHorz() && isResizableVert())
		{
			Style style = FramedWindow.this.getElement().getStyle();
			// -1 means nothing is saved, so this branch saves the bounds and fills the parent; the
			// else branch restores them and clears the marker.
			if(m_oldLeft == -1)
			{
				m_oldLeft = FramedWindow.this.getElement().getOffsetLeft();
				m_oldTop = FramedWindow.this.getElement().getOffsetTop();
		    
				m_oldWidth = FramedWindow.this.getElement().getOffsetWidth();
				m_oldHeight = FramedWindow.this.getElement().getOffsetHeight();
		    
				style.setWidth(100.0, Style.Unit.PCT);
				style.setHeight(100.0, Style.Unit.PCT);
				style.setTop(0.0, Style.Unit.PX);
				style.setLeft(0.0, Style.Unit.PX);
			}
			else
			{
				style.setLeft(m_oldLeft, Style.Unit.PX);
				style.setTop(m_oldTop, Style.Unit.PX);
				style.setWidth(m_oldWidth, Style.Unit.PX);
				style.setHeight(m_oldHeight, Style.Unit.PX);
		    
				m_oldLeft = -1;
			}
		    
		    // Lets the children lay out again after the bounds change, on both branches.
		    onResize();
		}
	    }
	}
	, DoubleClickEvent.getType());

	// Status bar
	m_statusBar = new StatusBar();

	// Inner flow layout panel
	m_inner = new FlowLayoutPanel();
	m_inner.setStylePrimaryName("Inner");
	setWidget(m_inner);

	// Added before setResizable so it stays at index 0 and survives its removal loop.
	m_shim = Frames.createShim();
	m_inner.add(m_shim);

	// Builds the first container and content panel; this must come before setContent, which writes
	// into m_content.
	setResizable(true, true);
	setTitle(title);
	// Null arrays set the nostatus style, so a new window starts with no status panels.
	setStatusBar(null, null);

	// Sink events
	int eventsToSink = Event.MOUSEEVENTS;
	// Only these sunk mouse events reach onBrowserEvent.
	sinkEvents(eventsToSink);
    }

    @Override
    public void setId(String id)
    {
	super.setId(id);

	// Child ids are derived from the window id, e.g. "w1" gives "w1-title" and "w1-status".
	m_titleBar.setId(id + "-title");
	m_statusBar.setId(id + "-status");
    }

    protected void setTitleImage(Image image)
    {
	m_titleBar.setImage(image);
    }

    /**
     * The cancel command goes through close(), so before-close listeners can still veto it.
     */
    private final void enableCancelCommand()
    {
	setCancelCommand(new Command()
	{
	    @Override
	    public void execute()
	    {
		close();
	    }
	});
    }

    @Override
    public void onBrowserEvent(Event event)
    {
	switch (event.getTypeInt())
	{
	    case Event.ONMOUSEDOWN:
	    case Event.ONMOUSEMOVE:
	    {
		// Update cursor

		WindowResizeStartEvent.Side side = null;
		EventTarget target = event.getEventTarget();
		// Only events whose target is the window element itself, not one of its children, can pick
		// a side; elsewhere the cursor is cleared.
		if(Element.is(target) && Element.as(target) == getElement())
		{
		    int x = event.getClientX() - getAbsoluteLeft();
		    int y = event.getClientY() - getAbsoluteTop();
		    side = getResizeSide(getElement(), x, y);
		    // Without horizontal resizing, E and W are dropped and corners collapse to their N or
		    // S edge, e.g. NE becomes N.
		    if(side != null && !m_resizableHorz)
		    {
			switch (side)
			{
			    case E:
			    case W:
			    {
				side = null;
				break;
			    }
			    case NE:
			    case NW:
			    {
				side = WindowResizeStartEvent.Side.N;
				break;
			    }
			    case SE:
			    case SW:
			    {
				side = WindowResizeStartEvent.Side.S;
				break;
			    }
			    default:
			}
		    }
		    // Then, without vertical resizing, corners become E or W and N and S are dropped; with
		    // both flags off, NE goes to N and then to null.
		    if(side != null && !m_resizableVert)
		    {
			switch (side)
			{
			    case NE:
			    case SE:
			    {
				side = WindowResizeStartEvent.Side.E;
				break;
			    }
			    case NW:
			    case SW:
			    {
				side = WindowResizeStartEvent.Side.W;
				break;
			    }
			    case N:
			    case S:
			    {
				side = null;
				break;
			    }
			    default:
			}
		    }
		}
		// The cursor is the side's enum name plus "-resize", e.g. "SE-resize"; an empty string
		// clears it.
		getElement().getStyle().setProperty("cursor", side != null ? side.toString() + "-resize" : "");

		// Fire event

		if(side != null && event.getTypeInt() == Event.ONMOUSEDOWN)
		{
		    // Only a mouse down starts a resize; handlers get the side and the client coordinates
		    // where it began.
		    fireEvent(new WindowResizeStartEvent(side, event.getClientX(), event.getClientY()));

		    // Prevent the browser's default action

		    event.preventDefault();
		}
		break;
	    }
	}
	// Runs for every event, so the base handling still sees these mouse events.
	super.onBrowserEvent(event);
    }

    /**
     * Maps a point in element-relative pixels to the side whose 10-pixel band contains it, testing
     * the left and right bands first so corners win. For a 300x200 element, (295, 5) gives NE,
     * (150, 195) gives S and (150, 100) gives null.
     */
    private static WindowResizeStartEvent.Side getResizeSide(Element element, int x, int y)
    {
	final int MARGIN = 10;

	int width = element.getOffsetWidth();
	int height = element.getOffsetHeight();
	if(x < MARGIN)
	{
	    if(y < MARGIN)
	    {
		return WindowResizeStartEvent.Side.NW;
	    }
	    else if(height - y < MARGIN)
	    {
		return WindowResizeStartEvent.Side.SW;
	    }
	    else
	    {
		return WindowResizeStartEvent.Side.W;
	    }
	}
	else if(width - x < MARGIN)
	{
	    if(y < MARGIN)
	    {
		return WindowResizeStartEvent.Side.NE;
	    }
	    else if(height - y < MARGIN)
	    {
		return WindowResizeStartEvent.Side.SE;
	    }
	    else
	    {
		return WindowResizeStartEvent.Side.E;
	    }
	}
	else if(y < MARGIN)
	{
	    return WindowResizeStartEvent.Side.N;
	}
	else if(height - y < MARGIN)
	{
	    return WindowResizeStartEvent.Side.S;
	}
	else
	{
	    // Default is no resizing
	    return null;
	}
    }

    public HandlerRegistration addDragStartHandler(WindowDragStartEvent.Handler handler)
    {
	return m_titleBar.addDragStartHandler(handler);
    }

    public HandlerRegistration addResizeStartHandler(WindowResizeStartEvent.Handler handler)
    {
	return addHandler(handler, WindowResizeStartEvent.getType());
    }

    public void setResizable(boolean horzResizable, boolean vertResizable)
    {
	// Save widget

	Widget w = null;
	// Null on the first call from the constructor, before any content panel exists.
	if(m_content != null)
	{
	    w = m_content.getWidget();
	}

	// Remove widgets

	while (m_inner.getWidgetCount() > 1)
	{
	    // Index 0 is kept; everything after it, the old container, is discarded.
	    m_inner.remove(1);
	}
	// The bars are detached and their inline position and size are cleared so the new container
	// starts from unstyled bars.
	m_titleBar.removeFromParent();
	clearPositioning(m_titleBar);
	m_statusBar.removeFromParent();
	clearPositioning(m_statusBar);

	// Set resizable

	m_resizableHorz = horzResizable;
	m_resizableVert = vertResizable;

	// Add widgets

	if(!m_resizableHorz && !m_resizableVert)
	{
	    // With neither flag set, a plain panel is used and the inner panel is left to size itself
	    // to its content.
	    m_content = new SimpleLayoutPanel();

	    m_inner.setWidth("");
	    m_inner.setHeight("");

	    setStyleDependentName("resizable", false);
	}
	else
	{
	    // Both flags give HorzVert, horizontal only gives Horz, and vertical only gives Vert.
	    m_content = m_resizableHorz ? m_resizableVert ? new SimpleLayoutPanelHorzVert() : new SimpleLayoutPanelHorz() : new SimpleLayoutPanelVert();

	    setStyleDependentName("resizable", true);
	}
	m_content.setStylePrimaryName("Content");

	Widget container = ContainerUtils.createContainer(m_titleBar, m_content, m_statusBar, false);
	container.setStylePrimaryName("Container");
	m_inner.add(container);

	// Each flexible axis is stretched to 100% through the container, the inner panel and the kept
	// widget.
	if(m_resizableHorz)
	{
	    container.setWidth("100%");
	    m_inner.setWidth("100%");
	    if(w != null)
	    {
		w.setWidth("100%");
	    }
	}
	if(m_resizableVert)
	{
	    container.setHeight("100%");
	    m_inner.setHeight("100%");
	    if(w != null)
	    {
		w.setHeight("100%");
	    }
	}

	// Restore widget

	if(w != null)
	{
	    // The saved widget moves into the new content panel and the old panel is dropped.
	    m_content.add(w);
	}
    }

    private static void clearPositioning(Widget w)
    {
	Style style = w.getElement().getStyle();
	style.clearPosition();
	style.clearLeft();
	style.clearTop();
	style.clearBottom();
	style.clearRight();
	style.clearWidth();
	style.clearHeight();
    }

    public void setStatusBar(int[] widths, HasHorizontalAlignment.HorizontalAlignmentConstant[] alignments)
    {
	// nostatus is set when either array is null or empty, e.g. widths {100} with null alignments
	// still hides the bar.
	setStyleDependentName("nostatus", widths == null || widths.length == 0 || alignments == null || alignments.length == 0);

	m_statusBar.setPanels(widths, alignments);
    }

    public void setStatusBarText(int index, String text)
    {
	m_statusBar.setText(index, text);
    }

    public void setStatusBarText(int index, String text, String tooltip)
    {
	m_statusBar.setText(index, text, tooltip);
    }

    public void setStatusBarWidget(int index, Widget w)
    {
	m_statusBar.setWidget(index, w);
    }

    public Widget getStatusBarWidget(int index)
    {
	return m_statusBar.getWidget(index);
    }

    public boolean isResizableHorz()
    {
	return m_resizableHorz;
    }

    public boolean isResizableVert()
    {
	return m_resizableVert;
    }

    private void updateTitleBar()
    {
	// The title area shows when there is title text, a close button, or the window is maximized;
	// otherwise the notitle style is set.
	boolean show = !m_titleBar.getText().isEmpty() || m_titleBar.hasCloseButton() || m_maximized;
	setStyleDependentName("notitle", !show);
    }

    @Override
    public void setTitle(String title)
    {
	super.setTitle(title);

	m_titleBar.setText(title);
	updateTitleBar();
    }

    public void show()
    {
	getWindowManager().showWindow(this);
    }

    public void showModal(FramedWindow owner)
    {
	// Set before the manager shows the window, and only for modal windows.
	enableCancelCommand();

	getWindowManager().showModalWindow(this, owner);
    }

    @Override
    public void setContent(Widget a_content)
    {
	// The widget goes into the current panel first, so setResizable saves it and moves it into the
	// panel it builds for the new flags.
	m_content.setWidget(a_content);
	setResizable(a_content instanceof HasFlexibleWidth, a_content instanceof HasFlexibleHeight);
    }

    public Widget getContent()
    {
	return m_content.getWidget();
    }

    public boolean hasCloseButton()
    {
	return m_titleBar.hasCloseButton();
    }

    public void setCloseButton(boolean visible)
    {
	// Does nothing, and fires no event, when the visibility is unchanged.
	if(visible != m_titleBar.hasCloseButton())
	{
	    m_titleBar.setCloseButton(visible);
	    updateTitleBar();

	    fireEvent(new CloseEnabledChangeEvent(visible));
	}
    }

    public void setMaximized(boolean maximized)
    {
	m_maximized = maximized;
	setStyleDependentName("maximized", m_maximized);
	updateTitleBar();

	onResize();
    }

    public boolean isMaximized()
    {
	return m_maximized;
    }

    public void setSize(int width, int height)
    {
	setWidth(width + "px");
	setHeight(height + "px");
	// Sizes are applied in pixels, then the children lay out again.
	onResize();
    }
    
    public void addBeforeCloseHandler(BeforeCloseListener<WindowBase> a_listener)
    {
	m_beforeCloseListeners.add(a_listener);
    }

    public final void close()
    {
	boolean proceed = true;
	// Listeners run in registration order; the first that returns false stops the rest and the
	// window stays open. With no listeners the window hides.
	for(BeforeCloseListener<WindowBase> listener: m_beforeCloseListeners)
	{
	    if(!listener.onBeforeClose(this))
	    {
		proceed = false;
		break;
	    }
	}
	    
	if(proceed)
	{
	    hide();
	}
    }

    public void onWindowActivated(boolean a_doFocus)
    {
	if (a_doFocus) {
	    // Deferred so focus is restored after the current event finishes; any exception is logged
	    // as a warning instead of being thrown.
	    Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
		@Override
		public void execute() {
		    try
		    {
			restoreFocus(false);
		    }
		    catch (Exception ex)
		    {
			LOG.log(Level.WARNING, "Unable to focus previously focused element", ex);
		    }
		}
	    });
	}
    }
    
    public void activateWindow() {
	// Does nothing when the window has no manager.
	if (getWindowManager() != null)
	    getWindowManager().bringToFront(this);
    }

    public HandlerRegistration addCloseEnabledChangeHandler(CloseEnabledChangeEvent.Handler handler)
    {
	return addHandler(handler, CloseEnabledChangeEvent.getType());
    }
    
    public boolean hasChildWindows()
    {
	return getWindowManager().hasChildWindows(this);
    }

	public ImageResource getSelectedImage() {
		return m_selectedImage;
	}

	public void setSelectedImage(ImageResource selectedImage) {
		this.m_selectedImage = selectedImage;
	}

	public ImageResource getImage() {
		return m_Image;
	}

	public void setImage(ImageResource image) {
		this.m_Image = image;
	}	
}
