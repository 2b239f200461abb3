package com.branerix.component.client.widgets.events;

/**
 * Asked before a window closes.
 *
 * @param <T> the type of the window
 */
public interface BeforeCloseListener<T> {

    /**
     * @return false to keep the window open
     */
    boolean onBeforeClose(T window);
}
