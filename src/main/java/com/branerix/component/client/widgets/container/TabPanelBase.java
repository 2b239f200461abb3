/*
 * Builds a tab panel from a tab bar and a content panel chosen by a subclass, keeping the bar's
 * tab list and the content panel's child widgets in step by index. Adding, inserting and removing
 * always change both sides, contents first, so the index a tab reports also addresses its page.
 * Selection runs through the bar: it updates ARIA state, scrolls the tab into view and fires
 * before and after selection events, and the panel listens to those events to show the matching
 * page through the abstract showWidget. The panel also adds keyboard arrow navigation, an overflow
 * menu listing every tab, per-page focus chains and drag sources that are registered only while
 * the panel is attached.
 */
package com.branerix.component.client.widgets.container;

import com.google.gwt.aria.client.Id;
import com.google.gwt.aria.client.Roles;
import com.google.gwt.aria.client.SelectedValue;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasAllFocusHandlers;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.logical.shared.BeforeSelectionEvent;
import com.google.gwt.event.logical.shared.BeforeSelectionHandler;
import com.google.gwt.event.logical.shared.HasBeforeSelectionHandlers;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.ComplexPanel;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.InsertPanel;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.ProvidesResize;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.utils.SingleShotCommand;
import com.branerix.component.client.utils.SuccessCallback;
import com.branerix.component.client.utils.dnd.DragData;
import com.branerix.component.client.utils.dnd.DragDropHandler;
import com.branerix.component.client.utils.dnd.DragSource;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.Label;
import com.branerix.component.client.widgets.MenuButton;
import com.branerix.component.client.widgets.focus.AbstractFocusManager;
import com.branerix.component.client.widgets.focus.SimpleFocusChain;
import com.branerix.component.client.widgets.menu.AsyncMenu;
import com.branerix.component.client.widgets.menu.Menu;
import com.branerix.component.client.widgets.menu.SimpleMenuModel;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base class for TabPanel's.
 * 
 */
public abstract class TabPanelBase<DeckType extends ComplexPanel> extends Composite implements IsTabPanel, RequiresResize, ProvidesResize, HasWidgets {

    /**
     * Style names: the panel, bar, tab and contents get them as primary names, while the tab's
     * title widget and the overflow button get them as added names.
     */
    private static final String STYLENAME_PANEL = "TabPanel";

    private static final String STYLENAME_BAR = "TabBar";

    private static final String STYLENAME_TAB = "Tab";

    private static final String STYLENAME_TABWIDGET = "TabWidget";

    private static final String STYLENAME_CONTENTS = "TabContents";

    private static final String STYLENAME_OVERFLOW = "Overflow";


    /**
     * Horizontal strip of tab headers inside a focus panel, plus a "More" menu button shown when
     * the headers are wider than the bar; it owns the selected index and fires selection events
     * for the outer panel.
     */
    protected class TabBar extends Composite implements HasBeforeSelectionHandlers<Integer>, HasSelectionHandlers<Integer>, RequiresResize, HasId, Focusable, HasAllFocusHandlers {

        /**
         * One tab header: a label followed by an optional title widget, with hover and disabled
         * state shown as dependent style names.
         */
        public final class Tab extends Composite implements HasEnabled, HasId {

            private final Label m_label;

            /**
             * True while the pointer is over the tab; cleared on mouse out and whenever the tab is
             * disabled or reset.
             */
            private boolean m_hover = false;

            /**
             * Focus chain of the page this tab belongs to, stored here so it moves with the tab
             * when tabs are inserted or removed.
             */
            private SimpleFocusChain m_focusChain;

            public Tab(String text, Widget widget) {
                FlowPanel panel = new FlowPanel();
                initWidget(panel);
                m_label = new Label(text);
                panel.add(m_label);
                if (null != widget) {
                    widget.addStyleName(STYLENAME_TABWIDGET);
                    panel.add(widget);
                }
                // Mouse events must be sunk explicitly so onBrowserEvent receives over, out and
                // down events for hover tracking and clicking.
                sinkEvents(Event.MOUSEEVENTS);
                setStylePrimaryName(STYLENAME_TAB);
                updateStyle();
                Roles.getTabRole().set(getElement());
            }

            /**
             * The label gets a derived id because setSelectedStyle reads the label's id to set the
             * tab list's active descendant.
             */
            @Override
            public void setId(String id) {
                getElement().setId(id);
                m_label.setId(id + "-" + "label");
            }

            @Override
            public String getId() {
                return getElement().getId();
            }

            public String getText() {
                return m_label.getText();
            }

            public Element getTextElement() {
                return m_label.getElement();
            }

