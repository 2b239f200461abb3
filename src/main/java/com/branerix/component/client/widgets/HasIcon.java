package com.branerix.component.client.widgets;

import com.branerix.component.client.utils.AsyncResource;

/**
 * Interface for Widgets that show an {@link Icon}.
 */
public interface HasIcon {

    Icon getIcon();

    void setIcon(Icon icon);

    /**
     * Sets the icon once the resource has loaded.
     */
    void setIcon(AsyncResource<Icon> icon);
}
