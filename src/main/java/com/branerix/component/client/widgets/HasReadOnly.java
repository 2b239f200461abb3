package com.branerix.component.client.widgets;

/**
 * Interface for Widgets that can be read-only: shown as usual, but not editable.
 */
public interface HasReadOnly {

    boolean isReadOnly();

    void setReadOnly(boolean readOnly);
}