            /**
             * A disabled tab ignores all mouse input, including the call to the superclass
             * handler.
             */
            @Override
            public void onBrowserEvent(Event event) {
                if (!isEnabled()) {
                    return;
                }
                switch (DOM.eventGetType(event)) {
                    case Event.ONMOUSEOUT: {
                        // Moving from the tab to one of its own children also fires mouseout; if
                        // the target is still inside the tab, hover is kept.
                        Element to = DOM.eventGetToElement(event);
                        if (to != null && getElement().isOrHasChild(to)) {
                            break;
                        }
                        m_hover = false;
                        updateStyle();
                        break;
                    }

                    case Event.ONMOUSEOVER: {
                        // Same check as mouseout: entering from a child of this tab is not a new
                        // hover.
                        Element from = DOM.eventGetFromElement(event);
                        if (from != null && getElement().isOrHasChild(from)) {
                            break;
                        }
                        m_hover = true;
                        updateStyle();
                        break;
                    }

                    case Event.ONMOUSEDOWN: {
                        // focus the tab bar on every mouse down
                        m_focus.setFocus(true);

                        // only the left button selects, this is to support dnd
                        if (event.getButton() == NativeEvent.BUTTON_LEFT) {
                            // Text selection is suppressed on mouse down only when no drag data
                            // has been set, because preventing the default would stop a drag from
                            // starting.
                            m_hover = true;
                            if (!m_draggable) {
                                // Prevent text selection
                                event.preventDefault();
                            }
                            updateStyle();
                            // The click goes through the bar's index lookup and select, so it
                            // fires selection events and the outer panel shows the page.
                            onTabClicked(this);
                        }
                        break;
                    }

                    default:
                        break;
                }

                super.onBrowserEvent(event);
            }

            /**
             * Hover style is only applied while enabled, so a disabled tab never looks hovered
             * even if m_hover was set.
             */
            private final void updateStyle() {
                boolean enabled = isEnabled();
                setStyleDependentName("disabled", !enabled);
                setStyleDependentName("hover", enabled && m_hover);
            }

            /**
             * Enabled state lives in the DOM "disabled" property of the tab element, not in a
             * field.
             */
            public boolean isEnabled() {
                return !getElement().getPropertyBoolean("disabled");
            }

            public void setEnabled(boolean enabled) {
                getElement().setPropertyBoolean("disabled", !enabled);
                Roles.getTabRole().setAriaDisabledState(getElement(), !enabled);
                // Disabling clears hover so the tab does not stay styled as hovered after the
                // pointer leaves while disabled.
                if (!enabled) {
                    reset();
                }
                updateStyle();
            }

            public void reset() {
                m_hover = false;
                updateStyle();
            }

            public SimpleFocusChain getFocusChain() {
                return m_focusChain;
            }

            public void setFocusChain(SimpleFocusChain focusChain) {
                m_focusChain = focusChain;
            }

        }

        /**
         * Takes keyboard focus for the whole bar; the tabs themselves are not focusable, and arrow
         * keys on this panel move the selection.
         */
        private final FocusPanel m_focus = new FocusPanel();

        /**
         * Holds the Tab widgets in the same order as m_tabs; both lists are always changed
         * together so their indexes match.
         */
        private final FlowPanel m_tabpanel = new FlowPanel();

        private final MenuButton m_overflowButton;

        private final ArrayList<Tab> m_tabs = new ArrayList<Tab>();

        /**
         * Index into m_tabs of the selected tab, or -1 for none.
         */
        private int m_selected = -1;

        private boolean m_focused = false;

        /**
         * Wraps doLayout in a SingleShotCommand so layout runs later rather than inline during
         * inserts, removes and resizes.
         */
        private final SingleShotCommand m_layoutCmd = new SingleShotCommand(new Scheduler.ScheduledCommand() {

            @Override
            public void execute() {
                doLayout();
            }
        });

