package com.branerix.component.client.widgets.grid.column;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.ThemedResources;
import com.branerix.component.client.widgets.Icon;

/**
 * A header column with a drill down button.
 * @param <T> the object/row type.
 */
public abstract class DrilldownHeaderColumn<T>
    extends CommandHeaderColumn<T>
{
    /**
     * Create the button column.
     */
    public DrilldownHeaderColumn()
    {
        // DEFAULT_RESOURCES is static, so it is set before any instance is constructed.
        this(DEFAULT_RESOURCES);
    }

    /**
     * Create the button column.
     *
     * @param resources
     *            the resources. Never null.
     */
    public DrilldownHeaderColumn(Resources resources)
    {
        // Every drilldown column registers the shortcut name "open.enter", which leads to
        // onDrilldown through onShortcut.
        super(createDrilldownIcon(resources), "open.enter");
    }

    private static Icon createDrilldownIcon(Resources resources)
    {
        return new Icon(
                resources.drilldownDisabled(),
                resources.drilldownEnabled(),
                resources.drilldownHover(),
                resources.drilldownPressed());
    }

    /**
     * Create the default drilldown icon.
     *
     * @return icon.
     */
    public static Icon createDrilldownIcon()
    {
        return createDrilldownIcon(DEFAULT_RESOURCES);
    }

    /**
     * Check if button can trigger a drill-down.
     *
     * @param object
     *            the object for the current row.
     * @return true default, false if disabled.
     */
    @Override
    protected final boolean hasCommand(T object)
    {
        // Final, so subclasses customize through hasDrilldown. It decides both whether the button
        // is enabled and whether the shortcut acts.
        return hasDrilldown(object);
    }

    /**
     * Check if button can trigger a drill-down.
     *
     * @param object
     *            the object for the current row.
     * @return true default, false if disabled.
     */
    @SuppressWarnings("unused")
    protected boolean hasDrilldown(T object)
    {
        return true;
    }

    /**
     * The drilldown was triggered by pressing the button.
     *
     * @param object
     *            the object belonging to the current row/cell.
     */
    @Override
    protected final void onCommand(T object)
    {
        // Final, so both a click and the shortcut reach onDrilldown.
        onDrilldown(object);
    }

    /**
     * The drilldown was triggered by pressing the button.
     *
     * @param object
     *            the object belonging to the current row/cell.
     */
    protected abstract void onDrilldown(T object);

    /**
     * Created once through deferred binding and shared by every column built with the no-argument
     * constructor.
     */
    private static final Resources DEFAULT_RESOURCES = GWT.<Resources>create(DefaultResources.class);

    /**
     * Resources for the column button.
     */
    public static interface Resources
    {
        ImageResource drilldownDisabled();

        ImageResource drilldownEnabled();

        ImageResource drilldownHover();

        ImageResource drilldownPressed();
    }

    /**
     * Themed default resources for the column button.
     */
    public static interface DefaultResources
        extends Resources, ThemedResources
    {
    }
}
