package com.branerix.component.client.widgets.grid;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.branerix.component.client.widgets.events.RowSelectionEvent;
import com.branerix.component.client.widgets.events.SelectAllEnabledEvent;
import com.branerix.component.client.widgets.events.SelectionEnabledEvent;

/**
 * Handles selection behavior for a table.
 * 
 * This interface provides facilities for:
 * <ul>
 * <li>retrieving information about the current selection</li>
 * <li>selecting/unselecting one or more rows</li>
 * </ul>
 * 
 * The SelectionManager supports a simple selection model, where row selections
 * are either all on or all off. The SelectionManager acts as a proxy between a
 * DataProvider, which owns the raw data that makes up the selection set, and
 * consumers which need to fetch or update selection state. In order for a
 * SelectionModel to get information about objects in a DataModel, it must be
 * able to perform identity lookups. It accomplishes this using an
 * {@link ObjectIndex}, whose implementation depends in the context provided (a
 * Bimap might be used in the case of a one-to-one mapping of data objects to
 * selectable row in the table).
 */
public interface SelectionManager<T>
{
    /**
     * Set the selection state of an object, as well as the row that corresponds
     * with that object - but only if the row is selectable. Events are generated
     * only if the selection is different from the current selection.
     * 
     * @param object
     *            Object to select/deselect
     * @param selectionType
     *            The kind of selection to apply
     */
    void setSelection(T object, RowSelectionEvent.SelectionType selectionType);

    /**
     * Set the selection state of an object, as well as the row that corresponds
     * with that object - but only if the row is selectable. Events are generated
     * only if the selection is different from the current selection.
     * 
     * @param object
     *            Object to select/deselect
     * @param select
     *            true to select, false to deselect
     */
    void setSelected(T object, boolean select);

    /**
     * Check if an object is selected.
     * 
     * @param object
     *            The object to check
     * @return true if selected, false if not
     */
    boolean isSelected(T object);

    /**
     * Add a handler for dealing with selection updates.
     * 
     * There are several conditions that will generate a selection event:
     * <ul>
     * <li>setSelected(won't generate events in certain circumstances)</li>
     * <li>clearSelection</li>
     * <li>selectAll</li>
     * </ul>
     */
    HandlerRegistration addSelectionChangeHandler(
            SelectionChangeEvent.Handler handler);

    /**
     * Select all displayed rows.
     */
    void selectAll();

    /**
     * Clear the selected state of all selectable rows in the table.
     */
    void clearSelection();

    /**
     * Set whether or not selection is enabled on the given object
     * 
     * @param object
     *            the object in question
     * @param enabled
     *            whether or not selection is enabled
     */
    void setSelectionEnabled(T object, boolean enabled);

    /**
     * Gets whether or not selection is enabled on the given object
     * 
     * @param object
     *            the object in question
     * @return whether or not selection is enabled
     */
    boolean isSelectionEnabled(T object);

    /**
     * Add a handler for dealing with enabling/disabling selection updates.
     */
    HandlerRegistration addSelectionEnabledHandler(
            SelectionEnabledEvent.Handler handler);

    /**
     * Add a handler for dealing with enabling/disabling selection on all rows.
     */
    HandlerRegistration addSelectAllEnabledHandler(
            SelectAllEnabledEvent.Handler handler);

    /**
     * Enable or disable select all on this table
     * 
     * @param enabled
     *            whether or not to enable select all
     */
    void setSelectAllEnabled(boolean enabled);

    /**
     * Check if select all on this table is enabled
     * 
     * @return true if select all enabled, false otherwise
     */
    boolean isSelectAllEnabled();

    /**
     * Get the number of currently selected rows in the table.
     * 
     * @return The number of rows selected.
     */
    int getSelectedCount();

    /**
     * Get the selectable count in the selection manager. This is the number of
     * objects that may have a row in the table.
     * 
     * @return The number of objects that may be selected.
     */
    int getSelectableCount();

    /**
     * Interface which functions as a bridge between an underlying data model
     * and a selection model. It handles two types of mappings:
     * <ol>
     * <li>Interface objects to table data objects</li>
     * <li>Table data objects to interface objects</li>
     * </ol>
     * This must be able to track these two-way mappings during inserts/deletes
     * of data objects.
     * 
     */
    public interface ObjectIndex<T>
    {
        /**
         * Gets an object index for an object.
         */
        int findObject(Object object);

        /**
         * Gets the object corresponding to an index.
         */
        T getObject(int index);

        /**
         * Gets the number of objects in the index.
         */
        int getObjectCount();
    }
}
