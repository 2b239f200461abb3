package com.branerix.component.client.widgets.container;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.ProvidesResize;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.Widget;

/**
 * A FlowPanel that passes resizes on to the children that need them.
 */
public class FlowLayoutPanel extends FlowPanel implements RequiresResize, ProvidesResize {

    @Override
    public void onResize() {
        for (Widget child : this) {
            if (child instanceof RequiresResize) {
                ((RequiresResize) child).onResize();
            }
        }
    }
}