        /**
         * Builds the bar as a flow panel holding the focus panel, which wraps the tab strip,
         * followed by the overflow button.
         */
        public TabBar() {
            FlowPanel panel = new FlowPanel();
            initWidget(panel);
            setStylePrimaryName(STYLENAME_BAR);
            m_overflowButton = new MenuButton(LabelConstants.INSTANCE.More());
            m_overflowButton.addStyleName(STYLENAME_OVERFLOW);
            // The overflow button is taken out of the tab order so tabbing reaches the tab list
            // through the focus panel only.
            m_overflowButton.setTabIndex(-1);
            // Tabs that do not fit are clipped rather than wrapped, which is what lets doLayout
            // detect overflow from the last tab's right edge.
            m_tabpanel.getElement().getStyle().setOverflow(Style.Overflow.HIDDEN);
            m_focus.add(m_tabpanel);
            panel.add(m_focus);
            panel.add(m_overflowButton);

            Roles.getTablistRole().set(m_focus.getElement());
            // hide the focus panel's hidden input from assistive technology
            Element element = m_focus.getElement().getFirstChildElement();
            // The focus panel's first child is checked to be an INPUT with tab index -1 before it
            // is marked hidden, so no other element is hidden by mistake.
            if ((element != null) && (element.getTabIndex() == -1) && (element.getNodeName() != null) && (element.getNodeName().equals("INPUT"))) {
                Roles.getPresentationRole().setAriaHiddenState(element, true);
            }

            m_focus.addFocusHandler(new FocusHandler() {

                @Override
                public void onFocus(FocusEvent event) {
                    setStyleDependentName("focus", true);
                    m_focused = true;
                }
            });

            m_focus.addBlurHandler(new BlurHandler() {

                @Override
                public void onBlur(BlurEvent event) {
                    setStyleDependentName("focus", false);
                    m_focused = false;
                }
            });

            // Left and right arrows select the neighbouring selectable tab; in a right-to-left
            // locale the directions swap, so left moves to the next tab.
            m_focus.addKeyDownHandler(new KeyDownHandler() {

                @Override
                public void onKeyDown(KeyDownEvent event) {
                    // Arrows with Shift, Ctrl, Alt or Meta are left to the browser; handled arrows
                    // are prevented and stopped so the page does not scroll.
                    if (!event.isAnyModifierKeyDown()) {
                        boolean isRTL = LocaleInfo.getCurrentLocale().isRTL();

                        if (event.isLeftArrow()) {
                            eatEvent(event);
                            if (isRTL) {
                                // select next tab
                                selectNextTab();
                            } else {
                                // select previous tab
                                selectPreviousTab();
                            }
                        } else if (event.isRightArrow()) {
                            eatEvent(event);
                            if (isRTL) {
                                // select previous tab
                                selectPreviousTab();
                            } else {
                                // select next tab
                                selectNextTab();
                            }
                        }
                    }
                }
            });

            // Starts from an empty state with no selection; the layout it schedules is skipped
            // because the bar is not attached yet.
            clear();
        }

        private void eatEvent(KeyDownEvent event) {
            event.preventDefault();
            event.stopPropagation();
        }

        /**
         * Tab ids are numbered from 1, so the first tab of a bar with id "x" gets "x-page-1" and
         * its label "x-page-1-label".
         */
        public void setId(String id) {
            getElement().setId(id);
            m_overflowButton.setId(id + "-overflow");
            int i = 1;
            for (Tab tab : m_tabs) {
                tab.setId(getId() + "-page-" + (i++));
            }
        }

        public String getId() {
            return getElement().getId();
        }

        public Tab getTab(int index) {
            return m_tabs.get(index);
        }

        /**
         * Index must be within the tab list; the list lookup throws for an index out of range
         * before the null check is reached.
         */
        public SimpleFocusChain getFocusChain(int index) {
            Tab tab = getTab(index);
            return tab != null ? tab.getFocusChain() : null;
        }

        public void setFocusChain(SimpleFocusChain chain, int index) {
            Tab tab = getTab(index);
            if (tab != null) {
                tab.setFocusChain(chain);
            }
        }

        public Tab add(String text, Widget widget) {
            return insert(text, widget, -1);
        }

        /**
         * The id suffix is the tab count after insertion, so appending a third tab to bar "x"
         * gives "x-page-3"; no id is set while the bar has none.
         */
        public Tab insert(String text, Widget widget, int beforeIndex) {
            Tab tab = insertTab(new Tab(text, widget), beforeIndex);
            if (getId() != null) {
                tab.setId(getId() + "-page-" + m_tabs.size());
            }
            return tab;
        }

        /**
         * A beforeIndex of -1 appends; any other value inserts at that position in both the widget
         * panel and m_tabs.
         */
        private Tab insertTab(Tab tab, int beforeIndex) {
            if (beforeIndex == -1) {
                m_tabpanel.add(tab);
                m_tabs.add(tab);
            } else {
                // Keeps the same tab selected when a tab is inserted at or before it: with tab 2
                // selected, inserting before 1 moves the selection to 3.
                if (m_selected >= beforeIndex) {
                    m_selected++;
                }
                m_tabpanel.insert(tab, beforeIndex);
                m_tabs.add(beforeIndex, tab);
            }
            // The overflow menu is replaced and a layout scheduled, since the new tab may push the
            // strip past the bar's width.
            updateOverflowMenu();
            scheduleLayout();
            return tab;
        }

