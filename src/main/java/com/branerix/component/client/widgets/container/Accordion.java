package com.branerix.component.client.widgets.container;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DragEnterEvent;
import com.google.gwt.event.dom.client.DragLeaveEvent;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasAllFocusHandlers;
import com.google.gwt.event.dom.client.HasFocusHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.utils.dnd.DragData;
import com.branerix.component.client.utils.dnd.DragDropHandler;
import com.branerix.component.client.utils.dnd.DragSource;
import com.branerix.component.client.utils.dnd.DropTarget;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.IsCollapsible;
import com.branerix.component.client.widgets.events.OrderChangeEvent;
import com.branerix.component.client.widgets.events.StateChangeEvent;
import com.branerix.component.client.widgets.focus.AbstractFocusManager;
import com.branerix.component.client.widgets.focus.FocusChain;
import com.branerix.component.client.widgets.focus.SimpleFocusChain;
import com.branerix.component.client.widgets.focus.UpDownFocusManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A group of widgets where the open/close state of each child widget can be controlled in the usual way.
 */
public class Accordion extends Composite
implements HasId, RequiresResize, HasWidgets, Focusable, HasAllFocusHandlers {
    /*
     * Design spec:
     * We assume the accordion to be a vertical panel.
     */

    /**
     * CSS stylename for the accordion.
     */
    private static final String STYLENAME_ACCORDION = "Accordion";

    /** CSS stylename for the accordion's content division.  */
    private static final String STYLENAME_CONTENTS = "AccordionContent";

    /** Mime type of data transferred on drag'n'drop. */
    private static final String DATA_PREFIX = "application/accordionwidget-";

    /** The root panel for all purposes. */
    private FocusPanel m_rootPanel = new FocusPanel();

    /** The flow panel holding all children. */
    private FlowPanel m_contentPanel = new FlowPanel();

    /** List of children managed by this accordion. */
    private ArrayList<IsCollapsible> m_children = new ArrayList<IsCollapsible>();

    /**
     * Whether or not multiple groups can be expanded at a time.
     * <p>
     * If true, any number of groups can be expanded at a time. If false, expanding a group automatically causes all other groups
     * to be collapsed.
     */
    private boolean m_multiExpandEnabled = true;

    /** The datatype to use for drag'n'drop. */
    private final String m_datatype;

    /** The drop target to allow dropping items in the box. */
    private AccordionDropTarget m_dropTarget;

    /** The drag sources, one for each widget. */
    private final ArrayList<AccordionWidgetDragSource> m_dragSources = new ArrayList<AccordionWidgetDragSource>();

    /** Unique ID to generate a unique datatype for drag'n'drop. */
    private static int s_count = 0;

    /** Denotes whether drag and drop within the accordion is enabled. */
    private final boolean m_dragDropEnabled;

    /** The focus manager implementation. */
    private final AbstractFocusManager m_focusManager;

    /**
     * Creates an accordion (with no drag and drop support).
     */
    public Accordion() {
        this(false);
    }

    /**
     * Creates an accordion, optionally supporting drag and drop within the widget.
     *
     * @param a_dragDropEnabled Enables dragging and dropping the groups within the accordion
     */
    public Accordion(final boolean a_dragDropEnabled) {
        initWidget(m_rootPanel);

        m_rootPanel.setWidget(m_contentPanel);

        setStylePrimaryName(STYLENAME_ACCORDION);
        m_contentPanel.setStylePrimaryName(STYLENAME_CONTENTS);

        m_dragDropEnabled = a_dragDropEnabled;
        m_datatype = generateDataType();
        m_focusManager = new UpDownFocusManager(getTopFocusChain());
        m_rootPanel.addKeyDownHandler(getFocusManager());		// keyboard navigation is handled by the focus manager
        m_rootPanel.addFocusHandler(new FocusHandler() {
            @Override
            public void onFocus(final FocusEvent event) {
                Accordion.this.onFocus(event);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void onFocus(final FocusEvent a_event) {
        final EventTarget target = a_event.getNativeEvent().getEventTarget();
        final Element focusElement = Element.as(target);

        // Focus events of child content widgets are re-fired on the root panel. Only a focus whose
        // target is the root element itself moves focus into the children; otherwise focusing a
        // child would loop back here.
        if (m_rootPanel.getElement().equals(focusElement)) { // check if the root panel is target to prevent the event loop
            // If the focus manager has nothing to restore, focus goes to the first control of the
            // current chain. An empty chain leaves focus on the root panel.
            if (!getFocusManager().restoreFocus(false)) {
                final Focusable control = this.buildFocusChain().getFirstControl();
                if (control != null) {
                    control.setFocus(true);
                }
            }
        }
    }

    /**
     * Add a collapsible to this accordion.
     *
     * @param a_child The collapsible to add
     */
    public void addChild(final IsCollapsible a_child) {
        final int index = m_children.size();
        insertChild(a_child, index, true);
    }

    /**
     * Insert an IsCollapsible at the given index.
     *
     * @param a_child The collapsible to insert
     * @param a_beforeIndex The index to make this widget immediately before.
     * @param a_fireEvents If <code>true</code>, an {@link OrderChangeEvent} will be fired
     */
    public void insertChild(final IsCollapsible a_child, final int a_beforeIndex, final boolean a_fireEvents) {
        // The content panel and m_children must hold the same children in the same order, because
        // indices are shared between them. a_beforeIndex must be between 0 and the current child
        // count.
        m_contentPanel.insert(a_child, a_beforeIndex);
        m_children.add(a_beforeIndex, a_child);
        a_child.addStateChangeHandler(new StateChangeEvent.Handler() {
            @Override
            public void onStateChange(final StateChangeEvent event) {
                // The flag is read when the event arrives, so changing the multi-expand mode later
                // also affects children added earlier.
                if (m_multiExpandEnabled)
                    return;

                autoCollapseGroups(a_child);
            }
        });

        // delegate focus events of the child's content widget to the root panel
        boolean contentWidgetFocusable = false;
        final Widget contentWidget = a_child.getContentWidget();
        if (contentWidget instanceof HasAllFocusHandlers) {
            final HasAllFocusHandlers focusWidget = (HasAllFocusHandlers)contentWidget;
            focusWidget.addFocusHandler(new FocusHandler() {
                @Override
                public void onFocus(final FocusEvent event) {
                    delegateEvent(m_rootPanel, event);
                }
            });
            contentWidgetFocusable = true;
        }

        final Widget headerWidget = a_child.getHeaderWidget();
        if (headerWidget instanceof Focusable && headerWidget instanceof HasFocusHandlers) {
            // When the content cannot take focus, a click anywhere on the group focuses the
            // header, so the focus manager still tracks the group.
            if (!contentWidgetFocusable) {
                // the body is not focusable so we must focus the header when user clicks it
                final Widget widget = a_child.asWidget();
                widget.addDomHandler(new ClickHandler() {
                    @Override
                    public void onClick(final ClickEvent event) {
                        ((Focusable)headerWidget).setFocus(true);
                    }
                }, ClickEvent.getType());
            }
            ((HasFocusHandlers)headerWidget).addFocusHandler(new FocusHandler() {
                @Override
                public void onFocus(final FocusEvent event) {
                    // This tells the focus manager which header is current, so up/down keys move
                    // relative to it.
                    Accordion.this.getFocusManager().onFocus((Focusable)headerWidget);
                }
            });
        }

        // Drag sources exist only in drag-and-drop mode. removeChild and removeChildWidget check
        // the same flag.
        if (m_dragDropEnabled) {
            setDragSource(a_child);
        }

        if (a_fireEvents) {
            fireEvent(new OrderChangeEvent());
        }
    }

    /**
     * Remove the given child from the accordion.
     *
     * @param a_child The child widget to remove
     * @param a_fireEvent If <code>true</code>, an {@link OrderChangeEvent} will be fired
     *
     * @return <code>true</code> if the child was successfully removed
     */
    public boolean removeChild(final IsCollapsible a_child, final boolean a_fireEvent) {
        // m_children is only changed when the content panel actually held the widget. A non-child
        // returns false and fires nothing.
        if (m_contentPanel.remove(a_child)) {
            m_children.remove(a_child);
            if (m_dragDropEnabled) {
                removeDragSource(a_child);
            }

            if (a_fireEvent) {
                fireEvent(new OrderChangeEvent());
            }
            return true;
        }

        return false;
    }

    /*
     * Internal method for removing the children of the accordion with given index and without firing the event.
     */
    private void removeChildWidget(final int a_index) {
        // This is used during reordering, so it fires no OrderChangeEvent. The re-insert fires it
        // instead.
        if (m_contentPanel.remove(a_index)) {
            final IsCollapsible child = m_children.remove(a_index);
            if (m_dragDropEnabled) {
                removeDragSource(child);
            }
        }
    }

    /**
     * Reveals the children of this accordion group.
     *
     * @return The accordion's children
     */
    public ArrayList<IsCollapsible> getChildren() {
        // This is the internal list itself. Changing it directly is not mirrored in the content
        // panel.
        return m_children;
    }

    /**
     * Get the index of the given child, or -1 if not a child.
     *
     * @param a_child The child searched
     * @return The index of the child, if any, or -1
     */
    public int getChildIndex(final Widget a_child) {
        if (a_child instanceof IsCollapsible) {
            return m_children.indexOf((IsCollapsible)a_child);
        }
        return -1;
    }

    @Override
    public void add(final Widget a_w) {
        // Widgets that are not IsCollapsible are silently ignored.
        if (a_w instanceof IsCollapsible) {
            addChild((IsCollapsible)a_w);
        }
    }

    @Override
    public void clear() {
        // Drag sources are registered with the handler only while the accordion is attached, so
        // they are only unregistered then.
        if (isAttached()) {
            for (final AccordionWidgetDragSource dragSource : m_dragSources) {
                DragDropHandler.getInstance().unregisterDragSource(dragSource);
            }
        }
        m_dragSources.clear();
        m_contentPanel.clear();
        m_children.clear();
    }

    @Override
    public Iterator<Widget> iterator() {
        return m_contentPanel.iterator();
    }

    @Override
    public boolean remove(final Widget a_w) {
        if (a_w instanceof IsCollapsible) {
            // Unlike add, removal through the HasWidgets interface fires no OrderChangeEvent.
            return removeChild((IsCollapsible)a_w, false);
        }
        return false;
    }

    /**
     * Adds a handler notified when the order of the children changes.
     */
    public HandlerRegistration addOrderChangeHandler(final OrderChangeEvent.Handler a_handler) {
        return addHandler(a_handler, OrderChangeEvent.getType());
    }

    /**
     * Collapse all the groups except the given expandable, if the given expandable is expanded.
     *
     * @param a_source The expandable group not to collapse
     */
    private void autoCollapseGroups(final IsCollapsible a_source) {
        assert !m_multiExpandEnabled;
        // Only expanding a group collapses the others. Collapsing a group leaves the rest
        // unchanged.
        final boolean sourceCollapsed = a_source.isCollapsed();

        if (!sourceCollapsed) {
            for (final IsCollapsible c : m_children) {
                if (c != a_source) {
                    c.setCollapsed(true, true);
                }
            }
        }
    }

    /**
     * Sets the property defining whether multiple groups in the accordion can be expanded at a time.
     */
    public void setMultiExpandEnabled(final boolean a_multiExpandEnabled) {
        m_multiExpandEnabled = a_multiExpandEnabled;

        // do one auto-collapse sweep
        if (!m_multiExpandEnabled) {
            // One expanded group is enough: the sweep keeps the first expanded group open and
            // collapses all the others.
            for (final IsCollapsible c : m_children) {
                if (!c.isCollapsed()) {
                    autoCollapseGroups(c);
                    break;
                }
            }
        }
    }

    /**
     * Returns the state of the multi-expand mode.
     *
     * @return The multi-expand state
     * @see #setMultiExpandEnabled(boolean)
     */
    public boolean getMultiExpandEnabled() {
        return m_multiExpandEnabled;
    }

    /**
     * The root panel for final modifications or alterations.
     *
     * @return The root panel
     */
    public FocusPanel getRootPanel() {
        return m_rootPanel;
    }

    /**
     * Drag source for reordering the accordion's widgets.
     */
    private class AccordionWidgetDragSource implements DragSource {

        /** The original widget of this source. */
        private final IsCollapsible m_widget;

        /**
         * Creates a drag source to reorder the accordion's widgets.
         *
         * @param a_childWidget The original widget of this source
         */
        public AccordionWidgetDragSource(final IsCollapsible a_childWidget) {
            m_widget = a_childWidget;
        }

        /**
         * The original widget of this source.
         */
        public IsCollapsible getCollapsible() {
            return m_widget;
        }

        @Override
        public Widget getDragWidget() {
            return m_widget.getHeaderWidget();
        }

        @Override
        public Element getDragElement() {
            return m_widget.asWidget().getElement();
        }

        @Override
        public DragData<?> onDragStart(final NativeEvent a_target) {
            m_widget.asWidget().setStyleName("Dragged", true);
            return new DragData<AccordionWidgetDragSource>(m_datatype, this);
        }

        @Override
        public void onDragEnd() {
            m_widget.asWidget().setStyleName("Dragged", false);
        }
    }

    /**
     * The drop target class receiving drops.
     */
    private class AccordionDropTarget implements DropTarget {

        /** The drop target's panel. */
        private FlowPanel m_panel;

        /** Virtual index to keep position of dragged widget up-to-date. */
        private int m_virtualIndex = 0;

        /** The index of the dragged widget before it is moved. */
        private int m_previousIndex = -1;

        /**
         * Creates a new drop target for given panel.
         */
        public AccordionDropTarget(final FlowPanel a_panel) {
            m_panel = a_panel;
        }

        @Override
        public boolean isDropAllowed(final String a_type) {
            // Each accordion has its own data type, so widgets dragged from another accordion are
            // not accepted here.
            return m_datatype.equals(a_type);
        }

        @Override
        public Widget getDropWidget() {
            return m_panel;
        }

        @Override
        public void showDropHint(final String a_type, final boolean a_enabled) {
        }

        @Override
        public void onDragEnter(final DragEnterEvent a_event, final DragData<?> a_data) {
        }

        @Override
        public void onDragOver(final DragOverEvent a_event, final DragData<?> a_data) {
            // Each drag-over moves the widget live, and each such move fires an OrderChangeEvent.
            if (a_data.getData() instanceof AccordionWidgetDragSource && a_data.getType().equals(m_datatype)) {
                final IsCollapsible draggedWidget = ((AccordionWidgetDragSource)a_data.getData()).getCollapsible();
                dragWidget(a_event, draggedWidget);
            }
        }

        private void dragWidget(final DragOverEvent a_event, final IsCollapsible draggedWidget) {
            // perform drag
            int previousWidgetY = -1;
            final int mouseY = a_event.getNativeEvent().getClientY();

            // Both indices are recomputed on every drag-over from the widget's current position,
            // since earlier drag-overs may already have moved it.
            m_previousIndex =  getChildIndex(draggedWidget.asWidget());
            m_virtualIndex = m_previousIndex;

            // The result is the slot before the first child whose vertical midpoint lies below the
            // pointer. If the pointer is below every midpoint, the index ends one past the last
            // child.
            for (final IsCollapsible child : m_children) {
                final Widget w = child.asWidget();
                final int widgetY = w.getAbsoluteTop() + w.getOffsetHeight() / 2;

                // iterate while the mouse is at least lower than the previous widget
                if (mouseY < widgetY) {
                    // handle when the drop is inbetween 2 widgets
                    if (mouseY >= previousWidgetY) {
                        m_virtualIndex = m_children.indexOf(child);
                        break;
                    }
                } else {
                    m_virtualIndex = m_children.indexOf(child) + 1;
                }
                previousWidgetY = widgetY;
            }

            // Auto-scrolling only applies when the content is taller than the root panel, i.e.
            // when the root panel can actually scroll.
            if (m_contentPanel.getElement().getOffsetHeight() > m_rootPanel.getElement().getOffsetHeight()) {
                handleAutoScroll(mouseY);	//handle the autoscroll of the widgets
            }

            // immediately move the widget on the page
            dropWidget(draggedWidget, true);
        }

        private void handleAutoScroll(final int a_mouseY) {
            final Element rootPanelElement = Accordion.this.getRootPanel().getElement();
            // The hot zone at each edge is 25px, or a third of the panel height for small panels.
            // For example, a 60px panel gets 20px.
            final int hitRange = Math.min(25, rootPanelElement.getOffsetHeight() / 3);

            // scrolling down
            if (a_mouseY >= rootPanelElement.getAbsoluteBottom() - hitRange) {
                // scroll down
                final int speed = 4 + (a_mouseY - (rootPanelElement.getAbsoluteBottom() - hitRange));
                // The speed grows with the pointer's depth into the zone, starting at 4px per
                // event. For example, with bottom 500 and hit range 20, a pointer at 495 scrolls
                // by 4 + 15 = 19.
                rootPanelElement.setScrollTop(rootPanelElement.getScrollTop() + speed);

            } else if (a_mouseY <= rootPanelElement.getAbsoluteTop() + hitRange) {
                // scrolling up
                final int speed = 4 + (rootPanelElement.getAbsoluteTop() + hitRange - a_mouseY);
                rootPanelElement.setScrollTop(rootPanelElement.getScrollTop() - speed);
            }
        }

        @Override
        public void onDragLeave(final DragLeaveEvent a_event, final DragData<?> a_data) {
        }

        @Override
        public void onDrop(final DropEvent a_event, final DragData<?> a_data) {
            if (a_data.getData() instanceof AccordionWidgetDragSource) {
                final IsCollapsible draggedWidget = ((AccordionWidgetDragSource)a_data.getData()).getCollapsible();

                // if the widget is no longer a child of this accordion -> ignore
                if (getChildIndex(draggedWidget.asWidget()) == -1)
                    return;

                // The last drag-over has already moved the widget, so its indices match its position.
                dropWidget(draggedWidget, true);
            }
        }

        private void dropWidget(final IsCollapsible a_draggedWidget, final boolean a_updateServer) {
            // Removing the dragged widget first shifts every later index down by one, so a target
            // below the old slot is reduced to match. For example, with [A, B, C, D], dragging B
            // (index 1) to below C gives a virtual index of 3; after removing B the list is [A, C,
            // D] and inserting at 2 yields [A, C, B, D].
            if (m_virtualIndex > m_previousIndex)
                m_virtualIndex --;

            // An unchanged position means no remove, no insert and no OrderChangeEvent.
            if (m_virtualIndex == m_previousIndex) {
                return;
            }
            // move commit point -> widget gets removed here
            if (getChildIndex(a_draggedWidget.asWidget()) != -1) {
                // The index is looked up again rather than reusing m_previousIndex, because the
                // child list may have changed since the last drag-over.
                removeChildWidget(getChildIndex(a_draggedWidget.asWidget()));
                // The child keeps its handlers from the first insert, so only its position and
                // drag source are restored.
                m_contentPanel.insert(a_draggedWidget, m_virtualIndex);
                m_children.add(m_virtualIndex, a_draggedWidget);
                if (m_dragDropEnabled) {
                    setDragSource(a_draggedWidget);
                }
                if (a_updateServer) {
                    fireEvent(new OrderChangeEvent());
                }
            } else {
                // insert widget
                insertChild(a_draggedWidget, m_virtualIndex, a_updateServer);
            }
            m_previousIndex = m_virtualIndex;

        }
    }

    /**
     * Returns a new, unique drag data type.
     *
     * @return A new, unique data type.
     */
    private static String generateDataType() {
        // The static counter makes the type unique per accordion instance, e.g.
        // "application/accordionwidget-0", then "-1".
        return DATA_PREFIX + s_count++;
    }

    /*
     * Sets the accordion group as DND source.
     */
    private void setDragSource(final IsCollapsible a_child) {
        final AccordionWidgetDragSource dragSource = new AccordionWidgetDragSource(a_child);
        m_dragSources.add(dragSource);

        // A detached child is only recorded here; onAttach registers a fresh source for it once
        // the accordion is attached.
        if (a_child.asWidget().isAttached()) {
            DragDropHandler.getInstance().registerDragSource(dragSource);
        }
    }

    private void removeDragSource(final IsCollapsible a_collapsible) {
        for (final AccordionWidgetDragSource dragSource : m_dragSources) {
            // The loop breaks right after the removal, so the list is never modified during
            // further iteration.
            if (dragSource.getCollapsible() != a_collapsible) {
                continue;
            }

            if (isAttached()) {
                DragDropHandler.getInstance().unregisterDragSource(dragSource);
            }
            m_dragSources.remove(dragSource);
            break;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.google.gwt.user.client.ui.Widget#onAttach()
     */
    @Override
    protected void onAttach() {
        // super.onAttach runs first so the children are attached when setDragSource checks
        // isAttached.
        super.onAttach();

        if (!m_dragDropEnabled)
            return;

        // register drop target and drag sources
        m_dropTarget = new AccordionDropTarget(m_contentPanel);
        DragDropHandler.getInstance().registerDropTarget(m_dropTarget);
        // Sources recorded while detached were never registered and are replaced below.
        m_dragSources.clear();
        for (final IsCollapsible dragSource : m_children) {
            setDragSource(dragSource);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.google.gwt.user.client.ui.Widget#onDetach()
     */
    @Override
    protected void onDetach() {
        if (!m_dragDropEnabled) {
            super.onDetach();
            return;
        }

        // Everything is unregistered before super.onDetach. The list is cleared so the next
        // onAttach does not register duplicates.
        DragDropHandler.getInstance().unregisterDropTarget(m_dropTarget);
        m_dropTarget = null;

        for (final AccordionWidgetDragSource dragSource : m_dragSources) {
            DragDropHandler.getInstance().unregisterDragSource(dragSource);
        }
        m_dragSources.clear();

        super.onDetach();
    }


    @Override
    public String getId() {
        return getElement().getId();
    }

    @Override
    public void setId(final String a_id) {
        getElement().setId(a_id);
        // The content panel gets a derived id, e.g. "acc" gives "acc-content".
        m_contentPanel.getElement().setId(a_id + "-content");
    }

    /*
     * (non-Javadoc)
     * @see com.google.gwt.user.client.ui.RequiresResize#onResize()
     */
    @Override
    public void onResize() {
        for (final IsCollapsible c : m_children) {
            if (c instanceof RequiresResize) {
                ((RequiresResize)c).onResize();
            }
        }
    }

    @Override
    public int getTabIndex() {
        return m_rootPanel.getTabIndex();
    }

    @Override
    public void setAccessKey(final char key) {
        m_rootPanel.setAccessKey(key);
    }

    @Override
    public void setFocus(final boolean focused) {
        m_rootPanel.setFocus(focused);
    }

    @Override
    public void setTabIndex(final int index) {
        m_rootPanel.setTabIndex(index);
    }

    @Override
    public HandlerRegistration addFocusHandler(final FocusHandler handler) {
        return m_rootPanel.addFocusHandler(handler);
    }

    @Override
    public HandlerRegistration addBlurHandler(final BlurHandler handler) {
        return m_rootPanel.addBlurHandler(handler);
    }

    /**
     * Return the focus manager used by the Accordion.
     */
    public AbstractFocusManager getFocusManager() {
        return m_focusManager;
    }

    /**
     * Return a top level focus chain.
     */
    private FocusChain getTopFocusChain() {
        // Every call builds a fresh chain, so the focus manager, which is created once, always
        // sees the current order and collapsed state.
        return new FocusChain() {
            @Override
            public boolean hasControl(final Focusable a_control) {
                return buildFocusChain().hasControl(a_control);
            }

            @Override
            public Focusable getFirstControl() {
                return buildFocusChain().getFirstControl();
            }

            @Override
            public Focusable getLastControl() {
                return buildFocusChain().getLastControl();
            }

            @Override
            public Focusable getControlAfter(final Focusable a_position) {
                return buildFocusChain().getControlAfter(a_position);
            }

            @Override
            public Focusable getControlBefore(final Focusable a_position) {
                return buildFocusChain().getControlBefore(a_position);
            }
        };
    }

    /**
     * Return a focus chain composed by {@link FocusChain}s of the collapsible elements.
     */
    private FocusChain buildFocusChain() {
        final SimpleFocusChain topChain = new SimpleFocusChain();
        for (final IsCollapsible child : m_children) {
            final Widget headerWidget = child.getHeaderWidget();
            // A child whose header cannot take focus is left out entirely, including its content.
            if (headerWidget instanceof Focusable) {
                topChain.addControl((Focusable)headerWidget);
                // Content is reachable only while its group is expanded, and only if its chain has
                // at least one control.
                if (!child.isCollapsed()) {
                    final Widget contentWidget = child.getContentWidget();
                    if (contentWidget != null && contentWidget instanceof FocusChain) {
                        final FocusChain contentChain = (FocusChain)contentWidget;
                        if (contentChain.getFirstControl() != null) {
                            topChain.addChain((FocusChain)contentWidget);
                        }
                    }
                }
            }
        }

        return topChain;
    }
}
