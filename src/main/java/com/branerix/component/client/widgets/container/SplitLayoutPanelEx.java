package com.branerix.component.client.widgets.container;

import com.google.gwt.dom.client.Style;

/**
 * Split layout panel that can show one splitter fewer around an empty center.
 */
public class SplitLayoutPanelEx extends SplitLayoutPanel {

    public SplitLayoutPanelEx() {
        super();
    }

    public SplitLayoutPanelEx(int splitterSize) {
        super(splitterSize);
    }

    /**
     * With single set, the splitter between the center and the border widget added last (the one
     * directly before the center) is hidden, so an empty center strip shows only the splitters of
     * the other border widgets. Does nothing without a center.
     */
    public void setSingleSplitterForCenter(boolean single) {
        int index = getWidgetIndex(getCenter()) - 1;
        if (index > 0) {
            getWidgetContainerElement(getWidget(index)).getStyle().setVisibility(
                    single ? Style.Visibility.HIDDEN : Style.Visibility.VISIBLE);
        }
    }
}
