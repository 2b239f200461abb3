package com.branerix.component.client.widgets.container;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.uibinder.client.UiChild;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.utils.SingleShotCommand;
import com.branerix.component.client.widgets.HasRestoreFocus;
import com.branerix.component.client.widgets.Toolbar;
import com.branerix.component.client.widgets.events.FocusChangeEvent;
import com.branerix.component.client.widgets.events.StateChangeEvent;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A container for toolbars. Can have a toolbar on the left side and a toolbar
 * on the right side. Allows dynamic resizing of the toolbar on the right side.
 * 
 */
public class ToolbarContainer extends Composite implements HasWidgets, RequiresResize
{
    private static final String STYLENAME_CONAINER = "ToolbarContainer";

    private static final String STYLENAME_SEPARATOR = "ToolbarResizeSeparator";

    /** The minimum width of a toolbar */
    private static final int MIN_TOOLBAR_WIDTH = 35;

    private final FlowPanel m_panel = new FlowPanel();

    private final ResizeSeparator m_resizeSeparator = new ResizeSeparator();

    private final boolean m_isVertical;

    private final HashMap<Toolbar, HandlerRegistration> m_handlers = new HashMap<Toolbar, HandlerRegistration>();

    private final HashMap<Toolbar, HandlerRegistration> m_focusHandlers = new HashMap<Toolbar, HandlerRegistration>();

    private Toolbar m_left = null;

    private Toolbar m_right = null;

    /** The position of the separator, measured from the right side (left side in RTL) */
    private int m_separatorPosition = -1;

    private HasRestoreFocus m_restoreFocus;

    /**
     * Index over the left toolbar's items followed by the right toolbar's items. -1 means none, so
     * the next focusNext lands on index 0.
     */
    private int m_focusedIndex = -1;

    /**
     * The private class used to draw the resize separator
     * 
     */
    private final class ResizeSeparator extends Widget
    {
        private boolean m_dragging = false;

        public ResizeSeparator()
        {
            setElement(Document.get().createDivElement());
            setStylePrimaryName(STYLENAME_SEPARATOR);
            sinkEvents(Event.ONMOUSEDOWN | Event.ONMOUSEUP | Event.ONMOUSEOVER | Event.ONMOUSEOUT | Event.ONMOUSEMOVE);
        }

        @Override
        public void onBrowserEvent(Event event)
        {
            switch (event.getTypeInt())
            {
                case Event.ONMOUSEDOWN:
                    // Capturing the mouse keeps move and up events coming to the separator while
                    // the pointer is dragged outside it.
                    DOM.setCapture(getElement());
                    m_dragging = true;
                    break;
                case Event.ONMOUSEUP:
                    DOM.releaseCapture(getElement());
                    if (m_dragging)
                    {
                        m_dragging = false;
                    }
                    break;
                case Event.ONMOUSEMOVE:
                    if (m_dragging)
                    {
                        // Converts the pointer to the stored measure: from the right edge in LTR,
                        // from the left in RTL. For example, container left 100, width 800,
                        // clientX 600 gives 500 from the left, which becomes 300 from the right in
                        // LTR.
                        int position = event.getClientX() - ToolbarContainer.this.getAbsoluteLeft();
                        // Measure from the right for LTR
                        if (!LocaleInfo.getCurrentLocale().isRTL())
                        {
                            position = ToolbarContainer.this.getOffsetWidth() - position;
                        }
                        m_separatorPosition = position;
                        // Lays out directly on every move so the toolbars follow the pointer while
                        // dragging.
                        doLayout();
                    }
                    break;
            }

            super.onBrowserEvent(event);
        }
    }

    public ToolbarContainer()
    {
        this(false);
    }

    public ToolbarContainer(boolean isVertical)
    {
        // Populate & initialize components
        m_isVertical = isVertical;
        initWidget(m_panel);

        // Add styles
        setStylePrimaryName(STYLENAME_CONAINER);

        // Configure dependent style names
        setStyleDependentName("vertical", m_isVertical);

        // Attach ARIA navigation role
        Roles.getNavigationRole().set(getElement());
        Roles.getNavigationRole().setAriaLabelProperty(getElement(), "Session Toolbar");
        // Add sinking for accessibility
        sinkEvents(Event.ONKEYDOWN);
    }

