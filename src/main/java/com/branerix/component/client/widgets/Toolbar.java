/*
 * A GWT toolbar that keeps its children in a logical list (m_widgets) and shows them in a
 * FlowPanel whose last child is an overflow button. After layout, it measures how far each child
 * reaches from the toolbar's start edge and caches the results. On resize it moves the trailing
 * children that don't fit into an overflow panel, which the button shows in a popup. Every insert,
 * remove or clear first closes the popup, drops the cache and returns the hidden children, then
 * re-fits and fires StateChangeEvent. When customizable, children can be dragged to reorder them
 * and, if hidable, removed through a context menu.
 */
package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.ContextMenuEvent;
import com.google.gwt.event.dom.client.ContextMenuHandler;
import com.google.gwt.event.dom.client.DragEnterEvent;
import com.google.gwt.event.dom.client.DragLeaveEvent;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasFocusHandlers;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.InsertPanel;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.user.client.ui.WidgetCollection;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.utils.AccessibilityUtils;
import com.branerix.component.client.utils.SingleShotCommand;
import com.branerix.component.client.utils.dnd.DragData;
import com.branerix.component.client.utils.dnd.DragDropHandler;
import com.branerix.component.client.utils.dnd.DragSource;
import com.branerix.component.client.utils.dnd.DropTarget;
import com.branerix.component.client.widgets.events.FocusChangeEvent;
import com.branerix.component.client.widgets.events.StateChangeEvent;
import com.branerix.component.client.widgets.menu.Menu;
import com.branerix.component.client.widgets.menu.SimpleMenuModel;
import com.branerix.component.client.widgets.windows.PopupWindow;

import java.util.HashMap;
import java.util.Iterator;

/**
 * While no resize is in progress, m_panel holds every child in the same order as m_widgets,
 * followed by the overflow button. Between resizes, a trailing run of children may sit in
 * m_overflowPanel instead. Public indices always refer to m_widgets, so they don't change when a
 * child moves into the overflow panel.
 */
