package com.branerix.component.client.widgets.grid.modifier;

import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.widgets.DrillbackField;
import com.branerix.component.client.widgets.events.DrillbackEvent;
import com.branerix.component.client.widgets.grid.Column;
import com.branerix.component.client.widgets.grid.ColumnModifier;

/**
 * The drillback field modifier. Wraps up the cell widget in a DrillbackField and listens for the DrillbackEvent
 * @param <T> Row data type
 */
public abstract class DrillbackColumnModifier<T> implements ColumnModifier<T>
{
    /**
     * Creates a DrillbackField wrapping up the physical widget
     * {@inheritDoc}
     */
    @Override
    public Widget modifyWidget(Widget physicalWidget, final Column.DataCell<T> cell)
    {
        // The physical widget is wrapped rather than changed, and the wrapper is what goes into
        // the grid cell.
        DrillbackField field = new DrillbackField(physicalWidget);
        field.addDrillbackHandler(new DrillbackEvent.Handler()
        {
            @Override
            public void onDrillback(DrillbackEvent event)
            {
                // The row data is read when the drillback fires, not when the widget is built. The
                // outer class is named because the handler has its own onDrillback.
                DrillbackColumnModifier.this.onDrillback(cell.getData());
            }
        });
        return field;
    }

    /**
     * Receives the row data of the cell whose drillback was triggered.
     */
    protected abstract void onDrillback(T data);
}