    @Override
    public void onBrowserEvent(Event event)
    {
        switch (event.getTypeInt())
        {
            case Event.ONKEYDOWN:
                switch (event.getKeyCode())
                {
                    case KeyCodes.KEY_TAB:
                        // Tab is only held back from the browser when restoreFocus reports that it
                        // handled focus. Otherwise normal tab order applies.
                        if (m_restoreFocus != null && m_restoreFocus.restoreFocus(true))
                        {
                            event.preventDefault();
                            event.stopPropagation();
                        }
                        // fall through to super
                        super.onBrowserEvent(event);
                        return;
                    case KeyCodes.KEY_LEFT:
                        event.preventDefault();
                        event.stopPropagation();
                        // Arrow keys move between enabled focusable items with wrap-around. 0
                        // starts the step counter.
                        focusPrevious(0);
                        // fall through to super
                        super.onBrowserEvent(event);
                        return;
                    case KeyCodes.KEY_RIGHT:
                        event.preventDefault();
                        event.stopPropagation();
                        focusNext(0);
                        // fall through to super
                        super.onBrowserEvent(event);
                        return;
                    default:
                        super.onBrowserEvent(event);
                        return;
                }
        }
        super.onBrowserEvent(event);
    }

    /**
     * At most one toolbar per side. A second toolbar for the same side throws
     * IllegalStateException.
     */
    @UiChild(limit = 2)
    public void add(Toolbar toolbar)
    {
        if (toolbar.isRightAligned())
        {
            if (m_right != null)
            {
                throw new IllegalStateException("ToolbarContainer already has a right toolbar");
            }

            if (!m_isVertical)
            {
                // The separator is added just before the right toolbar and only when horizontal.
                // The left toolbar is inserted at 0, so the order is left, separator, right
                // whichever is added first.
                m_panel.add(m_resizeSeparator);
            }
            m_right = toolbar;
            m_panel.add(m_right);
        }
        else
        {
            if (m_left != null)
            {
                throw new IllegalStateException("ToolbarContainer already has a left toolbar");
            }

            m_left = toolbar;
            m_panel.insert(m_left, 0);
        }

        // Register a change handler
        m_handlers.put(toolbar, toolbar.addStateChangeHandler(new StateChangeEvent.Handler()
        {
            public void onStateChange(StateChangeEvent event)
            {
                m_layoutCmd.schedule();
            }
        }));

        // Need to layout everything again
        m_layoutCmd.schedule();

        // add focus handler to toolbar
        m_focusHandlers.put(toolbar, toolbar.addFocusChangeHandler(new FocusChangeEvent.Handler()
        {
            @Override
            public void onFocusChange(FocusChangeEvent a_event)
            {
                // Records the position of the newly focused item in the combined left-then-right
                // index used by the arrow keys.
                ToolbarContainer.this.m_focusedIndex = getIndex(a_event.getCurrentWidget());
                Widget item = getWidget(m_focusedIndex);
                // Set focus only on items enabled and that implement focusable
                // interface
                if ((item instanceof Focusable) && (item instanceof HasEnabled))
                {
                    HasEnabled focusable = (HasEnabled)item;
                    if (focusable.isEnabled())
                    {
                        ((Focusable)item).setFocus(true);
                    }
                }
            }
        }));

        toolbar.setOrientation(m_isVertical);
    }

    /**
     * The command used to layout the toolbars
     */
    private final SingleShotCommand m_layoutCmd = new SingleShotCommand(new Scheduler.ScheduledCommand()
    {
        public void execute()
        {
            doLayout();
        }
    });

