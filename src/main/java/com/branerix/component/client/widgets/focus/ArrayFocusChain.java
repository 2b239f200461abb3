/*
 * Turns an indexed list of controls, supplied by a subclass through getItemCount and getItem, into
 * a focus chain. Controls are matched by reference, not by equals. Null slots are skipped when
 * moving forward or backward, so a list can have empty positions. The first and last controls come
 * from the same skipping scans, and there is no wrap-around.
 */
package com.branerix.component.client.widgets.focus;

import com.google.gwt.user.client.ui.Focusable;

public abstract class ArrayFocusChain implements FocusChain {
    public abstract int getItemCount();
    public abstract Focusable getItem(int index);

    @Override
    public boolean hasControl(Focusable a_control) {
        return indexOf(a_control) != -1;
    }

    /**
     * Scans from index 0 and returns the first slot holding this exact reference, or -1. For
     * example, with items [a, null, b], indexOf(b) is 2.
     */
    private int indexOf(Focusable a_control) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i) == a_control) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Focusable getFirstControl() {
        return getFirstNonNullControl(0);
    }

    private Focusable getFirstNonNullControl(int a_firstIndex) {
        Focusable    f;

        for (int i = a_firstIndex; i < getItemCount(); i++) {
            f = getItem(i);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    @Override
    public Focusable getLastControl() {
        // On an empty list this starts at -1, so the scan does not run and the result is null.
        return getLastNonNullControl(getItemCount() - 1);
    }

    private Focusable getLastNonNullControl(int a_lastIndex) {
        Focusable    f;

        for (int i = a_lastIndex; i >= 0; i--) {
            f = getItem(i);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    @Override
    public Focusable getControlAfter(Focusable a_control) {
        int index;

        index = indexOf(a_control);
        if (index != -1) {
            // For [a, null, b], the control after a is found by scanning from index 1: the null is
            // skipped and b is returned. After b the scan finds nothing and returns null.
            return getFirstNonNullControl(index + 1);
        }
        return null;
    }

    @Override
    public Focusable getControlBefore(Focusable a_control) {
        int index;

        index = indexOf(a_control);
        if (index != -1) {
            return getLastNonNullControl(index - 1);
        }
        return null;
    }
}
