/*
 * Wraps a grid cell's widget in a full-width LookupField when the cell's own widget can fire
 * value-change events, and turns each lookup event into a call to the subclass's onLookup with
 * that cell's row object.
 */
package com.branerix.component.client.widgets.grid.modifier;

import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.widgets.LookupField;
import com.branerix.component.client.widgets.events.LookupEvent;
import com.branerix.component.client.widgets.grid.Column;
import com.branerix.component.client.widgets.grid.ColumnModifier;

public abstract class LookupColumnModifier<T> implements ColumnModifier<T> {
    @Override
    public Widget modifyWidget(Widget physicalWidget, final Column.DataCell<T> cell) {
        // The test is on the cell's widget, not on physicalWidget; when it fails, physicalWidget
        // is returned unchanged and no lookup handler is attached.
        if (cell.getWidget() instanceof HasValueChangeHandlers) {
            LookupField lookup = new LookupField(physicalWidget);
            lookup.addLookupHandler(new LookupEvent.Handler() {
                @Override
                public void onLookup(LookupEvent event) {
                    // The row object is read from the cell each time the event fires, not when the
                    // widget is wrapped.
                    LookupColumnModifier.this.onLookup(cell.getData());
                }
            });
            lookup.setWidth("100%");
            physicalWidget = lookup;
        }
        return physicalWidget;
    }

    protected abstract void onLookup(T object);
}
