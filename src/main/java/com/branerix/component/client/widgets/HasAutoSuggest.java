package com.branerix.component.client.widgets;

/**
 * Interface for Widgets that can suggest values while the user types.
 */
public interface HasAutoSuggest {

    void setAutoSuggest(boolean enabled);
}
