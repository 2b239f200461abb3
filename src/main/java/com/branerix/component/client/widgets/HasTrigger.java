package com.branerix.component.client.widgets;

/**
 * Interface for Widgets with a trigger button.
 */
public interface HasTrigger {

    /**
     * Acts as if the trigger button was pressed.
     */
    void trigger();
}
