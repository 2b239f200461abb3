package com.branerix.component.client.widgets.container;

/**
 * Implemented by containers that can tell whether they hold any child.
 */
public interface IsEmpty {

    boolean isEmpty();
}
