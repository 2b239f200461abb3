/*
 * Supplies a grid column that shows a warning icon in each row and hides it for rows where the
 * subclass's hasWarning returns false. The icon comes from a Resources bundle, either passed in or
 * the default one built once through GWT.create and shared by every instance that uses the
 * no-argument constructor. The column has no header widget, offers no shortcuts and ignores
 * shortcut calls.
 */
package com.branerix.component.client.widgets.grid.column;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.themes.ThemedResources;
import com.branerix.component.client.widgets.grid.HeaderColumn;

/**
 * Column indicates warning in the grid.
 */
public abstract class WarningHeaderColumn<T> extends HeaderColumn<T> {
    public interface Resources {
        ImageResource warning();
    }
    public interface DefaultResources extends Resources, ThemedResources{}
    private static final Resources DEFAULT_RESOURCES = (Resources)GWT.create(DefaultResources.class);
    private final Resources m_resources;

    public WarningHeaderColumn () {
        this(DEFAULT_RESOURCES);
    }

    public WarningHeaderColumn (Resources resources) {
        m_resources = resources;
    }

    @Override
    public Widget createWidget() {
        // The image source never changes after this; setValue only toggles the image's visibility.
        Image image = new Image(m_resources.warning());
        image.setStyleName("WarningImage");
        return image;
    }

    @Override
    public Widget getHeaderWidget () {
        return null;
    }

    @Override
    public void setValue(T object, Widget widget) {
        // A null widget is skipped, so hasWarning is not called for that row.
        if (widget != null) {
            widget.setVisible(hasWarning(object));
        }
    }

    @Override
    public String[] getShortcuts() {
        return new String[0];
    }

    @Override
    public boolean onShortcut(String name, Widget cellWidget) {
        return false;
    }

    protected abstract boolean hasWarning(T object);
}
