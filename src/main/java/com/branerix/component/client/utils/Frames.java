package com.branerix.component.client.utils;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Frame;

/**
 * Helpers for frames.
 */
public class Frames {

    private Frames() {
    }

    /**
     * An empty frame that fills its container behind the container's content, so that plug-ins
     * and frames under a floating window do not show through it.
     */
    public static Frame createShim() {
        Frame shim = new Frame("about:blank");
        shim.setStyleName("Shim");
        shim.getElement().setTabIndex(-1);
        shim.getElement().setAttribute("frameBorder", "0");
        Style style = shim.getElement().getStyle();
        style.setPosition(Style.Position.ABSOLUTE);
        style.setLeft(0, Style.Unit.PX);
        style.setTop(0, Style.Unit.PX);
        style.setWidth(100, Style.Unit.PCT);
        style.setHeight(100, Style.Unit.PCT);
        style.setZIndex(-1);
        style.setBorderWidth(0, Style.Unit.PX);
        return shim;
    }
}