        private void updateOverflowMenu() {
            m_overflowButton.setMenu(new AsyncMenu() {

                @Override
                public void getMenu(SuccessCallback<Menu> callback) {
                    // The menu model is built when the menu is opened, from m_tabs as it is at
                    // that moment, so it lists every current tab in order.
                    SimpleMenuModel model = new SimpleMenuModel();

                    for (int i = 0; i < m_tabs.size(); i++) {
                        // Each item captures its index at build time and selects through the outer
                        // panel, so the page is shown and the content count is checked.
                        final int the_index = i;
                        final Tab t = m_tabs.get(the_index);
                        model.add(model.new MenuItem(null, t.getText(), false, null, false, null, new Command() {

                            @Override
                            public void execute() {
                                // The tab is scrolled into view first so a clipped tab becomes
                                // visible even if the selection is refused.
                                t.getElement().scrollIntoView();
                                selectTab(the_index);
                            }
                        }, null));
                    }

                    callback.onSuccess(new Menu("tabOverflowMenu", model));

                }
            });
        }

        /**
         * indexOf returns -1 for a tab no longer in the list, in which case the click is ignored.
         */
        private void onTabClicked(Tab tab) {
            int index = m_tabs.indexOf(tab);
            if (index >= 0) {
                select(index);
            }
        }

        /**
         * Removes the header at index from both lists, then fixes the selection index.
         */
        public void remove(int index) {
            m_tabpanel.remove(index);
            m_tabs.remove(index);

            // Removing the selected tab selects the first selectable tab from the start, firing
            // selection events; if none can be selected, the selection stays -1.
            if (m_selected == index) {
                m_selected = -1;
                if (m_tabs.size() > 0) {
                    selectNextTab();
                }
            } else if (m_selected > index) {
                m_selected--;
            }

            scheduleLayout();
        }

        public void clear() {
            m_tabpanel.clear();
            m_tabs.clear();
            m_selected = -1;
            scheduleLayout();
        }

        public int getSelectedIndex() {
            return m_selected;
        }

        public void select(int index) {
            select(index, true);
        }

        /**
         * A tab can be selected only if its index is in range and it is both visible and enabled.
         */
        private boolean canSelect(int index) {
            if (index >= 0 && index < m_tabs.size()) {
                Tab tab = m_tabs.get(index);
                return tab.isVisible() && tab.isEnabled();
            }
            return false;
        }

        /**
         * Walks forward from the selection to the first selectable tab; with no valid selection it
         * starts at index 0, and at the end it stops without wrapping.
         */
        private void selectNextTab() {
            int index = getSelectedIndex();
            if (!m_tabs.isEmpty()) {
                if (index < 0 || index >= m_tabs.size()) {
                    index = -1;
                }
                for (;;) {
                    index++;
                    if (index >= m_tabs.size()) {
                        return;
                    }
                    if (canSelect(index)) {
                        select(index);
                        return;
                    }
                }
            }
        }

        /**
         * Mirror of selectNextTab: walks backward, starting from the last tab when nothing is
         * selected, and stops at index 0 without wrapping.
         */
        private void selectPreviousTab() {
            int index = getSelectedIndex();
            if (!m_tabs.isEmpty()) {
                // Starting at size means the first index tried is the last tab.
                if (index < 0 || index >= m_tabs.size()) {
                    index = m_tabs.size();
                }
                for (;;) {
                    index--;
                    if (index < 0) {
                        return;
                    }
                    if (canSelect(index)) {
                        select(index);
                        return;
                    }
                }
            }
        }

        /**
         * Updates ARIA only: marks the tab selected or not and points the tab list's active
         * descendant at this tab's label id.
         */
        private void setSelectedStyle(int index, boolean selected) {
            Tab tab = getTab(index);
            Roles.getTablistRole().setAriaActivedescendantProperty(m_focus.getElement(), Id.of(tab.getTextElement().getAttribute("id")));
            Roles.getTabRole().setAriaSelectedState(tab.getElement(), selected ? SelectedValue.TRUE : SelectedValue.FALSE);
        }

        /**
         * Always clears the old selection first; an index outside -1 to size-1 leaves nothing
         * selected and fires no events.
         */
        public void select(int index, boolean fireEvents) {
            if (m_selected != -1) {
                setSelectedStyle(m_selected, false);
            }
            m_selected = -1;
            // -1 is accepted as an explicit "select nothing", which still fires events carrying -1
            // so the outer panel hides its contents.
            if (index >= -1 && index < m_tabs.size()) {

                if (fireEvents) {
                    BeforeSelectionEvent.fire(this, index);
                }

                // The index is stored between the two events, so before-selection handlers still
                // see -1 from getSelectedIndex.
                m_selected = index;

                if (m_selected != -1) {
                    setSelectedStyle(m_selected, true);
                    ensureVisible(index);
                }

                if (fireEvents) {
                    SelectionEvent.fire(this, index);
                }
            }
        }

