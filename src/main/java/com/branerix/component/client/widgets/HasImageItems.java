package com.branerix.component.client.widgets;

/**
 * Interface for Widgets whose items have images that can be shown without the item text.
 */
public interface HasImageItems {

    void setImageOnly(boolean imageOnly);
}
