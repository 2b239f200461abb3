package com.branerix.component.client.widgets.container;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Widget;

/**
 * Helpers for building containers.
 */
public final class ContainerUtils {

    private ContainerUtils() {
    }

    /**
     * Stacks header, content and footer in one container (side by side when horizontal). Header
     * and footer keep their natural size; the content takes whatever size the container has left,
     * and is told of resizes. Header and footer may be null.
     */
    public static Widget createContainer(Widget header, Widget content, Widget footer, boolean horizontal) {
        FlowLayoutPanel panel = new FlowLayoutPanel();
        Style style = panel.getElement().getStyle();
        style.setProperty("display", "flex");
        style.setProperty("flexDirection", horizontal ? "row" : "column");
        for (Widget w : new Widget[] { header, content, footer }) {
            if (w != null) {
                w.getElement().getStyle().setProperty("flex", w == content ? "1 1 auto" : "none");
                panel.add(w);
            }
        }
        // Without this the content could not shrink below the height of what it holds.
        content.getElement().getStyle().setProperty(horizontal ? "minWidth" : "minHeight", "0");
        return panel;
    }
}
