/*
 * Wraps every cell widget it is given in a full-width DrillbackField and turns each drillback
 * event into a call to the subclass's onDrillback with that cell's row object.
 */
package com.branerix.component.client.widgets.grid.modifier;

import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.widgets.DrillbackField;
import com.branerix.component.client.widgets.events.DrillbackEvent;
import com.branerix.component.client.widgets.grid.Column;
import com.branerix.component.client.widgets.grid.ColumnModifier;

public abstract class DrillbackColumnModifier<T> implements ColumnModifier<T> {
    @Override
    public Widget modifyWidget(Widget physicalWidget, final Column.DataCell<T> cell) {
        DrillbackField field = new DrillbackField(physicalWidget);
        field.addDrillbackHandler(new DrillbackEvent.Handler() {
            @Override
            public void onDrillback(DrillbackEvent event) {
                // The row object is read from the cell when the event fires, not when the field is
                // built.
                DrillbackColumnModifier.this.onDrillback(cell.getData());
            }
        });
        field.setWidth("100%");
        return field;
    }

    protected abstract void onDrillback(T object);
}
