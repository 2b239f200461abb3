package com.branerix.component.client.widgets;

/**
 * Interface for containers that can give the focus back to the control that had it last.
 */
public interface HasRestoreFocus {

    /**
     * @param ignoreToolbar true to skip a toolbar control that had the focus last
     * @return true if a control got the focus
     */
    boolean restoreFocus(boolean ignoreToolbar);
}
