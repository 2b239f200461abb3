package com.branerix.component.client.widgets.container;

import com.google.gwt.user.client.ui.Widget;

/**
 * GWT's SplitLayoutPanel, whose splitter toggles may also close a widget below its minimum size.
 */
public class SplitLayoutPanel extends com.google.gwt.user.client.ui.SplitLayoutPanel {

    public SplitLayoutPanel() {
        super();
    }

    public SplitLayoutPanel(int splitterSize) {
        super(splitterSize);
    }

    /**
     * Lets a double click on the child's splitter close the child and open it again.
     * 
     * @param closeBelowMinSize
     *            if true the toggle closes the child completely even when it has a minimum size;
     *            dragging still stops at the minimum size.
     */
    public void setWidgetToggleDisplayAllowed(Widget child, boolean allowed, boolean closeBelowMinSize) {
        setWidgetToggleDisplayAllowed(child, allowed);
        // A closing size of 1 snaps only the toggle's size 0 shut, never a size the user drags to.
        setWidgetSnapClosedSize(child, closeBelowMinSize ? 1 : -1);
    }
}
