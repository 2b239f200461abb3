package com.branerix.component.client.widgets;

import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.utils.AsyncResource;

/**
 * Interface for Widgets that hold an image.
 */
public interface HasImage {

    AsyncResource<ImageResource> getImage();

    void setImage(AsyncResource<ImageResource> image);

    /**
     * @return the image as base64 data, or null
     */
    String getImageData();

    /**
     * @return the name of the image file, or null
     */
    String getFileName();
}
