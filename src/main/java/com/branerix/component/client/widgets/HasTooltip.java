package com.branerix.component.client.widgets;

/**
 * Interface for Widgets that show a tooltip.
 */
public interface HasTooltip {

    /**
     * @param tooltip the tooltip text, or null for none
     */
    void setTooltip(String tooltip);
}
