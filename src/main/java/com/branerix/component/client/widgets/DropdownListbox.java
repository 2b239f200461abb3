/*
 * Wraps a list output field and a trigger field in a focusable panel to form a drop-down list that
 * can hold one or many selected indexes. Selection state lives in the ListOutputField; this class
 * guards changes to it and fires SelectionChangeEvent and ValueChangeEvent. Each opening builds a
 * fresh popup holding a ListItemPanel seeded with the current items and selection. In
 * single-select mode a choice in the popup is applied at once and closes it. In multi-select mode
 * changes are applied silently and the events fire once on close, and only if the index set
 * differs from the one before opening.
 */
package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasAllFocusHandlers;
import com.google.gwt.event.dom.client.HasKeyDownHandlers;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.utils.AccessibilityUtils;
import com.branerix.component.client.widgets.container.ListItemPanel;
import com.branerix.component.client.widgets.events.ActivationEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * @brief A list control with multi selection and drop down functionality.
 */
public class DropdownListbox extends Composite implements HasId, HasColor, HasTooltip, HasAllFocusHandlers, Focusable,
        HasKeyDownHandlers, HasEnabled, HasReadOnly, HasFlexibleWidth, HasItems,
        SelectionChangeEvent.HasSelectionChangedHandlers, HasValueChangeHandlers<Integer>, IsEnumeration, HasFontSize {


    /**
     * Three-valued selection summary; no member of this class reads or returns it.
     */
    public static enum SelectionState {
        NONE, ALL, PARTIAL
    }

    /**
     * @brief Help class to use FocusPanel disable handling.
     */
    private static class EnabledFocusPanel extends FocusPanel implements HasEnabled {

        /**
         * Starts true so a new listbox reacts to events until setEnabled(false) is called.
         */
        boolean m_enabled = true;

        /* (non-Javadoc)
         * @see com.google.gwt.user.client.ui.Widget#onBrowserEvent(com.google.gwt.user.client.Event)
         */
        @Override
        public void onBrowserEvent(Event a_event) {
            // While disabled, every browser event is dropped, so the focus, blur, key and click
            // handlers on this panel never run.
            if (isEnabled()) {
                super.onBrowserEvent(a_event);
            }

        }

        /*
         * (non-Javadoc)
         * @see com.google.gwt.user.client.ui.HasEnabled#isEnabled()
         */
        @Override
        public boolean isEnabled() {
            return m_enabled;
        }

        /*
         * (non-Javadoc)
         * @see com.google.gwt.user.client.ui.HasEnabled#setEnabled(boolean)
         */
        @Override
        public void setEnabled(boolean a_enabled) {
            // Adds or removes the "disabled" dependent style so the look follows the flag set on
            // the next line.
            setStyleDependentName("disabled", !a_enabled);
            m_enabled = a_enabled;
        }
    }

    /**
     * Popup holding a ListItemPanel, created anew by openDropDownList for each opening and kept in
     * m_dropdownPanel.
     */
    private class DropDownPanel extends PopupPanelEx {

        private final ListItemPanel m_listItemPanel;

        public DropDownPanel(final List<ListItem> items) {
            // The first flag makes the popup auto-hide on outside clicks; the second leaves it
            // non-modal, per PopupPanel's constructor.
            super(true, false);

            // Derived from the listbox id so the popup and its content get ids that match the host
            // control.
            String popupId = DropdownListbox.this.getId() + "-panel";
            getElement().setId(popupId);
            // The list starts as wide as the trigger field; openDropDownList then sets a minimum
            // width from the whole listbox.
            m_listItemPanel = new ListItemPanel(popupId + "-content", m_field.getElement().getOffsetWidth(),
                    isMultiSelect(), isSearchEnabled(), isSelectAllEnabled(), getMaximumHeight());
            m_listItemPanel.setSelectedItemsOnTop(isSelectedItemsOnTop());
            m_listItemPanel.insertItems(items);

            // Selection indexes map straight into items because openDropDownList fills items in
            // the control's index order.
            Set<Integer> selectedIds = getSelection();
            List<ListItem> selection = new ArrayList<ListItem>();
            for (Integer i : selectedIds) {
                selection.add(items.get(i));
            }
            m_listItemPanel.setSelectedItems(selection);
            m_listItemPanel.setFocus(true);
            if (isMultiSelect()) {
                // Multi-select: every change copies the whole popup selection back, one index at a
                // time, with events turned off. The close handler in openDropDownList fires them
                // once instead.
                m_listItemPanel.addSelectionChangeHandler(new SelectionChangeEvent.Handler() {

                    @Override
                    public void onSelectionChange(SelectionChangeEvent event) {
                        // Walking all items, not just the selected ones, also clears indexes the
                        // user deselected.
                        Set<ListItem> selItems = m_listItemPanel.getSelectedItems();
                        for (ListItem item : items) {
                            if (selItems.contains(item)) {
                                setItemSelected(items.indexOf(item), true, false);
                            }
                            else {
                                setItemSelected(items.indexOf(item), false, false);
                            }

                        }
                    }
                });
            }
            else {
                // Single-select: activating an item selects it with events and closes the popup at
                // once.
                m_listItemPanel.addActivationHandler(new ActivationEvent.Handler<ListItem>() {

                    @Override
                    public void onActivation(ActivationEvent<ListItem> event) {
                        setItemSelected(items.indexOf(event.getItem()), true);
                        closePanel();
                    }
                });
            }
            setWidget(m_listItemPanel);
            addStyleName("DropdownListboxPanel");
            // Highest possible z-index keeps the popup above all other page content.
            getElement().getStyle().setZIndex(Integer.MAX_VALUE);
            setStaticAria();
            // Needed so the key handling in onBrowserEvent receives key-down events.
            sinkEvents(Event.ONKEYDOWN);

        }

        private void setStaticAria() {
            Roles.getApplicationRole().set(getElement());
        }

        /*
         * (non-Javadoc)
         * @see com.google.gwt.user.client.ui.Widget#onBrowserEvent(com.google.gwt.user.client.Event)
         */
        @Override
        public void onBrowserEvent(Event event) {
            int type = DOM.eventGetType(event);
            switch (type) {

            // Escape, Tab and Left close the popup and return focus to the listbox. With no break,
            // they then fall into default, so the event still reaches the popup's normal handling.
            case Event.ONKEYDOWN:
                switch (event.getKeyCode()) {
                case KeyCodes.KEY_ESCAPE:
                case KeyCodes.KEY_TAB:
                case KeyCodes.KEY_LEFT:
                    closePanel();

                default:
                    super.onBrowserEvent(event);
                    return;
                }

            }
            super.onBrowserEvent(event);
        }

        @Override
        public void onLoad() {
            // Deferred so focus is set again once the popup is attached and shown; the focus call
            // in the constructor runs before the panel is in the page.
            Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {

                @Override
                public void execute() {
                    m_listItemPanel.setFocus(true);
                }
            });
        }

        public void closePanel() {
            // Must hide first: setFocus on the listbox sends focus into the popup while it is
            // showing, and to the host panel only once it is hidden.
            hide();
            DropdownListbox.this.setFocus(true);
        }

        public void setFontSize(final String fontSize) {
            m_listItemPanel.setFontSize(fontSize);
        }

        public void setMinimumWidth(int width) {
            m_listItemPanel.setMinimumWidth(width);
        }

        public void setFocus(boolean focus) {
            m_listItemPanel.setFocus(focus);
        }

        /**
         * Places the popup below the field. In left-to-right layouts it aligns left edges and
         * shifts left if it would overflow. In RTL layouts it aligns right edges when there is
         * room.
         */
        public void showRelative(final Element field) {

            final int xLeft = field.getAbsoluteLeft();
            final int xRight = field.getAbsoluteRight();
            final int py = field.getAbsoluteBottom();
            setPopupPositionAndShow(new PopupPanel.PositionCallback() {

                @Override
                public void setPosition(int offsetWidth, int offsetHeight) {

                    int clientWidth = Window.getClientWidth();

                    // Determine whether to show the panel on the left or right side or the
                    // control, depending on available space.
                    int xPos = xLeft;
                    int yPos = py;

                    // RTL example: xRight 500 and width 300 give xPos 200, so the right edges line
                    // up.
                    if (LocaleInfo.getCurrentLocale().isRTL()) {
                        if (xRight >= offsetWidth) {
                            xPos = xRight - offsetWidth;
                        }
                        else {
                            if (xLeft < 0) {
                                xPos = 0;
                            }
                        }
                    }
                    else {
                        // Example: xLeft 900, width 300, client width 1000 makes 1200 reach past
                        // 1000, so with xRight 1000 the popup moves to 700. A negative result is
                        // clamped to 0.
                        if (xPos + offsetWidth >= clientWidth) {
                            xPos = xRight - offsetWidth;
                            if (xPos < 0) {
                                xPos = 0;
                            }
                            if (xPos > clientWidth) {
                                xPos = clientWidth - offsetWidth;
                            }
                        }
                    }
                    // The vertical position comes from ListItemPanel.checkHeight, given the
                    // field's bottom and the popup height.
                    yPos = m_listItemPanel.checkHeight(yPos, offsetHeight, true);
                    setPopupPosition(xPos, yPos);

                }
            });
        }

    }


    /**
     * Clickable field wrapping m_control; its enabled state is what isEnabled reports.
     */
    private final TriggerInputField m_field;
    /**
     * Owns the items and the selected indexes; all selection queries delegate to it.
     */
    private final ListOutputField m_control;
    private final EnabledFocusPanel m_panel;
    private static final String STYLENAME = "DropdownListbox";
    private boolean m_readonly = false;
    /**
     * Null until the first opening, and then the latest popup, shown or hidden.
     */
    private DropDownPanel m_dropdownPanel;
    private boolean m_selectAllEnabled = false;
    private boolean m_searchField = false;
    private boolean m_selectedItemsOnTop = false;
    /**
     * Empty means no size was set, and openDropDownList then leaves the popup font alone.
     */
    private String m_fontSize = "";
    /**
     * Passed to each new ListItemPanel as its maximum height; -1 is the value when none was set.
     */
    private int m_maxPanelHeight = -1;

    public DropdownListbox() {

        super();
        m_panel = new EnabledFocusPanel();
        m_control = new ListOutputField();
        m_field = new TriggerInputField(m_control, null);
        // The panel is the widget root and receives focus and keys; the field fills its full
        // width.
        m_panel.add(m_field);
        m_field.setWidth("100%");

        initWidget(m_panel);
        setStylePrimaryName(STYLENAME);

        setStaticAria();

        m_panel.addFocusHandler(new FocusHandler() {

            @Override
            public void onFocus(FocusEvent a_event) {
                // Disabled panels drop events anyway; this check also keeps the focus style off
                // for a disabled listbox.
                if (isEnabled()) {
                    setStyleDependentName("focus", true);
                }
            }
        });

        m_panel.addBlurHandler(new BlurHandler() {

            @Override
            public void onBlur(BlurEvent a_event) {
                if (isEnabled()) {
                    setStyleDependentName("focus", false);
                }
            }
        });

        m_control.sinkEvents(Event.ONCLICK);
        // Clicks on the output area open the list, as clicks on the trigger field do below.
        m_control.addDomHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent a_event) {
                openDropDownList();
            }
        }, ClickEvent.getType());

        m_panel.addKeyDownHandler(new KeyDownHandler() {

            @Override
            public void onKeyDown(KeyDownEvent a_event) {
                // Read-only blocks keyboard changes but still lets the panel take focus.
                if (m_readonly) {
                    return;
                }
                switch (a_event.getNativeEvent().getKeyCode()) {

                case KeyCodes.KEY_UP:
                    // With any modifier held, Up changes nothing, but the event is still consumed
                    // below.
                    if (a_event.isAltKeyDown() || a_event.isControlKeyDown() || a_event.isMetaKeyDown()
                            || a_event.isShiftKeyDown()) {
                        // do nothing by now
                    }
                    else {
                        // Moves to the nearest enabled item above, wrapping. Example: 4 items,
                        // index 0 selected: index goes to -1 then wraps to 3, and if item 3 is
                        // disabled it tries 2. The loop runs at most item-count times, so an
                        // all-disabled list stays unchanged.
                        if (!isMultiSelect()) {
                            int index = getSelectedIndex();
                            for (int i = 0; i < m_control.getItemCount(); i++) {
                                index--;
                                if (index < 0)
                                    index = m_control.getItemCount() - 1;
                                if (getItem(index).isEnabled()) {
                                    setItemSelected(index, true);
                                    break;

                                }
                            }

                        }
                    }
                    // Stops the arrow key from scrolling the page and from reaching outer
                    // handlers.
                    a_event.stopPropagation();
                    a_event.preventDefault();
                    break;

                case KeyCodes.KEY_DOWN:
                    // Alt+Down alone opens the popup instead of moving the selection.
                    if (a_event.isAltKeyDown() && !a_event.isControlKeyDown() && !a_event.isMetaKeyDown()
                            && !a_event.isShiftKeyDown()) {
                        openDropDownList();
                    }
                    else {
                        // Moves to the next enabled item, wrapping through the modulo: with 4
                        // items and index 3, 4 % 4 gives 0. An empty list skips the loop, so the
                        // modulo never divides by zero.
                        if (!isMultiSelect()) {
                            int index = getSelectedIndex();
                            for (int i = 0; i < m_control.getItemCount(); i++) {
                                index++;
                                index %= m_control.getItemCount();

                                if (getItem(index).isEnabled()) {
                                    setItemSelected(index, true);
                                    break;

                                }
                            }
                        }
                    }
                    a_event.stopPropagation();
                    a_event.preventDefault();
                    break;
                }
            }
        });

        m_panel.addKeyPressHandler(new KeyPressHandler() {

            @Override
            public void onKeyPress(KeyPressEvent a_event) {
                if (m_readonly) {
                    return;
                }

                // Type-ahead for single-select: a letter or digit selects the next item whose text
                // starts with it, searching from the item after the selection and wrapping once.
                if (!isMultiSelect()) {
                    char charCode = a_event.getCharCode();
                    if (Character.isLetter(charCode) || Character.isDigit(charCode)) {
                        int itemSize = m_control.getItemCount();
                        int selectedIndex = m_control.getSelectedIndex();
                        // Example: items Apple, Banana, Berry with Banana selected. Pressing b
                        // starts at 2 and picks Berry; pressing b again starts at 0 because 2 is
                        // the last index, skips Apple and picks Banana.
                        int startIndex = selectedIndex == itemSize - 1 ? 0 : selectedIndex + 1;
                        char pressedKey = Character.toLowerCase(charCode);
                        int numItems = itemSize;
                        int i = startIndex;

                        while (numItems > 0) {
                            if (i == itemSize)
                                i = 0;

                            ListItem item = getItem(i);
                            // Items with null or empty text are skipped, so charAt(0) is only read
                            // on non-empty text.
                            if (item.getText() != null && !item.getText().isEmpty()
                                    && pressedKey == item.getText().toLowerCase().charAt(0)) {
                                setItemSelected(i, true);
                                a_event.stopPropagation();
                                a_event.preventDefault();
                                return;
                            }
                            i++;
                            numItems--;
                        }
                    }
                }
            }
        });

        m_field.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent clickEvent) {
                openDropDownList();

            }
        });

    }

    /**
     * Sets ARIA roles only when accessibility is enabled: the root is a labelled group and the
     * inner field and output are marked presentation.
     */
    private void setStaticAria() {
        if (!AccessibilityUtils.getAriaEnabled()) {
            return;
        }
        Roles.getGroupRole().set(getElement());
        Roles.getGroupRole().setAriaLabelProperty(getElement(), LabelConstants.INSTANCE.DropdownListbox());
        Roles.getPresentationRole().set(m_field.getElement());
        Roles.getPresentationRole().set(m_control.getElement());
        // Hides the panel's first child from assistive technology when the panel has one.
        if (m_panel.getElement().getFirstChildElement() != null) {
            Roles.getPresentationRole().setAriaHiddenState(m_panel.getElement().getFirstChildElement(), true);
        }

    }

    public DropdownListbox(ListItem[] items) {
        this(items, false, false);
    }

    public DropdownListbox(ListItem[] items, boolean multiSelect) {
        this(items, multiSelect, false);
    }

    /**
     * Mode and search flag are set before the items are loaded.
     */
    public DropdownListbox(ListItem[] a_items, boolean a_multiSelect, boolean a_searchEnabled) {
        this();
        setMultiSelect(a_multiSelect);
        setSearchEnabled(a_searchEnabled);
        setItems(a_items);
    }

    /**
     * @brief Changes the multi selection attribute of the list.
     * @param a_multiSelect Determines if the list is in multi selection mode.
     */
    public void setMultiSelect(boolean a_multiSelect) {
        // Only a real mode change touches the control. Events fire only when the control's
        // selection changes with the switch, with -1 as the value because no single index applies.
        if (isMultiSelect() != a_multiSelect) {
            Set<Integer> oldSelection = getSelection();
            m_control.setMultiSelect(a_multiSelect);
            if (!getSelection().equals(oldSelection)) {
                SelectionChangeEvent.fire(this);
                ValueChangeEvent.fire(this, -1);
            }
        }
    }

    /**
     * @brief Determines if the list is in multi selection modus. If not only a single item can be selected.
     * @return Whenever the list is in multi select mode.
     */
    public boolean isMultiSelect() {
        return m_control.isMultiSelect();
    }

    public boolean isSelectAllEnabled() {
        return m_selectAllEnabled;
    }


    public void setSelectAllEnabled(boolean a_enabled) {
        m_selectAllEnabled = a_enabled;
    }

    /**
     * Setter to enable/disable the search opertor
     * @param a_enabled whenever the search operator should be set or not.
     */
    public void setSearchEnabled(boolean a_enabled) {
        m_searchField = a_enabled;
    }

    /**
     * Getter to get the search operator
     * @return whether or not the search is enabled.
     */
    public boolean isSearchEnabled() {
        return m_searchField;
    }

    public void setItemSelected(int a_index, boolean a_selected) {
        setItemSelected(a_index, a_selected, true);
    }

    /**
     * @brief Selects or unselects a specified item depending on the selection.
     * 
     * Selection is restricted to enabled items.
     * 
     * @param a_index The index of the item to select.
     * @param a_selected Whenever the item should be selected or not.
     * @param fireSelectionChange Whenever selection and value change events should be fired.
     */
    public void setItemSelected(int a_index, boolean a_selected, boolean fireSelectionChange) {
        // Out-of-range indexes, no-op changes and disabled items all return early, so events fire
        // only for a real change.
        if (a_index < 0 || a_index >= m_control.getItemCount()) {
            return;
        }
        if (a_selected && getSelection().contains(a_index)) {
            return;
        }
        if (!a_selected && !getSelection().contains(a_index)) {
            return;
        }
        if (!getItem(a_index).isEnabled()) {
            return;
        }

        m_control.setItemSelected(a_index, a_selected);
        if (fireSelectionChange) {
            SelectionChangeEvent.fire(this);
            ValueChangeEvent.fire(this, a_index);
        }

    }

    /**
     * @brief Clears the former selection.
     */
    public void clearSelection() {
        clearSelection(true);
    }

    /**
     * @brief Clears the former selection.
     */
    public void clearSelection(boolean fireEvents) {
        // An empty selection returns at once, so no events fire.
        if (getSelection().isEmpty()) {
            return;
        }
        m_control.clearSelection();
        if (fireEvents) {
            ValueChangeEvent.fire(this, -1);
            SelectionChangeEvent.fire(this);
        }
    }

    /**
     * Builds a fresh popup from the current items and shows it below the field. Nothing happens
     * when the listbox is disabled or read-only.
     */
    private void openDropDownList() {
        if (!isEnabled() || isReadOnly()) {
            return;
        }
        m_field.reset();
        m_field.setPressed(true);

        setFocus(true);
        m_field.setStyleDependentName("active", true);
        final Set<Integer> oldSelection;

        // Only multi-select keeps a copy of the selection for comparison on close; single-select
        // fires its events per activation.
        if (isMultiSelect()) {
            oldSelection = new HashSet<Integer>(getSelection());
        }
        else {
            oldSelection = null;
        }

        List<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < m_control.getItemCount(); i++) {
            items.add(m_control.getItem(i));
        }
        m_dropdownPanel = new DropDownPanel(items);

        if (!m_fontSize.isEmpty()) {
            m_dropdownPanel.setFontSize(m_fontSize);
        }

        // On close the field's pressed and active look is reset. Multi-select fires one selection
        // and value event with -1 if the set differs from the copy.
        m_dropdownPanel.addCloseHandler(new CloseHandler<PopupPanel>() {

            @Override
            public void onClose(CloseEvent<PopupPanel> event) {
                m_field.reset();
                m_field.setStyleDependentName("active", false);
                if (oldSelection != null && !oldSelection.equals(getSelection())) {
                    SelectionChangeEvent.fire(DropdownListbox.this);
                    ValueChangeEvent.fire(DropdownListbox.this, -1);
                }

            }
        });

        // Keeps the popup at least as wide as the whole listbox.
        m_dropdownPanel.setMinimumWidth(getElement().getOffsetWidth());
        m_dropdownPanel.showRelative(m_field.getElement());

    }

    /**
     * @brief Returns the currently selected item indexes.
     * @return The list with all selected item indexes.
     */
    public Set<Integer> getSelection() {
        return m_control.getSelection();
    }

    public void setMaximumHeight(int maxHeight) {
        m_maxPanelHeight = maxHeight;
    }

    public int getMaximumHeight() {
        return m_maxPanelHeight;
    }

    /**
     * @brief Returns the number of items in this list.
     * 
     * @return the number of items
     */
    public int getItemCount() {
        return m_control.getItemCount();
    }

    /**
     * @brief Get the item for the specified index.
     * 
     * @param a_index The index of the item.
     * @return The item with the respective index.
     */
    public ListItem getItem(int a_index) {
        return m_control.getItem(a_index);
    }

    @Override
    public void setItems(ListItem[] a_items) {
        m_control.setItems(a_items);
    }

    /**
     * @brief Preselects a specified item.
     * 
     * Multi selection is restricted to selectable and enabled items.
     * 
     * @param a_index The index of the item to select.
     */
    public void selectItem(int a_index) {
        // Switches to single-select for the change, then restores the mode. Either switch fires
        // events if the control alters the selection. The selection itself is set with events off;
        // -1 clears it with events.
        boolean isMultiselectionOrigin = isMultiSelect();
        setMultiSelect(false);

        if (a_index == -1) {
            clearSelection();
        }
        else {
            setItemSelected(a_index, true, false);
        }
        setMultiSelect(isMultiselectionOrigin);
    }

    public int getSelectedIndex() {
        return m_control.getSelectedIndex();
    }

    @Override
    public void setTooltip(String a_tooltip) {
        Tooltip.setTooltip(this, a_tooltip);
    }

    @Override
    public void setId(String a_id) {
        getElement().setId(a_id);
        m_control.setId(a_id + "-output");
        m_field.setId(a_id + "-control");
    }

    @Override
    public String getId() {
        return getElement().getId();
    }

    @Override
    public void setForegroundColor(String a_foregroundColor) {
        m_control.setForegroundColor(a_foregroundColor);
    }

    @Override
    public void setBackgroundColor(String a_backgroundColor) {
        m_control.setBackgroundColor(a_backgroundColor);
    }

    @Override
    public HandlerRegistration addFocusHandler(FocusHandler a_handler) {
        return m_panel.addFocusHandler(a_handler);
    }

    public HandlerRegistration addBlurHandler(BlurHandler a_handler) {
        return m_panel.addBlurHandler(a_handler);
    }

    public int getTabIndex() {
        return m_panel.getTabIndex();
    }

    public void setAccessKey(char key) {
        m_panel.setAccessKey(key);
    }

    /**
     * While the popup is showing, focus goes to its list whatever the argument is; otherwise the
     * call goes to the host panel.
     */
    @Override
    public void setFocus(boolean a_focused) {
        if (m_dropdownPanel != null && m_dropdownPanel.isShowing()) {
            m_dropdownPanel.setFocus(true);
        }
        else {
            m_panel.setFocus(a_focused);
        }

    }

    public void setTabIndex(int a_index) {
        m_panel.setTabIndex(a_index);
    }

    @Override
    public HandlerRegistration addKeyDownHandler(KeyDownHandler a_handler) {
        return m_panel.addKeyDownHandler(a_handler);
    }

    @Override
    public boolean isEnabled() {
        return m_field.isEnabled();
    }

    @Override
    public void setEnabled(boolean a_enabled) {
        // Both must change together: isEnabled reads the field, while the panel's flag decides
        // whether events get through at all.
        m_field.setEnabled(a_enabled);
        m_panel.setEnabled(a_enabled);
    }

    @Override
    public boolean isReadOnly() {
        return m_readonly;
    }

    @Override
    public void setReadOnly(boolean a_readOnly) {
        // Also stops keyboard changes here and the popup in openDropDownList.
        m_readonly = a_readOnly;
        m_field.setReadOnly(a_readOnly);
    }

    public String getText() {
        // Text of the selected item, or an empty string when the control returns no item for the
        // selected index.
        ListItem selectedItem = m_control.getItem(m_control.getSelectedIndex());

        return selectedItem == null ? "" : selectedItem.getText();
    }

    public void setText(String a_text) {
        // Text set here goes to the hint, not to an item.
        setHint(a_text);
    }

    public void setHint(String a_hint) {
        m_control.setHint(a_hint);
    }

    public void setImageOnly(boolean a_imageOnly) {
        m_control.setImageOnly(a_imageOnly);
    }

    public void setSelectedItemsOnTop(boolean selectedOnTop) {
        m_selectedItemsOnTop = selectedOnTop;
    }

    public boolean isSelectedItemsOnTop() {
        return m_selectedItemsOnTop;
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Integer> a_handler) {
        return this.addHandler(a_handler, ValueChangeEvent.getType());
    }

    public HandlerRegistration addSelectionChangeHandler(SelectionChangeEvent.Handler a_handler) {
        return this.addHandler(a_handler, SelectionChangeEvent.getType());
    }

    @Override
    public void setFontSize(String a_fontSize) {
        // Stored as well so each later popup picks up the same size.
        m_fontSize = a_fontSize;
        getElement().getStyle().setProperty("fontSize", a_fontSize);
    }

    @Override
    public String getFontSize() {
        return getElement().getStyle().getProperty("fontSize");
    }


}