    private void doLayout()
    {
        // Don't need to do complicated layout stuff yet since we only
        // care about horizontal.
        if (m_isVertical)
        {
            // Vertical containers get no computed widths and no separator.
            return;
        }

        // Get the containers width
        int totalWidth = getOffsetWidth();
        // A width of 0 means the container has no size yet. Layout waits for a later resize or
        // state change.
        if (totalWidth <= 0)
        {
            // Hm, can't compute widths yet
            return;
        }

        int leftWidth = 0;
        int rightWidth = 0;
        boolean separatorVisible = false;

        if ((m_right != null) && (m_left != null))
        {
            // Selected how wide we want
            int maxRightWidth = m_right.getMaxWidth();
            // A negative maximum means the toolbar cannot report its width yet, so layout is
            // retried later instead of using it.
            if (maxRightWidth < 0)
            {
                // Not ready yet, need to schedule another layout
                m_layoutCmd.schedule();
                return;
            }

            // Layout the toolbar to be as wide as possible.
            int separatorWidth = m_resizeSeparator.getOffsetWidth();
            int availableWidth = totalWidth - separatorWidth;
            int minRight = MIN_TOOLBAR_WIDTH;
            // Leaves at least MIN_TOOLBAR_WIDTH for the left toolbar but never drops below that
            // minimum itself. Example: total 500, separator 5 gives available 495 and maxRight
            // 460.
            int maxRight = Math.max(availableWidth - MIN_TOOLBAR_WIDTH, MIN_TOOLBAR_WIDTH);

            // Initially set the position of the separator to the maximum width
            // of the right panel.
            int separatorPosition = ((m_separatorPosition == -1)) ? maxRightWidth : m_separatorPosition;

            // Clamp order matters: the last min keeps the right toolbar within its own maximum
            // even below minRight. With 495 available, position 480 and maxRightWidth 300: 460,
            // then 460, then 300; left gets 195.
            rightWidth = Math.min(Math.max(Math.min(separatorPosition, maxRight), minRight), maxRightWidth);
            leftWidth = Math.max(availableWidth - rightWidth, 0);
            separatorVisible = true;

            // Position the separator. This depends on if the layout is LTR or
            // RTL.
            Style style = m_resizeSeparator.getElement().getStyle();
            if (LocaleInfo.getCurrentLocale().isRTL())
            {
                // The separator sits rightWidth pixels in from the side holding the right toolbar.
                style.setLeft(rightWidth, Style.Unit.PX);
            }
            else
            {
                style.setRight(rightWidth, Style.Unit.PX);
            }
        }
        else if (m_right != null)
        {
            // Only a right widget.
            // Layout the toolbar to be as wide as possible.
            int maxRightWidth = m_right.getMaxWidth();
            if (maxRightWidth < 0)
            {
                // Not ready yet, need to schedule another layout
                m_layoutCmd.schedule();
                return;
            }
            // A single toolbar gets no separator and is only capped by the container width.
            rightWidth = Math.min(totalWidth, maxRightWidth);
        }
        else if (m_left != null)
        {
            // Only a left widget
            // Layout the toolbar to be as wide as possible.
            int maxLeftWidth = m_left.getMaxWidth();
            if (maxLeftWidth < 0)
            {
                // Not ready yet, need to schedule another layout
                m_layoutCmd.schedule();
                return;
            }
            leftWidth = Math.min(totalWidth, maxLeftWidth);
        }

        // Display the separator if required
        m_resizeSeparator.getElement().getStyle()
                .setVisibility(separatorVisible ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN);

        if (m_right != null)
        {
            // Position the toolbar containers
            m_right.setWidth(rightWidth + "px");
            // Do layout inside toolbar since we modify it's (outer) size
            m_right.onResize();
        }

        if (m_left != null)
        {
            // Position the toolbar containers
            m_left.setWidth(leftWidth + "px");
            // Do layout inside toolbar since we modify it's (outer) size
            m_left.onResize();
        }
    }

    public void add(Widget w)
    {
        // Only toolbars can be added, through add(Toolbar).
        throw new UnsupportedOperationException();
    }

