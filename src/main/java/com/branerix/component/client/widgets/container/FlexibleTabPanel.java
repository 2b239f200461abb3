package com.branerix.component.client.widgets.container;

import com.google.gwt.dom.client.Style;

/**
 * The tab panel of a dock panel: a TabLayoutPanel that the dock can hide while it lays out, and
 * whose tabs can be stacked vertically.
 */
public class FlexibleTabPanel extends TabLayoutPanel implements DockLayoutContainer.IsDockPanelChild {
    private static final String STYLENAME_VERTICAL = "vertical";

    /**
     * @param verticalLayout
     *            stacks the tabs vertically
     * @param hideTabs
     *            shows no tab bar
     */
    public FlexibleTabPanel(boolean verticalLayout, boolean hideTabs) {
        setVerticalLayout(verticalLayout);
        if (hideTabs) {
            hideTabs();
        }
    }

    /**
     * CSS visibility keeps the panel's box, so its sizes can still be measured while hidden.
     */
    @Override
    public void hide() {
        getElement().getStyle().setVisibility(Style.Visibility.HIDDEN);
    }

    @Override
    public void show() {
        getElement().getStyle().setVisibility(Style.Visibility.VISIBLE);
    }

    @Override
    public void selectChild(int index) {
        selectTab(index);
    }

    @Override
    public void setVerticalLayout(boolean verticalLayout) {
        setStyleDependentName(STYLENAME_VERTICAL, verticalLayout);
    }
}
