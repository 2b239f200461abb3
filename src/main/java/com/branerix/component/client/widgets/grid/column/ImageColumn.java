package com.branerix.component.client.widgets.grid.column;

import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Image;
import com.branerix.component.client.widgets.grid.DisplayValueColumn;
import com.branerix.component.client.widgets.grid.HasAutoWidth;

/**
 * A {@link com.branerix.component.client.widgets.grid.Column Column} of images.
 * <p>
 * The current implementation of this {@link com.branerix.component.client.widgets.grid.Column Column}
 * is neither filterable nor sortable.
 * 
 * @param <T>
 *            The type of object being represented on each row in a
 *            {@link Grid Grid}.
 */
public abstract class ImageColumn<T> 
    extends DisplayValueColumn<T, ImageResource, Image>
    implements HasAutoWidth
{
    private boolean m_hasAutoWidth = false;

    /**
     * Returns a new {@link Image Image} instance. 
     * <p>
     * <b>Do not call this method explicitly</b>--it is invoked
     * automatically for each {@link Column Column}
     * before data rows are inserted.
     * 
     * @return A new {@link Image Image}.
     */
    @Override
    public final Image createDisplayWidget()
    {
        // The Image has no URL until setDisplayValue() runs for its row.
        return new Image();
    }

    /**
     * Sets the given {@link Image Image} instance's
     * {@link ImageResource}.
     * <p>
     * <b>Do not call this method explicitly</b>--it is invoked
     * automatically for each row inserted into a {@link Grid Grid}.
     * 
     * @param object
     *            identifies the row that the image will be displayed in
     * @param displayWidget
     *            The {@link Image Image} instance to set.
     */
    @Override
    public final void setDisplayValue(T object, Image displayWidget)
    {
        // getValue() must return a non-null ImageResource, because its getSafeUri() is called
        // directly.
        displayWidget.setUrl(getValue(object).getSafeUri());
    }

    @Override
    public void setAutoWidth(boolean autoWidth)
    {
        m_hasAutoWidth = autoWidth;
    }

    @Override
    public boolean isAutoWidth()
    {
        return m_hasAutoWidth;
    }
}
