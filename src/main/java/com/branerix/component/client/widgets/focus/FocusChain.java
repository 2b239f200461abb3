package com.branerix.component.client.widgets.focus;

import com.google.gwt.user.client.ui.Focusable;

/**
 * An ordered set of controls that the focus moves through with Tab and Shift+Tab.
 */
public interface FocusChain {

    /**
     * @return the first control, or null if there is none
     */
    Focusable getFirstControl();

    /**
     * @return the last control, or null if there is none
     */
    Focusable getLastControl();

    /**
     * @return the control before the given one, or null at the start or for a control not in
     *         the chain
     */
    Focusable getControlBefore(Focusable control);

    /**
     * @return the control after the given one, or null at the end or for a control not in the
     *         chain
     */
    Focusable getControlAfter(Focusable control);

    boolean hasControl(Focusable control);
}