    public void clear()
    {
        m_panel.clear();
        m_left = null;
        m_right = null;
        // Layout the container.
        m_panel.remove(m_resizeSeparator);
        m_layoutCmd.schedule();
        for (HandlerRegistration reg : m_handlers.values())
        {
            reg.removeHandler();
        }
        m_handlers.clear();
        for (HandlerRegistration reg : m_focusHandlers.values())
        {
            reg.removeHandler();
        }
        m_focusHandlers.clear();
    }

    public Iterator<Widget> iterator()
    {
        return m_panel.iterator();
    }

    public boolean remove(Widget w)
    {
        // Widgets that are not children of the panel are ignored and false is returned.
        if (m_panel.remove(w))
        {
            if (w == m_left)
            {
                m_left = null;
            }
            else if (w == m_right)
            {
                m_right = null;
                // Also remove the separator if there is no right widget.
                m_panel.remove(m_resizeSeparator);
            }

            HandlerRegistration reg = m_handlers.get(w);
            if (reg != null)
            {
                reg.removeHandler();
            }
            m_handlers.remove(w);
            HandlerRegistration focusReg = m_focusHandlers.remove(w);
            if (focusReg != null)
            {
                focusReg.removeHandler();
            }

            m_layoutCmd.schedule();

            return true;
        }
        return false;
    }

    private int getWidgetCount()
    {
        int count = 0;
        if (m_left != null)
        {
            count += m_left.getWidgetCount();
        }
        if (m_right != null)
        {
            count += m_right.getWidgetCount();
        }
        return count;
    }

    private int getIndex(Widget a_widget)
    {
        for (int i = 0; i < getWidgetCount(); ++i)
        {
            if (getWidget(i) == a_widget)
            {
                return i;
            }
        }
        return -1;
    }

    private Widget getWidget(int a_index)
    {
        if (m_left != null)
        {
            if (a_index < m_left.getWidgetCount())
            {
                return m_left.getWidget(a_index);
            }
            // Indices past the left toolbar's items continue into the right toolbar.
            return m_right.getWidget(a_index - m_left.getWidgetCount());
        }
        return m_right.getWidget(a_index);
    }

    private void focusNext(int cnt)
    {
        // Stops after 50 steps so the search ends when no enabled focusable item is found.
        if (++cnt > 50)
        {
            return;
        }
        ++m_focusedIndex;
        // Wraps from the last item back to the first.
        if (m_focusedIndex > getWidgetCount() - 1)
        {
            m_focusedIndex = 0;
        }

        Widget item = getWidget(m_focusedIndex);
        if ((item instanceof Focusable) && (item instanceof HasEnabled) && ((HasEnabled)item).isEnabled())
        {
            // focus the current element
            ((Focusable)item).setFocus(true);
        }
        else
        {
            // try with next element
            focusNext(cnt);
        }
    }

    private void focusPrevious(int cnt)
    {
        if (++cnt > 50)
        {
            return;
        }
        --m_focusedIndex;
        if (m_focusedIndex < 0 || m_focusedIndex > getWidgetCount() - 1)
        {
            m_focusedIndex = getWidgetCount() - 1;
        }

        Widget item = getWidget(m_focusedIndex);
        if ((item instanceof Focusable) && (item instanceof HasEnabled) && ((HasEnabled)item).isEnabled())
        {
            // focus the current element
            ((Focusable)item).setFocus(true);
        }
        else
        {
            // try with previous element
            focusPrevious(cnt);
        }
    }

    public void setRestoreFocus(HasRestoreFocus a_restoreFocus)
    {
        m_restoreFocus = a_restoreFocus;
    }

    public void setFocus()
    {
        // Resetting to -1 makes focusNext start at the first item.
        m_focusedIndex = -1;
        focusNext(0);
    }

    @Override
    public void onResize()
    {
        m_layoutCmd.schedule();
    }

    public void setId(String string)
    {
        getElement().setId(string);
        // The separator gets an id derived from the container's id.
        m_resizeSeparator.getElement().setId( string + "-resizeseparator");
    }
}