        /**
         * Scrolling is deferred until after layout so a tab added in the same event loop has its
         * final position.
         */
        public void ensureVisible(final int index) {
            Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {

                @Override
                public void execute() {
                    // The index is rechecked because tabs may have been removed before the
                    // deferred command runs.
                    if (index < m_tabs.size()) {
                        Element tab = m_tabs.get(index).getElement();
                        tab.scrollIntoView();
                    }
                }
            });
        }

        @Override
        public void onResize() {
            scheduleLayout();
        }

        @Override
        public void onLoad() {
            scheduleLayout();
        }

        /**
         * Layout reads element sizes, so it is only scheduled while attached; onLoad schedules it
         * again once the bar enters the document.
         */
        private void scheduleLayout() {
            if (isAttached()) {
                m_layoutCmd.schedule();
            }
        }

        /**
         * The overflow button is shown only when the last tab's right edge passes the bar's client
         * width.
         */
        private void doLayout() {
            boolean overflow = false;
            int width = getElement().getClientWidth();
            if (!m_tabs.isEmpty()) {
                Element last = m_tabs.get(m_tabs.size() - 1).getElement();
                // Example: width 400, last tab at offsetLeft 350 and 80 wide gives 430 > 400, so
                // the button is shown and the strip's right margin becomes the button's width.
                overflow = (last.getOffsetLeft() + last.getOffsetWidth()) > width;
            }

            m_overflowButton.setVisible(overflow);
            if (overflow) {
                // inflate margin to accommodate overflow button
                m_tabpanel.getElement().getStyle().setMarginRight(m_overflowButton.getOffsetWidth(), Style.Unit.PX);
            } else {
                // remove margin
                m_tabpanel.getElement().getStyle().setMarginRight(0.0, Style.Unit.PX);
            }

            // After the margin changes the selected tab may be clipped, so it is scrolled back
            // into view.
            if (m_selected != -1) {
                m_tabs.get(m_selected).getElement().scrollIntoView();
            }
        }

        @Override
        public HandlerRegistration addSelectionHandler(SelectionHandler<Integer> handler) {
            return addHandler(handler, SelectionEvent.getType());
        }

        @Override
        public HandlerRegistration addBeforeSelectionHandler(BeforeSelectionHandler<Integer> handler) {
            return addHandler(handler, BeforeSelectionEvent.getType());
        }

        public int getTabIndex() {
            return m_focus.getTabIndex();
        }

        public void setAccessKey(char key) {
            m_focus.setAccessKey(key);
        }

        @Override
        public void setFocus(boolean focused) {
            m_focus.setFocus(focused);
        }

        public void setTabIndex(int index) {
            m_focus.setTabIndex(index);
        }

        @Override
        public HandlerRegistration addFocusHandler(FocusHandler handler) {
            return m_focus.addFocusHandler(handler);
        }

        public HandlerRegistration addBlurHandler(BlurHandler handler) {
            return m_focus.addBlurHandler(handler);
        }

        /**
         * Reflects the focus and blur handlers on the focus panel, not the browser's active
         * element.
         */
        public boolean hasFocus() {
            return m_focused;
        }

