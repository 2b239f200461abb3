/*
 * Contract for row selection in a grid: selecting single objects or all of them, per-object
 * selection enablement and global select-all enablement, each with its own event registration,
 * plus selectable and selected counts.
 */
package com.branerix.component.client.widgets.grid;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.branerix.component.client.widgets.events.RowSelectionEvent;
import com.branerix.component.client.widgets.events.SelectAllEnabledEvent;
import com.branerix.component.client.widgets.events.SelectionEnabledEvent;

public interface SelectionManager<T> {

	/**
	 * Positional view of the rows: the count, the object at an index, and the index of an object.
	 */
	public interface ObjectIndex<T> {
		public int getObjectCount();

		public T getObject(int index);

		public int findObject(T object);
	}

	/**
	 * Applies a selection of the given RowSelectionEvent type to the object, rather than a plain
	 * on or off flag as in setSelected.
	 */
	public void setSelection(T object, RowSelectionEvent.SelectionType type);

	public void setSelected(T object, boolean selected);

	public boolean isSelected(T object);

	public void selectAll();

	public void clearSelection();

	public HandlerRegistration addSelectionChangeHandler(SelectionChangeEvent.Handler handler);

	public void setSelectionEnabled(T object, boolean enabled);

	public boolean isSelectionEnabled(T object);

	public HandlerRegistration addSelectionEnabledHandler(SelectionEnabledEvent.Handler handler);

	public void setSelectAllEnabled(boolean enabled);

	public boolean isSelectAllEnabled();

	public HandlerRegistration addSelectAllEnabledHandler(SelectAllEnabledEvent.Handler handler);

	public int getSelectableCount();

	public int getSelectedCount();
}
