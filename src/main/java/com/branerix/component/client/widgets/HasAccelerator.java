package com.branerix.component.client.widgets;

/**
 * Interface for Widgets and items with an accelerator character, shown underlined in their text.
 */
public interface HasAccelerator {

    Accelerator getAccelerator();

    /**
     * @param accelerator the accelerator, or null for none
     */
    void setAccelerator(Accelerator accelerator);
}