public class Toolbar
    extends Composite
    implements RequiresResize, HasWidgets.ForIsWidget, InsertPanel.ForIsWidget
{

    /**
     * Added to the toolbar element as an extra style name while setRightAlignment(true) is in
     * effect.
     */
    public static final String STYLENAME_TOOLBAR_RIGHT = "ToolbarRight";

    private final static String STYLENAME_TOOLBAR = "Toolbar";
    private final static String STYLENAME_DIVIDER = "ToolbarDivider";
    private final static String STYLENAME_SEPARATOR = "ToolbarSeparator";
    private final static String STYLENAME_DROP_INDICATOR = "ToolbarDropIndicator";
    private final static String STYLENAME_OVERFLOW_BUTTON = "ToolbarOverflowButton";
    private final static String STYLENAME_OVERFLOW_PANEL = "ToolbarOverflowPanel";

    /**
     * Focus handler registration for each child that has focus handlers; remove and clear take
     * these out again.
     */
    private final HashMap<Widget, HandlerRegistration> m_handlers = new HashMap<Widget, HandlerRegistration>();
    /**
     * Drag source for each child that was inserted while the toolbar was customizable, other than
     * separators; kept here so remove can unregister it.
     */
    private final HashMap<Widget, DragSource> m_dragSources = new HashMap<Widget, DragSource>();
    /**
     * Context menu registration for each customizable child inserted as hidable; the drop code
     * also uses the presence of a key here to reinsert a moved widget with the same hidable flag.
     */
    private final HashMap<Widget, HandlerRegistration> m_contextMenuHandlers = new HashMap<Widget, HandlerRegistration>();

    private final FlowPanel m_panel = new FlowPanel();
    /**
     * The logical child list behind getWidget, getWidgetCount, getWidgetIndex and iterator; the
     * overflow button is never in it.
     */
    private final WidgetCollection m_widgets = new WidgetCollection(this);
    private boolean m_customizable = false;
    private boolean m_isRightAligned = false;
    private CustomizationProvider m_customizationProvider;

    private final static String DATA_PREFIX = "application/toolbarwidget-";

    private ToolbarDropTarget m_dropTarget = null;
    private DropIndicator m_dropIndicator;

    /**
     * Drag data type unique to this toolbar, built from DATA_PREFIX and s_count: the first toolbar
     * gets the prefix plus "0", the next the prefix plus "1". The drop target accepts only this
     * type, so children can only be dropped back into their own toolbar.
     */
    private final String m_datatype;
    private static int s_count = 0;
    /**
     * Offsets for the drop indicator: the horizontal path places it this far above the toolbar and
     * shifts it by half this width; the vertical path does the same with swapped axes.
     */
    private int m_dropImgWidth = 0;
    private int m_dropImgHeight = 0;
    private boolean m_isVertical = false;

    private final Button m_overflowButton = new Button();
    /**
     * Wraps m_overflowPanel inside the popup so the focus capture in OverflowPanel is active only
     * while the popup is shown.
     */
    private final OverflowPanel m_focusPanel = new OverflowPanel();
    private final FlowPanel m_overflowPanel = new FlowPanel();
    /**
     * Non-null only while the overflow popup is open; the close handler in showHiddenContent
     * resets it.
     */
    private PopupWindow m_overflowPopup = null;
    /**
     * For each logical index, how far that child's far edge lies from the toolbar's start edge, in
     * pixels. Null means the cache is stale and must be measured again before onResize can fit
     * children.
     */
    private int m_widgetsPosition[] = null;
    /**
     * Gives each OverflowPanel its own number, which keys its native focus listener on the shared
     * document element.
     */
    private static int s_overflowPanelCount = 0;

    /**
     * Slack in pixels that getMaxWidth adds, so the overflow button appears a little before the
     * content fills the toolbar.
     */
    private static final int RESIZE_MARGIN = 15;

    /**
     * Wraps updateWidgetsPosition so it runs from the scheduler instead of inline; onResize,
     * getMaxWidth and onLoad queue it.
     */
    private SingleShotCommand m_updateWidgetsPosition = new SingleShotCommand(new Scheduler.ScheduledCommand()
    {
        @Override
        public void execute()
        {
            updateWidgetsPosition();
        }
    });

    /**
     * Called after the user hides a child through its context menu or drops a dragged child, so
     * the owner can react to the new layout.
     */
    public interface CustomizationProvider
    {
        void onCustomization();
    }

    /**
     * Content of the overflow popup. While attached, it listens for focus and blur anywhere in the
     * document. It closes the popup when focus lands outside any toolbar, popup or menu element.
     */
    public class OverflowPanel
        extends FocusPanel
    {

        /**
         * This panel's number from s_overflowPanelCount; it names the property under which the
         * native listener is stored, so removal finds the right one.
         */
        private int m_count;

        public OverflowPanel()
        {
            ++Toolbar.s_overflowPanelCount;
            m_count = Toolbar.s_overflowPanelCount;
        }

        /**
         * Listens in the capture phase, so it sees focus and blur even though these events do not
         * bubble. It lets the event go on to its target.
         */
        private native void addFocusCaptureHandler(OverflowPanel panel, Element element, int count) /*-{
		function focusHandler(event)
		{
			panel.@com.branerix.component.client.widgets.Toolbar.OverflowPanel::onFocusCapture(Lcom/google/gwt/user/client/Event;)(event);
		};
		
		focusHandler["____gwtOverflowPanel"] = count;
		element["____gwtOverflowPanel" + count] = focusHandler;
	    element.addEventListener("focus", focusHandler, true); 
	    element.addEventListener("blur", focusHandler, true);
      }-*/;

        /**
         * Takes out the listener saved under the count-suffixed property, for both focus and blur.
         * It then searches element.specialEventListeners for focus and blur entries. In each list
         * it removes the first entry whose listener carries the same "____gwtOverflowPanel" tag
         * that addFocusCaptureHandler sets on focusHandler.
         */
        private native void removeFocusCaptureHandler(Element element, int count) /*-{
	    var handler = element["____gwtOverflowPanel" + count];
	    if (handler)
	    {
	    	element.removeEventListener("focus", handler, true);
	    	element.removeEventListener("blur", handler, true);
	    	delete element["____gwtOverflowPanel" + count];
	    }
	    var listeners = element.specialEventListeners || {};
	    var list = listeners['focus'] || [];
	    for(var i = 0; i < list.length; ++i)
	    {
	    	var current = list[i];
	    	if (current.listener["____gwtOverflowPanel"] == count)
	    	{
	    		list.splice(i, 1);
	    		break;
	    	}
	    };
	    
	    var list = listeners['blur'] || [];
	    for(var i = 0; i < list.length; ++i)
	    {
	    	var current = list[i];
	    	if (current.listener["____gwtOverflowPanel"] == count)
	    	{
	    		list.splice(i, 1);
	    		break;
	    	}
	    };
	    
      }-*/;

        /**
         * Walks from the event target up through its ancestors. The popup stays open if any
         * ancestor has the toolbar ARIA role, or has a class name containing "popup" or "menu" in
         * any letter case. For example, focus moving to a button inside an element with class
         * "MyPopupContent" keeps it open. Otherwise the popup is hidden. Targets that are not
         * elements are ignored.
         */
        protected void onFocusCapture(Event e)
        {
            EventTarget target = e.getEventTarget();

            if (Element.is(target))
            {
                Element element = Element.as(target);

                boolean hidePopup = true;

                for (Element e1 = element; e1 != null; e1 = e1.getParentElement())
                {
                    if ((Roles.getToolbarRole().getName().equals(e1.getAttribute("role"))) || (e1.getClassName().toLowerCase().contains("popup")) || (e1.getClassName().toLowerCase().contains("menu")))
                    {
                        hidePopup = false;
                        break;
                    }
                }

                if (hidePopup) hidePopup();

                return;
            }
        }

        /**
         * The capture listener is installed after the superclass attach, then focus moves into the
         * panel so the keyboard starts inside the popup.
         */
        @Override
        public void onAttach()
        {
            super.onAttach();
            addFocusCaptureHandler(this, Document.get().getDocumentElement(), m_count);
            setFocus(true);
        }

        /**
         * Focus is released before the superclass detach, and the document listener is removed
         * only after it.
         */
        @Override
        public void onDetach()
        {
            setFocus(false);
            super.onDetach();
            removeFocusCaptureHandler(Document.get().getDocumentElement(), m_count);
        }
    }

    /**
     * The overflow button starts hidden by CSS visibility, so it keeps its box in the row, and is
     * added as the panel's last child. Children inserted later go in front of it. The toolbar also
     * gets a fresh drag data type and its static ARIA role here.
     */
    public Toolbar()
    {
        initWidget(m_panel);
        setStylePrimaryName(STYLENAME_TOOLBAR);
        m_datatype = generateDataType();

        m_overflowPanel.setStyleName(STYLENAME_OVERFLOW_PANEL);
        m_overflowButton.addStyleDependentName(STYLENAME_OVERFLOW_BUTTON);
        m_overflowButton.addClickHandler(new ClickHandler()
        {
            public void onClick(ClickEvent event)
            {
                showHiddenContent();
            }
        });
        setWidgetVisible(m_overflowButton, false);
        m_panel.add(m_overflowButton);
        setStaticAria();
    }

    public Toolbar(boolean customizable)
    {
        this();
        setCustomizable(customizable);
    }

    /**
     * Always takes child 0 of the overflow panel and inserts it just before the overflow button,
     * so the hidden children return in their original order. For example, panel [A, B, button] and
     * overflow [C, D] become [A, B, C, D, button].
     */
    private void moveHiddenWidgetsIntoToolbar()
    {
        int numHidden = m_overflowPanel.getWidgetCount();
        for (int i = 0; i < numHidden; ++i)
        {
            Widget w = m_overflowPanel.getWidget(0);
            m_overflowPanel.remove(0);
            m_panel.insert(w, m_panel.getWidgetCount() - 1);
        }
    }

    /**
     * Leaves the cache as it was when the toolbar has no width yet. Children hidden with
     * setVisible(false) are shown for just the moment they are measured, so each gets a real
     * position.
     */
    private void updateWidgetsPosition()
    {
        int toolbarWidth = getOffsetWidth();

        if (toolbarWidth <= 0)
        {
            return;
        }

        int numVisible = getWidgetCount();
        m_widgetsPosition = new int[numVisible];

        final boolean isRTL = LocaleInfo.getCurrentLocale().isRTL();

        int value = 0;

        for (int i = 0; i < numVisible; ++i)
        {
            Widget w = getWidget(i);
            boolean visible = w.isVisible();

            if (!visible)
            {
                w.setVisible(true);
            }

            // In RTL the far edge is the child's left side, measured back from the toolbar's right
            // edge. For a toolbar at left 100 with width 500 and a child at left 450, the value is
            // 100 + 500 - 450 = 150.
            if (isRTL)
            {
                value = getAbsoluteLeft() + toolbarWidth - w.getAbsoluteLeft();
            }
            else
            {
                // In LTR the far edge is the child's right side: a child at left 250 with width
                // 40, in a toolbar at left 100, gives 250 + 40 - 100 = 190.
                value = (w.getAbsoluteLeft() + w.getOffsetWidth()) - this.getAbsoluteLeft();
            }

            if (!visible)
            {
                w.setVisible(false);
            }

            m_widgetsPosition[i] = value;
        }
    }

    /**
     * Vertical toolbars skip overflow handling entirely. Each call first undoes the previous fit
     * by closing the popup and returning every hidden child. The fit then runs again from the full
     * row.
     */
    @Override
    public void onResize()
    {
        if (m_isVertical) return;

        hidePopup();
        moveHiddenWidgetsIntoToolbar();

        // Without measurements the fit can't run yet, so this queues both the measurement and a
        // deferred second call of onResize, then returns.
        if (m_widgetsPosition == null)
        {
            m_updateWidgetsPosition.schedule();
            Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand()
            {

                @Override
                public void execute()
                {
                    onResize();
                }

            });
            return;
        }

        int maxContentsWidth = getMaxWidth();
        assert maxContentsWidth >= 0;
        // Overflow is needed when the measured content width, plus the margin, exceeds the panel's
        // current width.
        boolean hasHiddenItems = maxContentsWidth > m_panel.getOffsetWidth();

        setWidgetVisible(m_overflowButton, hasHiddenItems);
        if (!hasHiddenItems) return;

        // Room for children is the panel width minus the overflow button and a 4 px gap; a 500 px
        // panel with a 24 px button leaves 472.
        final int maxWidth = m_panel.getOffsetWidth() - m_overflowButton.getOffsetWidth() - 4;
        final int numItems = getWidgetCount();

        boolean visible = true;

        // Walks from the last child backwards and moves each one that reaches maxWidth or beyond
        // to the front of the overflow panel, so the overflow keeps row order. It stops at the
        // first child that fits. Removing index i leaves lower indices in m_panel unchanged, so
        // m_panel.getWidget(i) still matches m_widgetsPosition[i]. With positions [100, 250, 400,
        // 520] and maxWidth 472, only the last child moves.
        for (int i = numItems - 1; i >= 0; --i)
        {
            Widget w = m_panel.getWidget(i);
            int position = m_widgetsPosition[i];

            visible = position < maxWidth;

            if (!visible)
            {
                m_panel.remove(w);
                m_overflowPanel.insert(w, 0);
            }

            if (visible) break;
        }
    }

    /**
     * Returns -1 while the cache is stale, after returning the hidden children and queuing a
     * measurement; an empty toolbar needs just RESIZE_MARGIN. Otherwise it takes the last child's
     * far edge, subtracts the width from getWidthForHiddenWidgets and adds the margin. For
     * example, 520 - 30 + 15 = 505.
     */
    public int getMaxWidth()
    {
        if (m_widgetsPosition == null)
        {
            moveHiddenWidgetsIntoToolbar();
            m_updateWidgetsPosition.schedule();
            return -1;
        }

        if (m_widgetsPosition.length == 0) return RESIZE_MARGIN;

        return m_widgetsPosition[m_widgetsPosition.length - 1] - getWidthForHiddenWidgets() + RESIZE_MARGIN;
    }

    /**
     * Sums the widths of children in m_panel that are hidden with setVisible(false), showing each
     * one briefly to read its width. The overflow button is hidden by CSS visibility instead, so
     * it is not counted.
     */
    private int getWidthForHiddenWidgets()
    {
        int width = 0;

        for (int i = 0; i < m_panel.getWidgetCount(); ++i)
        {
            Widget w = m_panel.getWidget(i);
            if (!w.isVisible())
            {
                w.setVisible(true);
                width += w.getOffsetWidth();
                w.setVisible(false);
            }
        }
        return width;
    }

    /**
     * Builds a new popup on every click, with the overflow panel inside m_focusPanel, placed just
     * under the overflow button.
     */
    private void showHiddenContent()
    {
        hidePopup();
        m_overflowPopup = new PopupWindow(true);
        m_focusPanel.setWidget(m_overflowPanel);
        m_overflowPopup.setWidget(m_focusPanel);

        m_overflowPopup.setPopupPositionAndShow(new PopupPanel.PositionCallback()
        {
            public void setPosition(int offsetWidth, int offsetHeight)
            {
                int targetLeft = m_overflowButton.getAbsoluteLeft();
                int targetTop = m_overflowButton.getAbsoluteTop();

                // Centers the panel under the button and places it 2 px below, then keeps it at
                // least 5 px inside the window. For a button at left 600, 24 wide, a 200 px panel
                // and a 700 px window: left = 600 - 100 + 12 = 512. Since 512 + 200 passes 695,
                // left becomes 700 - 200 - 5 = 495.
                int left = targetLeft - m_overflowPanel.getOffsetWidth() / 2 + m_overflowButton.getOffsetWidth() / 2;
                int top = targetTop + m_overflowButton.getOffsetHeight() + 2;

                final int margin = 5;

                if (left < margin) left = margin;
                if (left + m_overflowPanel.getOffsetWidth() > Window.getClientWidth() - margin)
                {
                    left = Window.getClientWidth() - m_overflowPanel.getOffsetWidth() - margin;
                }
                m_overflowPopup.setPopupPosition(left, top);
            }
        });

        // Clearing the field lets hidePopup and the next showHiddenContent tell that no popup is
        // open.
        m_overflowPopup.addCloseHandler(new CloseHandler<PopupPanel>()
        {
            public void onClose(CloseEvent<PopupPanel> event)
            {
                m_overflowPopup = null;
            }
        });
    }

    /**
     * Uses CSS visibility rather than Widget.setVisible, so the element keeps its place in the
     * layout while hidden.
     */
    private void setWidgetVisible(Widget widget, boolean visible)
    {
        widget.getElement().getStyle().setVisibility(visible ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN);
    }

    /**
     * Does nothing when the flag is unchanged. Enabling creates the drop target and the indicator,
     * registering the target now only if attached; otherwise onAttach does it. Disabling
     * unregisters the target and drops both. Children that are already present keep the drag
     * sources and menus they got when inserted.
     */
    public void setCustomizable(boolean customizable)
    {
        if (m_customizable != customizable)
        {
            m_customizable = customizable;

            if (m_customizable)
            {
                assert (m_dropTarget == null);
                assert (m_dropIndicator == null);
                m_dropTarget = new ToolbarDropTarget(m_panel);
                if (isAttached()) DragDropHandler.getInstance().registerDropTarget(m_dropTarget);

                m_dropIndicator = new DropIndicator();
                m_dropIndicator.setStyleDependentName("vertical", m_isVertical);
            }
            else
            {
                assert (m_dropTarget != null);
                assert (m_dropIndicator != null);

                DragDropHandler.getInstance().unregisterDropTarget(m_dropTarget);

                m_dropTarget = null;
                m_dropIndicator = null;
            }
        }
    }

    /**
     * Once loaded, the children are returned from the overflow panel and a measurement is queued,
     * so positions reflect the live layout.
     */
    @Override
    protected void onLoad()
    {
        super.onLoad();
        moveHiddenWidgetsIntoToolbar();
        m_updateWidgetsPosition.schedule();
    }

    /**
     * The drop target is registered only while the toolbar is attached, matching the unregister
     * call in onDetach.
     */
    @Override
    protected void onAttach()
    {
        if (m_dropTarget != null)
        {
            DragDropHandler.getInstance().registerDropTarget(m_dropTarget);
        }
        super.onAttach();
    }

    @Override
    protected void onDetach()
    {
        if (m_dropTarget != null)
        {
            DragDropHandler.getInstance().unregisterDropTarget(m_dropTarget);
        }
        super.onDetach();
    }

    private static String generateDataType()
    {
        return DATA_PREFIX + (s_count++);
    }

    /**
     * The overflow button's id is derived from the toolbar's, so "main" gives
     * "main-overflowButton".
     */
    public void setId(String id)
    {
        getElement().setId(id);
        if (m_overflowButton != null)
        {
            m_overflowButton.setId(id + "-overflowButton");
        }
    }

    public String getId()
    {
        return this.getElement().getId();
    }

    public boolean isCustomizable()
    {
        return m_customizable;
    }

    private void hidePopup()
    {
        if (m_overflowPopup != null)
        {
            m_overflowPopup.hide();
        }
    }

    /**
     * Must run before m_panel changes. Insert and remove use logical indices in m_panel, which
     * only match once every child is back in front of the overflow button.
     */
    private void onBeforeContentsChange()
    {
        hidePopup();
        m_widgetsPosition = null;
        moveHiddenWidgetsIntoToolbar();
    }

    /**
     * With the cache now null, onResize only queues a measurement and a deferred refit; listeners
     * are told about the change right away.
     */
    private void onAfterContentsChange()
    {
        onResize();
        fireEvent(new StateChangeEvent());
    }

    /**
     * beforeIndex is a logical index and is used unchanged for m_panel, which is valid because
     * onBeforeContentsChange has put every child back before the button. Focus on the child is
     * reported as a FocusChangeEvent. On a customizable toolbar, children other than Separator
     * become drag sources. Hidable ones also get a context menu whose single item removes the
     * child and notifies the customization provider.
     */
    public void insert(final Widget child, int beforeIndex, boolean hidable)
    {
        onBeforeContentsChange();
        if (child instanceof HasFocusHandlers)
        {
            m_handlers.put(
                child,
                ((HasFocusHandlers) child).addFocusHandler(new FocusHandler()
                {

                    @Override
                    public void onFocus(FocusEvent event)
                    {
                        Toolbar.this.fireEvent(new FocusChangeEvent(child));
                    }

                })
            );
        }
        m_widgets.insert(child, beforeIndex);
        m_panel.insert(child, beforeIndex);

        if (isCustomizable())
        {
            if (!(child instanceof Separator))
            {
                ToolbarWidgetDragSource dragSource = new ToolbarWidgetDragSource(child);
                DragDropHandler.getInstance().registerDragSource(dragSource);
                m_dragSources.put(child, dragSource);
                if (hidable)
                {
                    m_contextMenuHandlers.put(child, child.addDomHandler(
                        new ContextMenuHandler()
                        {

                            @Override
                            public void onContextMenu(ContextMenuEvent event)
                            {
                                // A fresh menu model is built on every right-click; its only item
                                // runs the hide command.
                                SimpleMenuModel model = new SimpleMenuModel();
                                model.add(model.new MenuItem(null, LabelConstants.INSTANCE.ToolbarHideButton(), false, null, false, null, new Command()
                                {

                                    @Override
                                    public void execute()
                                    {
                                        Toolbar.this.remove(child);
                                        if (m_customizationProvider != null)
                                        {
                                            m_customizationProvider.onCustomization();
                                        }

                                    }
                                }, null));
                                Menu menu = new Menu("buttonContextMenu", model);
                                menu.showAtPosition(event.getNativeEvent().getClientX(), event.getNativeEvent().getClientY());

                                // Suppresses the browser's own context menu and keeps ancestors
                                // from handling the same right-click.
                                event.preventDefault();
                                event.stopPropagation();
                            }
                        }, ContextMenuEvent.getType()
                    ));
                }
            }
        }

        onAfterContentsChange();
    }

    /**
     * Unregisters everything insert set up for the child, then removes it from both lists. It
     * returns the panel's result, and fires the change events even when the child was not present.
     */
    public boolean remove(Widget child)
    {
        onBeforeContentsChange();

        HandlerRegistration reg = m_handlers.get(child);
        if (reg != null)
        {
            reg.removeHandler();
        }
        m_handlers.remove(child);
        // A later insert registers the drag source and the context menu again.
        DragSource dragSource = m_dragSources.remove(child);
        if (dragSource != null)
        {
            DragDropHandler.getInstance().unregisterDragSource(dragSource);
        }
        HandlerRegistration menuReg = m_contextMenuHandlers.remove(child);
        if (menuReg != null)
        {
            menuReg.removeHandler();
        }

        m_widgets.remove(child);
        boolean remove = m_panel.remove(child);

        onAfterContentsChange();
        return remove;
    }

    public void setCustomizationProvider(CustomizationProvider customizationProvider)
    {
        this.m_customizationProvider = customizationProvider;
    }

    public void setRightAlignment(boolean alignRight)
    {
        if (m_isRightAligned != alignRight)
        {
            m_isRightAligned = alignRight;
            setStyleName(STYLENAME_TOOLBAR_RIGHT, m_isRightAligned);
        }
    }

    public boolean isRightAligned()
    {
        return m_isRightAligned;
    }

    /**
     * Vertical mode turns off the overflow fit in onResize and switches dragging and dropping to
     * the vertical paths; the indicator gets the "vertical" dependent style.
     */
    public void setOrientation(boolean isVertical)
    {
        if (m_isVertical != isVertical)
        {
            m_isVertical = isVertical;
        }

        if (m_dropIndicator != null)
        {
            m_dropIndicator.setStyleDependentName("vertical", isVertical);
        }
    }

    /**
     * Drag source for one child. The drag payload is this object, tagged with the toolbar's data
     * type, so the drop target can read back the dragged widget.
     */
    private class ToolbarWidgetDragSource
        implements DragSource
    {
        private final Widget widget;

        public ToolbarWidgetDragSource(Widget w)
        {
            this.widget = w;
        }

        public Widget getDragWidget()
        {
            return widget;
        }

        public Element getDragElement()
        {
            return widget.getElement();
        }

        public DragData<?> onDragStart(NativeEvent target)
        {
            return new DragData<ToolbarWidgetDragSource>(m_datatype, this);
        }

        public void onDragEnd()
        {
        }
    }

    /**
     * Drop target covering the toolbar's panel. Dragging over it places the indicator at the slot
     * under the pointer; dropping moves the dragged child into that slot through remove and
     * insert.
     */
    private class ToolbarDropTarget
        implements DropTarget
    {
        private FlowPanel panel;

        public ToolbarDropTarget(FlowPanel p)
        {
            panel = p;
        }

        @Override
        public boolean isDropAllowed(String type)
        {
            return m_datatype.equals(type);
        }

        @Override
        public Widget getDropWidget()
        {
            return panel;
        }

        @Override
        public void showDropHint(String type, boolean show)
        {
        }

        @Override
        public void onDragEnter(DragEnterEvent event, DragData<?> data)
        {
        }

        /**
         * Payloads that are not this toolbar's drag sources, or have another type, are ignored
         * before any indicator work.
         */
        @Override
        public void onDragOver(DragOverEvent event, DragData<?> data)
        {
            if (!(data.getData() instanceof ToolbarWidgetDragSource)) return;
            if (!data.getType().equals(m_datatype)) return;
            final Widget draggedWidget = ((ToolbarWidgetDragSource) data.getData()).getDragWidget();

            //Drag horizontal
            if (!m_isVertical)
                dragHorizontal(event, draggedWidget);
            else
                dragVertical(event, draggedWidget);
        }

        /**
         * Uses page coordinates (client plus scroll). Each slot lies between the midpoints of the
         * previous child and the current one; in LTR, x between them puts the indicator before the
         * current child. The gap to the previous child is subtracted, so with the previous right
         * edge at 200 and the next left at 210, the indicator sits at 210 - 10 - half the image
         * width. The first slot assumes a 4 px gap.
         */
        private void dragHorizontal(DragOverEvent event, final Widget widget)
        {
            final int x = event.getNativeEvent().getClientX() + Window.getScrollLeft();
            Widget prev = null;
            int positionX = -1, positionY = getAbsoluteTop() - m_dropImgHeight;
            for (int i = 0; i < getWidgetCount(); ++i)
            {
                Widget w = getWidget(i);
                int leftLimit = prev != null ? prev.getAbsoluteLeft() + prev.getOffsetWidth() / 2 : 0;
                int rightLimit = w.getAbsoluteLeft() + w.getOffsetWidth() / 2;

                // RTL mirrors the test, because children run from right to left. The first child's
                // slot puts the indicator 2 px past its right edge.
                if (LocaleInfo.getCurrentLocale().isRTL())
                {
                    if ((prev == null || x < leftLimit) && x > rightLimit)
                    {
                        if (prev == null)
                        {
                            positionX = w.getAbsoluteLeft() + w.getOffsetWidth() + 2;
                        }
                        else
                        {
                            int prevPos = prev.getAbsoluteLeft() - (w.getAbsoluteLeft() + w.getOffsetWidth());
                            positionX = prev.getAbsoluteLeft() - prevPos - m_dropImgWidth / 2;
                        }
                        prev = null;
                        break;
                    }
                }
                else
                {
                    if ((prev == null || x > leftLimit) && x < rightLimit)
                    {
                        int prevPos = prev != null ? w.getAbsoluteLeft() - (prev.getAbsoluteLeft() + prev.getOffsetWidth()) : 4;
                        positionX = w.getAbsoluteLeft() - prevPos - m_dropImgWidth / 2;
                        prev = null;
                        break;
                    }
                }
                prev = w;
            }
            // No slot matched, so prev is the last child; past its midpoint the indicator goes 4
            // px beyond its outer edge. Nothing changes when the last child is the one being
            // dragged.
            if (prev != null && prev != widget)
            {
                if (LocaleInfo.getCurrentLocale().isRTL() && x < prev.getAbsoluteLeft() + prev.getOffsetWidth() / 2)
                    positionX = prev.getAbsoluteLeft() - 4;
                else
                {
                    if (x > prev.getAbsoluteLeft() + prev.getOffsetWidth() / 2)
                        positionX = prev.getAbsoluteLeft() + prev.getOffsetWidth() + 4;
                }
            }

            if (positionX > -1 && positionY > -1)
            {
                // The indicator is moved only when hidden or when its x changes, so repeated
                // drag-over events at the same slot don't move it again.
                if (!m_dropIndicator.isShowing() || m_dropIndicator.isShowing() && (m_dropIndicator.getPopupLeft() != positionX))
                {
                    m_dropIndicator.setPopupPosition(positionX, positionY);
                    m_dropIndicator.show();
                }
            }
        }

        /**
         * Same slot search along y. Here the gap is halved, so the indicator lands midway:
         * previous bottom 100 and next top 110 give 110 - 5 - half the image height = 105. The
         * first slot uses a 2 px offset, and past the last child's midpoint the indicator sits 2
         * px below it.
         */
        private void dragVertical(DragOverEvent event, final Widget widget)
        {
            final int y = event.getNativeEvent().getClientY() + Window.getScrollTop();
            Widget prev = null;
            int positionX = getAbsoluteLeft() - m_dropImgWidth;
            int positionY = -1;
            for (int i = 0; i < getWidgetCount(); ++i)
            {
                Widget w = getWidget(i);
                if ((prev == null || y > prev.getAbsoluteTop() + prev.getOffsetHeight() / 2) && y < w.getAbsoluteTop() + w.getOffsetHeight() / 2)
                {

                    int prevPos = prev != null ? (w.getAbsoluteTop() - (prev.getAbsoluteTop() + prev.getOffsetHeight())) / 2 : 2;
                    positionY = w.getAbsoluteTop() - prevPos - m_dropImgHeight / 2;
                    prev = null;
                    break;
                }
                else
                {
                    prev = w;
                }
            }
            if (prev != null && y > prev.getAbsoluteTop() + prev.getOffsetHeight() / 2 && prev != widget)
            {

                positionY = prev.getAbsoluteTop() + prev.getOffsetHeight() + 2;
            }

            if (positionY > -1 && positionX > -1)
            {
                if (!m_dropIndicator.isShowing() || m_dropIndicator.isShowing() && m_dropIndicator.getPopupTop() != positionY)
                {
                    m_dropIndicator.setPopupPosition(positionX, positionY);
                    m_dropIndicator.show();
                }
            }
        }

        @Override
        public void onDragLeave(DragLeaveEvent event, DragData<?> data)
        {
            if (m_dropIndicator.isShowing())
            {
                m_dropIndicator.hide();
            }
        }

        /**
         * Ignores children from other toolbars. After the reorder, it reports the dragged child as
         * focused and notifies the customization provider, whether or not the order changed.
         */
        @Override
        public void onDrop(DropEvent event, DragData<?> data)
        {
            if (!(data.getData() instanceof ToolbarWidgetDragSource)) return;
            final Widget draggedWidget = ((ToolbarWidgetDragSource) data.getData()).getDragWidget();

            /* Ignore widgets that are not part of this toolbar */
            if (Toolbar.this.getWidgetIndex(draggedWidget) == -1) return;

            if (m_dropIndicator.isShowing())
            {
                m_dropIndicator.hide();
            }

            //drop horizontal
            if (!m_isVertical)
                dropHorizontal(event, draggedWidget);
            else
                dropVertical(event, draggedWidget);

            fireEvent(new FocusChangeEvent(draggedWidget));
            if (m_customizationProvider != null)
            {
                m_customizationProvider.onCustomization();
            }
        }

        /**
         * Applies the same slot test as dragHorizontal, inserting before the matched child. If x
         * is past the last child's midpoint, the dragged child is moved to the end with its
         * hidable flag kept.
         */
        private void dropHorizontal(final DropEvent event, final Widget draggedWidget)
        {
            final int x = event.getNativeEvent().getClientX() + Window.getScrollLeft();
            Widget prev = null;
            for (int i = 0; i < getWidgetCount(); ++i)
            {
                Widget w = getWidget(i);
                int leftLimit = prev != null ? prev.getAbsoluteLeft() + prev.getOffsetWidth() / 2 : 0;
                int rightLimit = w.getAbsoluteLeft() + w.getOffsetWidth() / 2;

                if (LocaleInfo.getCurrentLocale().isRTL())
                {
                    if ((prev == null || x < leftLimit) && x > rightLimit)
                    {
                        dropWidget(w, draggedWidget);
                        prev = null;
                        break;
                    }
                }
                else
                {
                    if ((prev == null || x > leftLimit) && x < rightLimit)
                    {
                        dropWidget(w, draggedWidget);
                        prev = null;
                        break;
                    }
                }
                prev = w;
            }
            if (prev != null && prev != draggedWidget)
            {
                final boolean hidable = m_contextMenuHandlers.containsKey(draggedWidget);
                if (LocaleInfo.getCurrentLocale().isRTL() && x < prev.getAbsoluteLeft() + prev.getOffsetWidth() / 2)
                {
                    remove(draggedWidget);
                    add(draggedWidget, hidable);
                }
                else
                {
                    if (x > prev.getAbsoluteLeft() + prev.getOffsetWidth() / 2)
                    {
                        remove(draggedWidget);
                        add(draggedWidget, hidable);
                    }
                }
            }
        }

        /**
         * The index is read after the removal, so it reflects the shortened list: with [A, B, C,
         * D], dropping A before C gives [B, C, D], then index 1, then [B, A, C, D]. Dropping onto
         * its own slot changes nothing.
         */
        private void dropWidget(Widget current, Widget dragged)
        {
            if (current.equals(dragged)) return;
            // Remove and insert go through the public methods, so the popup, cache, events and
            // hidable handling all run again. The widget comes back hidable only if it was.
            final boolean hidable = m_contextMenuHandlers.containsKey(dragged);
            remove(dragged);
            insert(dragged, Toolbar.this.getWidgetIndex(current), hidable);
        }

        /**
         * Same slot search as dragVertical. It returns without change when the matched slot
         * belongs to the dragged child, and moves the child to the end when y is past the last
         * child's midpoint.
         */
        private void dropVertical(final DropEvent event, final Widget draggedWidget)
        {
            final int y = event.getNativeEvent().getClientY() + Window.getScrollTop();
            final boolean hidable = m_contextMenuHandlers.containsKey(draggedWidget);
            Widget prev = null;
            for (int i = 0; i < getWidgetCount(); ++i)
            {
                Widget w = getWidget(i);

                if ((prev == null || y > prev.getAbsoluteTop() + prev.getOffsetHeight() / 2) && y < w.getAbsoluteTop() + w.getOffsetHeight() / 2)
                {
                    if (w.equals(draggedWidget)) return;
                    remove(draggedWidget);
                    insert(draggedWidget, Toolbar.this.getWidgetIndex(w), hidable);
                    prev = null;
                    break;
                }
                else
                {
                    prev = w;
                }
            }
            if (prev != null && y > prev.getAbsoluteTop() + prev.getOffsetHeight() / 2 && prev != draggedWidget)
            {
                remove(draggedWidget);
                add(draggedWidget, hidable);
            }
        }
    }

    /**
     * The highest z-index keeps the indicator drawn above the dragged content and any other
     * popups.
     */
    private static final class DropIndicator
        extends PopupPanelEx
    {

        public DropIndicator()
        {
            super(false, false);

            this.setStyleName(STYLENAME_DROP_INDICATOR);
            this.getElement().getStyle().setZIndex(Integer.MAX_VALUE);
        }
    }

    /**
     * The menubar role is set only when AccessibilityUtils reports ARIA as enabled.
     */
    private void setStaticAria()
    {
        if (!AccessibilityUtils.getAriaEnabled()) return;

        Roles.getMenubarRole().set(this.getElement());
    }

    /**
     * Visual divider: an empty div with the presentation role. Unlike Separator, it becomes a drag
     * source on a customizable toolbar.
     */
    public static class Divider
        extends Widget
    {
        public Divider()
        {
            this.setElement(Document.get().createDivElement());
            this.setStylePrimaryName(STYLENAME_DIVIDER);
            this.setStaticAria();
        }

        private void setStaticAria()
        {
            if (!AccessibilityUtils.getAriaEnabled()) return;

            Roles.getPresentationRole().set(this.getElement());
        }
    }

    /**
     * An empty div with the separator role. insert never makes it a drag source or gives it a
     * context menu.
     */
    public static class Separator
        extends Widget
    {
        public Separator()
        {
            this.setElement(Document.get().createDivElement());
            this.setStylePrimaryName(STYLENAME_SEPARATOR);
            this.setStaticAria();
        }

        private void setStaticAria()
        {
            if (!AccessibilityUtils.getAriaEnabled()) return;

            Roles.getSeparatorRole().set(this.getElement());
        }
    }

    /*
    *  Event firing support ---------------------------------------------------------------------
    */

    public HandlerRegistration addStateChangeHandler(StateChangeEvent.Handler handler)
    {
        return addHandler(handler, StateChangeEvent.getType());
    }

    public HandlerRegistration addFocusChangeHandler(FocusChangeEvent.Handler handler)
    {
        return addHandler(handler, FocusChangeEvent.getType());
    }

    /*
     * HasWidgets implementation ---------------------------------------------------------------------
     */

    public void clear()
    {
        // onBeforeContentsChange has already returned hidden children, so clearing m_panel removes
        // all of them; the overflow button is then re-added as the only child. Only the focus
        // handler registrations are released here.
        onBeforeContentsChange();
        m_panel.clear();
        m_panel.add(m_overflowButton);
        m_overflowPanel.clear();

        while (m_widgets.size() > 0)
        {
            m_widgets.remove(0);
        }

        for (HandlerRegistration reg : m_handlers.values())
        {
            reg.removeHandler();
        }
        m_handlers.clear();

        onAfterContentsChange();
    }

    /**
     * Appends at the logical end, which lands just before the overflow button.
     */
    public void add(Widget child, boolean hidable)
    {
        this.insert(child, getWidgetCount(), hidable);
    }

    public Widget getWidget(int index)
    {
        return m_widgets.get(index);
    }

    public int getWidgetCount()
    {
        return m_widgets.size();
    }

    public int getWidgetIndex(Widget child)
    {
        return m_widgets.indexOf(child);
    }

    public int getWidgetIndex(IsWidget child)
    {
        return this.getWidgetIndex(asWidgetOrNull(child));
    }

    public Iterator<Widget> iterator()
    {
        return m_widgets.iterator();
    }

    public boolean remove(IsWidget w)
    {
        return this.remove(w.asWidget());
    }

    /*
     * InsertPanel.ForIsWidget implementation ---------------------------------------------------------------------
     */

    public void add(Widget child)
    {
        // Children added through the standard panel interfaces are hidable by default.
        this.add(child, true);
    }

    public void insert(Widget w, int beforeIndex)
    {
        this.insert(w, beforeIndex, true);
    }

    /**
     * The index is logical, so it works for children that currently sit in the overflow panel.
     */
    public boolean remove(int index)
    {
        return remove(getWidget(index));
    }

    public void insert(IsWidget w, int beforeIndex)
    {
        this.insert(asWidgetOrNull(w), beforeIndex, true);
    }

    public void add(IsWidget w)
    {
        this.add(asWidgetOrNull(w));
    }

}
