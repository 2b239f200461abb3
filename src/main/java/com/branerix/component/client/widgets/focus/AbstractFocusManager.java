package com.branerix.component.client.widgets.focus;

import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasFocusHandlers;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasVisibility;
import com.branerix.component.client.widgets.HasReadOnly;
import com.branerix.component.client.widgets.HasRestoreFocus;

/**
 * Its an abstract class implemented by focus managers.
 */
public abstract class AbstractFocusManager implements KeyDownHandler, HasRestoreFocus
{
    /**
     * Navigation methods dereference this without a null check, so setFocusChain must run before
     * any key or lookup call.
     */
    protected FocusChain m_focusChain;
    /**
     * Off by default, so only Tab moves focus until arrow support is switched on.
     */
    private boolean m_supportArrowKeys = false;

    /**
     * Validates for all the simple conditions if this IsFocusable
     * can be a part of the focus chain.
     *
     * @return Returns true, if the control can be part of focus chain.
     */
    public static boolean isValidChainControl(Focusable control)
    {
        //if control is null return false
        if (control == null) return false;

        //if the control can be disabled and the control is disabled, return false.
        if(control instanceof HasEnabled && !((HasEnabled) control).isEnabled())
            return false;

        //if the control can be hidden and the control is hidden, return false.
        if(control instanceof HasVisibility && !((HasVisibility) control).isVisible())
            return false;

        //if the control can be read only and is read only, return false.
        if(control instanceof HasReadOnly && ((HasReadOnly) control).isReadOnly())
            return false;

        //else return true.
        return true;
    }

    /**
     * Listens for key-down events for all of the components the the focus chain
     * and performs the following actions:
     * Left and Right arrows, will set focus to the previous or next enabled and visible fields.
     * Tab and shift+tab, will set the focus to the next or previous enabled and visible fields.
     */
    @Override
    public void onKeyDown(KeyDownEvent a_event)
    {
        // Tab with Alt, Ctrl or Meta is left to the browser. Shift only picks the direction. The
        // browser's own tab order is suppressed so the chain decides where focus goes.
        if (a_event.getNativeKeyCode() == KeyCodes.KEY_TAB &&
                !a_event.isAltKeyDown() && !a_event.isControlKeyDown() && !a_event.isMetaKeyDown())
        {
            eatEvent(a_event);
            if (a_event.isShiftKeyDown())
                focusPreviousField();
            else
                focusNextField();
        }

        // This is a separate check rather than an else: Tab is never an arrow code, so at most one
        // branch acts. Arrows with any modifier, Shift included, are left to the browser.
        if (m_supportArrowKeys && !a_event.isAnyModifierKeyDown())
        {
            switch (a_event.getNativeKeyCode())
            {
                case KeyCodes.KEY_LEFT:
                    eatEvent(a_event);
                    focusPreviousField();
                    break;

                case KeyCodes.KEY_RIGHT:
                    eatEvent(a_event);
                    focusNextField();
                    break;
            }
        }
    }

    /**
     * preventDefault stops the browser's own caret or focus move. stopPropagation keeps enclosing
     * handlers from acting on the same key again.
     */
    protected void eatEvent(KeyDownEvent a_event)
    {
        a_event.preventDefault();
        a_event.stopPropagation();
    }

    protected abstract void focusPreviousField();
    protected abstract void focusNextField();

    /*
    Checks if the given control is a field.
     */
    protected abstract boolean isField(Focusable control);
    public abstract Focusable getCurrentFocus();
    public abstract void onFocus(Focusable control);

    /**
     * Returns null when no control in the chain is valid.
     */
    public Focusable getFirstValidControl(boolean mustBeField)
    {
        return findValidControlAtOrAfter(m_focusChain.getFirstControl(), mustBeField);
    }

    public boolean isSupportArrowKeys()
    {
        return m_supportArrowKeys;
    }

    public void setSupportArrowKeys(boolean a_supportArrowKeys)
    {
        m_supportArrowKeys = a_supportArrowKeys;
    }

    protected void setFocusChain(FocusChain a_focusChain)
    {
        m_focusChain = a_focusChain;
    }

    protected Focusable findValidControlAtOrAfter(Focusable control, boolean mustBeField)
    {
        return findValidControlAtOrAfter(control, mustBeField, true);
    }

    /**
     * Returns the first valid control in the focus chain after this control.
     *
     * @param control The control to check for.
     * @param mustBeField Whether the control can be a container or a field.
     * @param wrap Whether to wrap around or not while looking for a control.
     * @return Returns the control.
     */
    protected Focusable findValidControlAtOrAfter(Focusable control, boolean mustBeField, boolean wrap)
    {
        // The start control itself is tested first. The search ends on a full circle back to it,
        // or at the chain end when wrap is false, and then returns null.
        if (control == null)
        {
            control = getControlAfter(null, wrap);
        }
        Focusable afterControl = control;
        do
        {
            // With mustBeField false, non-field controls such as containers also qualify.
            if (isValidChainControl(afterControl) && (!mustBeField || isField(afterControl)))
                return afterControl;

            afterControl = getControlAfter(afterControl, wrap);
        }
        while (afterControl != null && afterControl != control);

        return null;
    }

    protected Focusable findValidControlAtOrBefore(Focusable control, boolean mustBeField)
    {
        // Always wraps through getControlBefore, so the only way out without a match is arriving
        // back at the start control.
        if (control == null)
        {
            control = getControlBefore(null);
        }
        Focusable beforeControl = control;
        do
        {
            if (isValidChainControl(beforeControl) && (!mustBeField || isField(beforeControl)))
                return beforeControl;

            beforeControl = getControlBefore(beforeControl);
        }
        while (beforeControl != control);

        return null;
    }

    protected Focusable getControlAfter(Focusable control)
    {
        return getControlAfter(control, true);
    }

    /**
     * A null control with wrap set starts at the first control. Past the last control, wrap
     * restarts at the first; without wrap the result is null.
     */
    protected Focusable getControlAfter(Focusable control, boolean wrap)
    {
        if (control != null)
        {
            control = m_focusChain.getControlAfter(control);
        }

        if (control == null && wrap)
        {
            control = m_focusChain.getFirstControl();;
        }

        return control;
    }

    /**
     * Always wraps: running off the front, or starting from null, lands on the last control.
     */
    protected Focusable getControlBefore(Focusable control)
    {
        if (control != null)
        {
            control = m_focusChain.getControlBefore(control);
        }

        if (control == null)
        {
            control = m_focusChain.getLastControl();
        }

        return control;
    }

    /**
       Causes focus to be returned to the last widget which requested focus in.
    */
    public boolean restoreFocus(boolean a_ignoreToolbar)
    {
        // Returns false when no current focus is recorded, so callers can fall back to their own
        // default.
        if (getCurrentFocus() != null)
        {
          getCurrentFocus().setFocus(true);
            return true;
        }

        return false;
    }

    public void addFocusControl(Focusable control, SimpleFocusChain a_focusChain)
    {
        // The control joins the chain even without HasFocusHandlers when assertions are off, but
        // its focus gains are then never reported.
        assert control instanceof HasFocusHandlers;
        a_focusChain.addControl(control);

        if (control instanceof HasFocusHandlers)
        {
            ((HasFocusHandlers)control).addFocusHandler(new FocusHandler()
            {
               @Override
               public void onFocus(FocusEvent event)
               {
                  // Reports every focus gain, mouse clicks included, to onFocus for this exact
                  // control.
                  AbstractFocusManager.this.onFocus(control);
               }
            });
        }
    }
}
