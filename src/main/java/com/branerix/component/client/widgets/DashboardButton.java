package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Anchor;

/**
 * A <code>DashboardButton</code> is a button that is specialized for showing
 * status on a Dashboard. When selected, it can display two different
 * values: checked/unchecked.
 * 
 */
public class DashboardButton extends Anchor implements HasId,
        HasColor, HasTooltip, HasItems, IsEnumeration,
        HasFontSize {
    /** State Enumeration. */
    public enum State {
        /** Unselected State. */
        UNCHECKED,
        /** Selected State. */
        CHECKED
    }

    /** Stylename. */
    private static final String STYLENAME = "DashboardButton";

    /** Current State. */
    private State m_state = State.UNCHECKED;

    /**
     * Constructor.
     */
    public DashboardButton() {
        // Calls updateDynamicAria, so the aria label is set from the start; m_state is already
        // UNCHECKED because field initializers run before the constructor body.
        setStylePrimaryName(STYLENAME);
        setEnabled(true);
        setTabIndex(0);
        setStaticAria();
    }

    /**
     * Constructor.
     * 
     * @param text
     *            text for the button
     */
    public DashboardButton(String text) {
        this();
        setText(text);
    }

    @Override
    public void setTooltip(String text) {
        Tooltip.setTooltip(this, text);
    }

    @Override
    public void setId(String id) {
        getElement().setId(id);
    }

    @Override
    public String getId() {
        return getElement().getId();
    }

    @Override
    public void setForegroundColor(String color) {
        getElement().getStyle().setColor(color);
    }

    @Override
    public void setBackgroundColor(String color) {
        getElement().getStyle().setBackgroundColor(color);
    }

    @Override
    public void onBrowserEvent(Event event) {
        // These events have their default action cancelled whether the button is enabled or not,
        // so the anchor never follows its href. When disabled, returning early also keeps the
        // event away from registered handlers.
        switch (DOM.eventGetType(event)) {
        case Event.ONCLICK:
        case Event.ONDBLCLICK:
        case Event.ONMOUSEDOWN:
        case Event.ONMOUSEUP:
        case Event.ONFOCUS:
            // Ignore event if it is disabled
            event.preventDefault();
            if (!isEnabled()) {
                return;
            }
            break;
        default:
            break;
        }

        super.onBrowserEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Must run before updateDynamicAria, which reads isEnabled() to build the label.
        super.setEnabled(enabled);
        setStyleDependentName("disabled", !enabled);
        updateDynamicAria();
    }

    @Override
    public int getItemCount() {
        // The item set is fixed: index 1 maps to CHECKED and every other index maps to UNCHECKED.
        return 3;
    }

    @Override
    public ListItem getItem(int index) {
        assert false;
        return null;
    }

    @Override
    public void setItems(ListItem[] items) {
        // Ignore the items. They are fixed.
        assert items.length == 3;
    }

    @Override
    public void selectItem(int index) {
        setValue(index == 1 ? State.CHECKED : State.UNCHECKED);
    }

    /**
     * Sets the state of the button.
     * 
     * @param value
     *            state of the button
     */
    public void setValue(State value) {
        // Styles and aria change only on an actual state change; setting the current state again
        // does nothing.
        if (m_state != value) {
            m_state = value;
            setStyleDependentName("checked", m_state == State.CHECKED);
            updateDynamicAria();
        }
    }

    /**
     * Gets the State of the button.
     * 
     * @return State of the button
     */
    public State getValue() {
        return m_state;
    }

    @Override
    public int getSelectedIndex() {
        // Matches selectItem: CHECKED gives 1 and UNCHECKED gives 2, and selectItem(2) yields
        // UNCHECKED again.
        return getValue() == State.CHECKED ? 1 : 2;
    }

    @Override
    public void setFontSize(String size) {
        getElement().getStyle().setProperty("fontSize", size);
    }

    @Override
    public String getFontSize() {
        return getElement().getStyle().getProperty("fontSize");
    }

    /**
     * Set Static Aria Attributes.
     */
    protected void setStaticAria() {
        // With an href the anchor stays keyboard-focusable as a link, and javascript:void(0)
        // evaluates to undefined, so nothing is navigated.
        setHref("javascript:void(0)");
    }

    /**
     * Update Dynamic Aria Attributes.
     */
    protected void updateDynamicAria() {
        // Example: a checked, disabled button gets "DashboardButton checked unavailable". An
        // unchecked, enabled one gets "DashboardButton not checked " with a trailing space.
        String ariaLabel = STYLENAME;
        ariaLabel += m_state == State.CHECKED ? " checked " : " not checked ";
        ariaLabel += !isEnabled() ? "unavailable" : "";
        Roles.getLinkRole().setAriaLabelProperty(getElement(), ariaLabel);
    }

}
