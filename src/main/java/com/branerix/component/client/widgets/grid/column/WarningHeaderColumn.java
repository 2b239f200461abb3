/*
 * Shows a warning image in each row, visible only where hasWarning returns true, with a tooltip
 * for each row from getTooltip. createWidget builds the image from the Resources bundle, and
 * setValue then sets that image's visibility and tooltip for a row. The column has no header
 * widget and no shortcuts.
 */
package com.branerix.component.client.widgets.grid.column;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.themes.ThemedResources;
import com.branerix.component.client.widgets.Tooltip;
import com.branerix.component.client.widgets.grid.HeaderColumn;

public abstract class WarningHeaderColumn<T> extends HeaderColumn<T>
{
    private static final Resources DEFAULT_RESOURCES = GWT.create(DefaultResources.class);
    private final Resources m_resources;

    public WarningHeaderColumn()
    {
        this(DEFAULT_RESOURCES);
    }

    public WarningHeaderColumn(Resources resources)
    {
        m_resources = resources;
    }

    @Override
    public Widget createWidget()
    {
        Image image = new Image(m_resources.warning());
        // setStyleName replaces any existing style names with the single CSS class WarningImage.
        image.setStyleName("WarningImage");
        return image;
    }

    @Override
    public Widget getHeaderWidget()
    {
        return null;
    }

    @Override
    public void setValue(T value, Widget widget)
    {
        // A null widget is skipped, so neither hasWarning nor getTooltip is called for it.
        if(widget != null)
        {
            widget.setVisible(hasWarning(value));
            Tooltip.setTooltip(widget, getTooltip(value));
        }
    }

    @Override
    public String[] getShortcuts()
    {
        // An empty array, not null, means the column offers no shortcuts.
        return new String[0];
    }

    @Override
    public boolean onShortcut(String name, Widget widget)
    {
        // Returns false for every name, because no shortcut is handled.
        return false;
    }

    protected abstract boolean hasWarning(T value);

    @Override
    public abstract String getTooltip(T object);

    public interface Resources
    {
        ImageResource warning();
    }

    public interface DefaultResources extends Resources, ThemedResources
    {
    }
}
