package com.branerix.component.client.widgets.grid.column;

import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Image;
import com.branerix.component.client.widgets.grid.DisplayValueColumn;

/**
 * A column that displays images.
 *
 * @param <T>
 *            the field of data on each row.
 */
public abstract class ImageColumn<T>
    extends DisplayValueColumn<T, ImageResource, Image>
{
    /**
     * Create a cell widget that is displayed in display mode only. This widget
     * needs to be created only once for the column and can be re-used for each
     * value displayed. This widget remains constant (same instance) until the
     * {@link Column} is destroyed.
     *
     * @return new widget instance.
     */
    @Override
    public final Image createDisplayWidget()
    {
        // Each call returns a new image.
        return new Image();
    }

    /**
     * Set the widget to be displayed in display mode. This method needs to set
     * the information for the display widget based on the object.
     *
     * @param object
     *            the object to be displayed.
     * @param displayWidget
     *            the display widget to update.
     */
    @Override
    @SuppressWarnings("unused")
    public final void setDisplayValue(T object, Image displayWidget)
    {
        // The value must not be null, since its URI is read directly.
        displayWidget.setUrl(getValue(object).getSafeUri());
    }
}
