/*
 * Focus manager that tracks the control most recently reported through onFocus and moves focus
 * through the chain when the base class's key handling asks it to. Navigation starts at the
 * current control's neighbour, with wrap-around, then skips controls that are disabled, hidden or
 * read-only. When no control qualifies, focus is taken from the current control and tracking is
 * cleared. Navigation calls setFocus but does not set the current control itself; only onFocus
 * changes it to a new control.
 */
package com.branerix.component.client.widgets.focus;

import com.google.gwt.user.client.ui.Focusable;
import com.branerix.component.client.widgets.HasTextSelection;

/**
 * focus manager
 */
public class SimpleFocusManager extends AbstractFocusManager {

    /** the last widget to have focused by this manager. */
    private Focusable m_currentFocus = null;

    public SimpleFocusManager(FocusChain a_focusChain) {
        m_focusChain = a_focusChain;
    }

    public Focusable getCurrentFocusOwner() {
        return m_currentFocus;
    }

    protected void focusPreviousField() {
        // A null current control makes getControlBefore start from the chain's last control.
        Focusable prevControl = getControlBefore(m_currentFocus);
        Focusable validControl = findValidControlAtOrBefore(prevControl, true);
        if (validControl == null) {
            if (m_currentFocus != null) {
                m_currentFocus.setFocus(false);
            }
            m_currentFocus = null;
        } else if (validControl != m_currentFocus) {
            validControl.setFocus(true);
        }
    }

    protected void focusNextField() {
        // A null current control makes getControlAfter start from the chain's first control.
        Focusable nextControl = getControlAfter(m_currentFocus);
        Focusable validControl = findValidControlAtOrAfter(nextControl, true);
        if (validControl == null) {
            if (m_currentFocus != null) {
                m_currentFocus.setFocus(false);
            }
            m_currentFocus = null;
        } else if (validControl != m_currentFocus) {
            validControl.setFocus(true);
        }
    }

    @Override
    protected boolean isField(Focusable a_control) {
        // Every control counts as a field here, so the mustBeField filter never excludes anything
        // for this manager.
        return true;
    }

    @Override
    public void onFocus(Focusable a_control) {
        m_currentFocus = a_control;
        // A control that supports text selection has all of its text selected when it gains focus.
        if (a_control instanceof HasTextSelection) {
            ((HasTextSelection) a_control).selectAll();
        }
    }

    @Override
    public Focusable getCurrentFocus() {
        return m_currentFocus;
    }
}