        /**
         * Maps a horizontal pointer position to an insertion index for drag and drop; the vertical
         * coordinate is not used.
         */
        public int getInsertBeforeIndex(int clientX, int clientY) {
            if (!isAttached()) {
                return -1;
            }
            int beforeIndex = -1;
            int i = 0;
            for (Tab tab : m_tabs) {
                // A tab counts as after the pointer when the pointer is left of its midpoint: with
                // tabs at 0 and 100, both 100 wide, x = 130 is past 50 but before 150, so the
                // result is 1.
                if (clientX < (tab.getAbsoluteLeft() + tab.getOffsetWidth() / 2)) {
                    beforeIndex = i;
                    break;
                }
                i++;
            }
            // -1 means the pointer is past every midpoint or the bar is detached, which insert
            // treats as append.
            return beforeIndex;
        }

    }

    /**
     * Header strip; its tab indexes match the child indexes of m_contents.
     */
    private final TabBar m_tabBar;

    private final DeckType m_contents;

    /**
     * Makes a page draggable: the content widget's element is what the drag system tracks, while
     * the drag widget is the header tab found at the page's current index.
     */
    private class TabDragSource implements DragSource {
        private final Widget m_widget;

        private final DragData<?> m_data;

        public TabDragSource(Widget widget, DragData<?> data) {
            m_widget = widget;
            m_data = data;
        }

        @Override
        public Widget getDragWidget() {
            // The index is looked up on each call so the right tab is returned after other pages
            // are inserted or removed.
            int index = getWidgetIndex(m_widget);
            return m_tabBar.getTab(index);
        }

        @Override
        public Element getDragElement() {
            return m_widget.getElement();
        }

        @Override
        public DragData<?> onDragStart(NativeEvent target) {
            return m_data;
        }

        @Override
        public void onDragEnd() {
        }

        public Widget getWidget() {
            return m_widget;
        }
    }

    /**
     * Drag sources for pages that were given drag data; they are registered with the
     * DragDropHandler only while this panel is attached.
     */
    private ArrayList<TabDragSource> m_dragSources = new ArrayList<TabDragSource>();

    /**
     * Set once any page gets drag data; tabs then stop preventing default on mouse down so drags
     * can start.
     */
    private boolean m_draggable = false;

    public TabPanelBase(DeckType contents) {
        m_tabBar = new TabBar();
        // The panel listens to its own bar so every selection that fires events also shows the
        // matching page.
        m_tabBar.addSelectionHandler(this);

        m_contents = contents;

        // The subclass decides how bar and contents are arranged; the bar must exist before this
        // call because it is passed in.
        Widget panel = createPanel(m_tabBar, m_contents);

        initWidget(panel);
        panel.setStylePrimaryName(STYLENAME_PANEL);
        m_contents.setStylePrimaryName(STYLENAME_CONTENTS);
    }

    /**
     * Must return a panel that contains both the tab bar and the contents.
     */
    protected abstract Panel createPanel(TabBar tabBar, ComplexPanel contents);

    /**
     * Called with an index already checked to be a valid child of contents; must make that child
     * the visible page.
     */
    protected abstract void showWidget(ComplexPanel contents, int index);

    /**
     * Child ids follow the panel id, so panel "p" gives bar "p-bar", contents "p-contents" and
     * tabs "p-bar-page-1" and so on.
     */
    @Override
    public void setId(String id) {
        getElement().setId(id);
        m_tabBar.setId(id + "-bar");
        m_contents.getElement().setId(id + "-contents");
    }

    @Override
    public String getId() {
        return getElement().getId();
    }

    @Override
    public void ensureVisible(int index) {
        m_tabBar.ensureVisible(index);
    }

    /**
     * The index must have a page in contents and, unless it is -1, pass the bar's canSelect check;
     * otherwise the call does nothing and the selection is unchanged.
     */
    @Override
    public void selectTab(int index, boolean fireEvents) {
        // selecting a tab that has no corresponding content is undefined
        if (index >= -1 && index < m_contents.getWidgetCount() && (index == -1 || m_tabBar.canSelect(index))) {

            m_tabBar.select(index, fireEvents);
            // Called directly so the page changes even when fireEvents is false; with events on,
            // onSelection shows the same page again.
            showTabPage(index);
        }
    }

    /**
     * Index -1 hides the whole contents panel instead of showing a page.
     */
    private void showTabPage(int index) {
        m_contents.setVisible(index != -1);
        if (index != -1) {
            showWidget(m_contents, index);
        }
    }

    /**
     * Enables or disable a tab.
     * 
     * @param index
     *            the index of the tab to be enabled or disabled
     * @param enabled
     *            'true' to enable the tab, 'false' to disable it
     */
    public void setTabEnabled(int index, boolean enabled) {
        // When the selected tab is disabled, a neighbour is tried first: with 3 tabs and tab 2
        // selected, tab 1 is chosen; with tab 0 selected, tab 1; with one tab, the selection is
        // cleared.
        if (index >= 0 && index < m_contents.getWidgetCount()) {
            if (!enabled && index == m_tabBar.getSelectedIndex()) {
                if (index > 0) {
                    selectTab(index - 1);
                } else if (index < getWidgetCount() - 1) {
                    selectTab(index + 1);
                }
                // If there is no other tab on either side of the disabled tab, we
                // cannot select anything.
                else {
                    selectTab(-1);
                }
            }

            // The neighbour is selected before the tab itself is disabled, and selectTab only
            // switches when canSelect accepts the neighbour.
            TabBar.Tab tab = m_tabBar.getTab(index);
            if (tab != null) {
                tab.setEnabled(enabled);
            }
        }
    }

    /**
     * Receives the bar's selection events, including keyboard, click and removal reselection, and
     * shows the page for the new index.
     */
    @Override
    public void onSelection(SelectionEvent<Integer> event) {
        int index = event.getSelectedItem();
        showTabPage(index);
    }

    /**
     * Drag data is attached after insertion so the new page's widget is already in contents when
     * its drag source is built.
     */
    @Override
    public void insert(Widget child, String text, Widget titleWidget, DragData<?> dragData, int beforeIndex) {
        insert(child, text, titleWidget, beforeIndex);
        if (dragData != null) {
            setDragData(child, dragData);
        }
    }

    @Override
    public String getWidgetText(Widget child) {
        int index = getWidgetIndex(child);
        if (index >= 0) {
            return m_tabBar.getTab(index).getText();
        }
        return null;
    }

    /**
     * Contents are added before the header so the page exists when selectTab(0) checks the content
     * count.
     */
    @Override
    public void add(IsWidget w, String text) {
        m_contents.add(w);
        m_tabBar.add(text, null);
        // The first page added to an empty panel becomes selected, if tab 0 can be selected.
        if (getSelectedIndex() == -1) {
            selectTab(0);
        }
    }

    @Override
    public void add(IsWidget w, String text, Widget titleWidget) {
        m_contents.add(w);
        m_tabBar.add(text, titleWidget);
        if (getSelectedIndex() == -1) {
            selectTab(0);
        }
    }

    /**
     * Position-based insert is used only when contents supports InsertPanel and beforeIndex is not
     * -1; otherwise the page is appended.
     */
    @Override
    public void insert(IsWidget w, String text, Widget titleWidget, int beforeIndex) {
        // Can't insert into a panel that doesn't support insertion
        if (beforeIndex != -1 && (m_contents instanceof InsertPanel)) {
            ((InsertPanel) m_contents).insert(w.asWidget(), beforeIndex);
            m_tabBar.insert(text, titleWidget, beforeIndex);
            if (getSelectedIndex() == -1) {
                selectTab(0);
            }
        } else {
            add(w, text, titleWidget);
        }
    }

    @Override
    public void selectTab(int i) {
        selectTab(i, true);
    }

    @Override
    public void selectNextTab() {
        m_tabBar.selectNextTab();
    }

    @Override
    public void selectPreviousTab() {
        m_tabBar.selectPreviousTab();
    }

    @Override
    public boolean hasFocus() {
        return m_tabBar.hasFocus();
    }

    /**
     * Drag sources are unregistered only while attached, because that is the only time they are
     * registered.
     */
    @Override
    public void clear() {
        if (isAttached()) {
            for (TabDragSource source : m_dragSources) {
                unregisterDragSource(source);
            }
        }
        m_dragSources.clear();
        m_contents.clear();
        m_tabBar.clear();
    }

    @Override
    public Widget getWidget(int index) {
        return m_contents.getWidget(index);
    }

    @Override
    public int getWidgetIndex(Widget child) {
        return m_contents.getWidgetIndex(child);
    }

    @Override
    public int getWidgetIndex(IsWidget child) {
        return m_contents.getWidgetIndex(child);
    }

    @Override
    public int getWidgetCount() {
        return m_contents.getWidgetCount();
    }

    /**
     * Content is removed before the header so that, when removing the selected tab selects another
     * and fires events, showWidget sees the updated page list.
     */
    @Override
    public boolean remove(int index) {
        if (index >= 0 && index < m_contents.getWidgetCount()) {
            removeDragData(getWidget(index));
            m_contents.remove(index);
            m_tabBar.remove(index);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public HandlerRegistration addSelectionHandler(SelectionHandler<Integer> handler) {
        return m_tabBar.addSelectionHandler(handler);
    }

    @Override
    public HandlerRegistration addBeforeSelectionHandler(BeforeSelectionHandler<Integer> handler) {
        return m_tabBar.addBeforeSelectionHandler(handler);
    }

    /**
     * Resize is passed to the panel built by createPanel when it supports it; the bar is not
     * resized directly here.
     */
    @Override
    public void onResize() {
        if (getWidget() instanceof RequiresResize) {
            ((RequiresResize) getWidget()).onResize();
        }
    }

    /**
     * Plain HasWidgets add gives the page an empty tab label.
     */
    @Override
    public void add(Widget w) {
        add(w, "");
    }

    @Override
    public Iterator<Widget> iterator() {
        return m_contents.iterator();
    }

    /**
     * A widget not in contents gives index -1, which remove rejects by returning false.
     */
    @Override
    public boolean remove(Widget w) {
        int index = getWidgetIndex(w);
        return remove(index);
    }

    public int getTabIndex() {
        return m_tabBar.getTabIndex();
    }

    public void setAccessKey(char key) {
        m_tabBar.setAccessKey(key);
    }

    @Override
    public void setFocus(boolean focused) {
        m_tabBar.setFocus(focused);
    }

    public void setTabIndex(int index) {
        m_tabBar.setTabIndex(index);
    }

    @Override
    public HandlerRegistration addFocusHandler(FocusHandler handler) {
        return m_tabBar.addFocusHandler(handler);
    }

    public HandlerRegistration addBlurHandler(BlurHandler handler) {
        return m_tabBar.addBlurHandler(handler);
    }

    @Override
    public int getSelectedIndex() {
        return m_tabBar.getSelectedIndex();
    }

    /**
     * Only the header strip is hidden; selection and the visible page stay as they are.
     */
    @Override
    public void hideTabs() {
        m_tabBar.setVisible(false);
    }

    public int getInsertBeforeIndex(int clientX, int clientY) {
        return m_tabBar.getInsertBeforeIndex(clientX, clientY);
    }

    /**
     * Focus on the tab bar is reported to the manager with this panel as the focused control.
     */
    @Override
    public void attachFocusManager(final AbstractFocusManager focusManager) {
        addFocusHandler(new FocusHandler() {

            @Override
            public void onFocus(FocusEvent event) {
                focusManager.onFocus(TabPanelBase.this);
            }
        });
    }

    @Override
    public SimpleFocusChain getFocusChain(int index) {
        return m_tabBar.getFocusChain(index);
    }

    @Override
    public void setFocusChain(SimpleFocusChain chain, int index) {
        m_tabBar.setFocusChain(chain, index);
    }

    /**
     * Focus queries are answered from a chain rebuilt on each call from the current selection.
     */
    @Override
    public boolean hasControl(Focusable control) {
        return getSelectedFocusChain().hasControl(control);
    }

    @Override
    public Focusable getFirstControl() {
        return getSelectedFocusChain().getFirstControl();
    }

    @Override
    public Focusable getLastControl() {
        return getSelectedFocusChain().getLastControl();
    }

    @Override
    public Focusable getControlAfter(Focusable control) {
        return getSelectedFocusChain().getControlAfter(control);
    }

    @Override
    public Focusable getControlBefore(Focusable control) {
        return getSelectedFocusChain().getControlBefore(control);
    }

    /**
     * The chain lists this panel first, then the selected page's chain if one was set, so focus
     * moves from the tab bar into the visible page.
     */
    private SimpleFocusChain getSelectedFocusChain() {
        SimpleFocusChain topChain = new SimpleFocusChain();
        topChain.addControl(this);
        int selectedIndex = getSelectedIndex();
        SimpleFocusChain tabChain = selectedIndex >= 0 ? getFocusChain(selectedIndex) : null;
        if (tabChain != null) {
            topChain.addChain(tabChain);
        }

        return topChain;
    }

    /**
     * The source is kept even while detached so onAttach can register it later.
     */
    private void setDragData(Widget child, DragData<?> dragData) {
        TabDragSource source = new TabDragSource(child, dragData);
        m_dragSources.add(source);
        if (isAttached()) {
            registerDragSource(source);
        }
        // From now on tab mouse downs leave text selection enabled so drags are not blocked.
        m_draggable = true;
    }

    /**
     * At most one source is removed per widget; the loop stops right after removal so iteration
     * does not continue over the changed list.
     */
    private void removeDragData(Widget child) {
        for (TabDragSource source : m_dragSources) {
            if (source.getWidget() == child) {
                if (isAttached()) {
                    unregisterDragSource(source);
                }
                m_dragSources.remove(source);

                break;
            }
        }
    }

    /**
     * Sources are registered after the superclass attach so their elements are in the document.
     */
    @Override
    protected void onAttach() {
        super.onAttach();

        for (TabDragSource source : m_dragSources) {
            registerDragSource(source);
        }
    }

    /**
     * Sources are unregistered before the superclass detach, in reverse order to onAttach.
     */
    @Override
    protected void onDetach() {
        for (TabDragSource source : m_dragSources) {
            unregisterDragSource(source);
        }
        super.onDetach();
    }

    private void registerDragSource(TabDragSource source) {
        DragDropHandler.getInstance().registerDragSource(source);
    }

    private void unregisterDragSource(TabDragSource source) {
        DragDropHandler.getInstance().unregisterDragSource(source);
    }

    /**
     * Gives subclasses the contents panel typed as DeckType.
     */
    protected DeckType getContents() {
        return m_contents;
    }
}
