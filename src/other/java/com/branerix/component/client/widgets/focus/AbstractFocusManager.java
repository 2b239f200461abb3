/*
 * Base focus manager that intercepts Tab, Shift+Tab and, optionally, the Left and Right arrow
 * keys, blocks the browser's default handling and hands movement to subclass methods. It provides
 * wrap-around neighbour lookup over the focus chain in m_focusChain. It also searches for the
 * nearest control that is non-null, enabled, visible, not read-only and, when asked, a field as
 * the subclass defines it. The chain must be set, by a subclass constructor or setFocusChain,
 * before any lookup runs. restoreFocus and resetFocus put focus back on the current control or on
 * the first valid control.
 */
package com.branerix.component.client.widgets.focus;

import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasVisibility;
import com.branerix.component.client.widgets.HasReadOnly;
import com.branerix.component.client.widgets.HasRestoreFocus;

/**
 * focus manager
 */
public abstract class AbstractFocusManager implements KeyDownHandler, HasRestoreFocus {

    protected FocusChain m_focusChain;

    private boolean m_supportArrowKeys = false;

    /**
     * is the control valid for the tab chain - in that it is enabled, visible,
     * etc.
     */
    public static boolean isValidChainControl(Focusable control) {
        // Each capability interface is checked only if the control implements it. A control that
        // implements none of them is valid whenever it is non-null.
        if (control == null) {
            return false;
        }
        if (control instanceof HasEnabled && !((HasEnabled) control).isEnabled()) {
            return false;
        }
        if (control instanceof HasVisibility && !((HasVisibility) control).isVisible()){
            return false;
        }
        if (control instanceof HasReadOnly && ((HasReadOnly) control).isReadOnly()) {
            return false;
        }
        return true;
    }

    @Override
    public void onKeyDown(KeyDownEvent a_event) {
        // Key code 9 is Tab. Tab combined with Alt, Ctrl or Meta is left to the browser, and Shift
        // reverses the direction.
        if (a_event.getNativeKeyCode() == 9 &&
            !a_event.isAltKeyDown() && !a_event.isControlKeyDown() && !a_event.isMetaKeyDown()) {
            // tab
            eatEvent(a_event); // we want to stop the browser from processing tab since we provide our own implementation

            if (a_event.isShiftKeyDown()) {
                focusPreviousField();
            } else {
                focusNextField();
            }
        }
        // Arrow navigation works only when enabled and when no modifier is held, Shift included.
        // Codes 39 and 37 are the Right and Left arrow keys.
        if (m_supportArrowKeys && !a_event.isAnyModifierKeyDown()) {
            switch (a_event.getNativeKeyCode()) {
            case 39:
                // right arrow
                eatEvent(a_event);
                focusNextField();
                break;
            case 37:
                // left arrow
                eatEvent(a_event);
                focusPreviousField();
                break;
            }
        }
    }

    private void eatEvent(KeyDownEvent a_event) {
        a_event.preventDefault();
        a_event.stopPropagation();
    }

    public Focusable getFirstValidControl(boolean mustBeField) {
        // An empty chain gives a null start, which is resolved through getControlAfter(null), so
        // the result is null.
        return findValidControlAtOrAfter(m_focusChain.getFirstControl(), mustBeField);
    }

    public boolean isSupportArrowKeys() {
        return m_supportArrowKeys;
    }

    public void setSupportArrowKeys(boolean a_supportArrowKeys) {
        m_supportArrowKeys = a_supportArrowKeys;
    }

    protected void setFocusChain(FocusChain a_focusChain) {
        m_focusChain = a_focusChain;
    }

    protected Focusable findValidControlAtOrAfter(Focusable a_control, boolean a_mustBeField) {
        return findValidControlAtOrAfter(a_control, a_mustBeField, true);
    }

    /**
     * A null start is replaced by the chain's first control, or by null when wrapping is off. The
     * loop stops at a chain end when not wrapping, or on returning to the start, so each control
     * is checked at most once. For example, with chain [a (disabled), b] and start a, a fails the
     * check and b is returned.
     */
    protected Focusable findValidControlAtOrAfter(Focusable a_control, boolean a_mustBeField, boolean a_wrap) {
        if (a_control == null) {
            a_control = getControlAfter(null, a_wrap);
        }
        Focusable c = a_control;

        do {
            if (isValidChainControl(c) && (!a_mustBeField || this.isField(c))) {
                return c;
            } else {
                c = getControlAfter(c, a_wrap);
            }
        } while (c != null && c != a_control);
        return null;
    }

    protected abstract boolean isField(Focusable a_control);

    protected Focusable findValidControlAtOrBefore(Focusable a_control, boolean a_mustBeField) {
        if (a_control == null) {
            // With a null start, the search begins at the chain's last control.
            a_control = getControlBefore(null);
        }
        Focusable c = a_control;

        // getControlBefore always wraps, so the loop ends only when it comes back to the starting
        // control.
        do {
            if (isValidChainControl(c) && (!a_mustBeField || this.isField(c))) {
                return c;
            } else {
                c = getControlBefore(c);
            }
        } while (c != a_control);
        return null;
    }

    protected Focusable getControlAfter(Focusable a_control) {
        return getControlAfter(a_control, true);
    }

    /**
     * For chain [a, b], the control after b is null from the chain, so with wrapping it becomes a
     * and without wrapping it stays null.
     */
    protected Focusable getControlAfter(Focusable a_control, boolean a_wrap) {
        Focusable c = a_control;

        if (c != null) {
            c = m_focusChain.getControlAfter(c);
        }
        if (c == null && a_wrap) {
            // wrap back to the start
            c = m_focusChain.getFirstControl();
        }
        return c;
    }

    /**
     * Always wraps. Both a null argument and a control at the chain's start give the chain's last
     * control.
     */
    protected Focusable getControlBefore(Focusable a_control) {
        Focusable c = a_control;

        if (c != null) {
            c = m_focusChain.getControlBefore(c);
        }
        if (c == null) {
            // wrap back to the end
            c = m_focusChain.getLastControl();
        }
        return c;
    }

    @Override
    public boolean restoreFocus(boolean a_defaultToToolbar) {
        boolean result;

        result = false;
        // Returns false, leaving focus untouched, when the subclass reports no current control.
        if (getCurrentFocus() != null) {
            getCurrentFocus().setFocus(true);
            result = true;
        }
        return result;
    }

    public abstract void onFocus(Focusable a_control);

    protected abstract void focusPreviousField();

    protected abstract void focusNextField();

    public abstract Focusable getCurrentFocus();

    public boolean resetFocus() {
        // Fields are preferred. If no valid field exists, any valid control is used, and false
        // means nothing could take focus.
        Focusable f = getFirstValidControl(true);
        if (f == null) {
            f = getFirstValidControl(false);
        }
        if (f != null) {
            f.setFocus(true);
            return true;
        }
        return false;
    }
}
