/*
 * Builds a command header column whose icon is the picker image from a Resources bundle and whose
 * command passes the row to the subclass through onPick. The no-argument constructor uses a
 * default bundle that GWT.create builds once for the class.
 */
package com.branerix.component.client.widgets.grid.column;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.ThemedResources;
import com.branerix.component.client.widgets.Icon;

public abstract class PickerHeaderColumn<T> extends CommandHeaderColumn<T>
{
    private static final Resources DEFAULT_RESOURCES = GWT.create(DefaultResources.class);
    private boolean m_hasAutoWidth = false;

    public PickerHeaderColumn()
    {
        this(DEFAULT_RESOURCES);
    }

    public PickerHeaderColumn(Resources resources)
    {
        // createPickerIcon is static because it runs before the superclass constructor, when
        // instance members cannot be used yet; the string is passed to the superclass unchanged.
        super(createPickerIcon(resources), "open.enter");
    }

    private static Icon createPickerIcon(Resources resources)
    {
        return new Icon(resources.picker());
    }

    /**
     * Final, so subclasses respond through onPick instead of replacing this forwarding.
     */
    @Override
    protected final void onCommand(T object)
    {
        onPick(object);
    }

    /**
     * Called when the picker command is triggered for the given row.
     */
    protected abstract void onPick(T object);

    public void setAutoWidth(boolean autoWidth)
    {
        m_hasAutoWidth = autoWidth;
    }

    public boolean isAutoWidth()
    {
        return m_hasAutoWidth;
    }

    public static interface Resources
    {
        ImageResource picker();
    }

    public static interface DefaultResources extends Resources, ThemedResources
    {
    }
}
