package com.branerix.component.client.widgets.grid.column;

import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.branerix.component.client.widgets.Checkbox;
import com.branerix.component.client.widgets.events.RowSelectionEvent;
import com.branerix.component.client.widgets.events.SelectAllEnabledEvent;
import com.branerix.component.client.widgets.events.SelectionEnabledEvent;
import com.branerix.component.client.widgets.grid.HeaderColumn;
import com.branerix.component.client.widgets.grid.SelectionManager;

import java.util.HashSet;
import java.util.Set;

/**
 * A header column with one checkbox per row and a header checkbox for select all/none. Checkbox
 * states mirror the SelectionManager, and user clicks are pushed back to it.
 */
public class SelectionHeaderColumn<T> extends HeaderColumn<T> {

    /**
     * Name for a context-sensitive native object used to store the row object.
     */
    private static final String PROPERTY_OBJECT_VALUE = "SelectionHeaderColumn_Value";

    /**
     * Handles attach and detach events of our widgets.
     */
    private final AttachEvent.Handler m_attachHandler = new AttachEvent.Handler() {
        @Override
        public void onAttachOrDetach(AttachEvent event) {
            assert event.getSource() instanceof Checkbox;
            Checkbox cb = (Checkbox) event.getSource();
            // Only attached checkboxes are tracked, so manager events refresh just the rows
            // currently in the DOM, and the set does not hold on to detached widgets.
            if (event.isAttached()) { // if the widget is attached to the dom
                m_widgets.add(cb); // add it to the widgets
            } else {
                m_widgets.remove(cb);
            }
            // This refreshes every tracked checkbox and the header, not only the checkbox just
            // attached or detached.
            onSelectionChange(); // then set the current value
        }
    };

    /**
     * Handles value changes of the row checkboxes.
     */
    private final ValueChangeHandler<Checkbox.State> m_valueChangeHandler = new ValueChangeHandler<Checkbox.State>() {
        @Override
        public void onValueChange(ValueChangeEvent<Checkbox.State> event) {
            assert event.getSource() instanceof Checkbox;
            SelectionHeaderColumn.this.onValueChange((Checkbox) event.getSource(), event.getValue());
        }
    };

    /**
     * Handles selection changes from the manager.
     */
    private final SelectionChangeEvent.Handler m_selectionChangeHandler = new SelectionChangeEvent.Handler() {
        @Override
        public void onSelectionChange(SelectionChangeEvent event) {
            SelectionHeaderColumn.this.onSelectionChange();
        }
    };

    /**
     * Handles enabled changes from the manager
     */
    private final SelectionEnabledEvent.Handler m_selectionEnabledHandler = new SelectionEnabledEvent.Handler() {
        @Override
        public void onSelectionEnabled(SelectionEnabledEvent event) {
            SelectionHeaderColumn.this.onSelectionEnabled();
        }
    };

    /**
     * Handles selectall enabled changes from the manager
     */
    private final SelectAllEnabledEvent.Handler m_selectAllEnabledHandler = new SelectAllEnabledEvent.Handler() {

        @Override
        public void onSelectAllEnabled(SelectAllEnabledEvent event) {
            SelectionHeaderColumn.this.onSelectAllEnabled();
        }
    };

    /**
     * Keeps a list of all the widgets we are tied to.
     */
    private final Set<Checkbox> m_widgets = new HashSet<Checkbox>();

    /**
     * The header of the column doubles as a select and select all toggle
     */
    private final Checkbox m_selectAllNone = new Checkbox();

    /**
     * Our handler registrations at the selection manager
     */
    private HandlerRegistration[] m_selectionRegistrations;

    /**
     * The selection manager for our column
     */
    private SelectionManager<T> m_selectionManager;

    /**
     * Creates a selection column with no selection manager.
     */
    public SelectionHeaderColumn() {
        // Without a manager, row checkboxes stay disabled and unselected and the header is hidden
        // until setSelectionManager is called.
        this(null);
    }

    /**
     * Creates a selection column with the given selection manager.
     * @param selectionManager
     */
    public SelectionHeaderColumn(SelectionManager<T> selectionManager) {
        /*
         * Adding a specialized handler for our header, which can trigger a selectall or clear selection
         */
        m_selectAllNone.addValueChangeHandler(new ValueChangeHandler<Checkbox.State>() {
            @Override
            public void onValueChange(ValueChangeEvent<Checkbox.State> event) {
                // The header is visible only when a manager exists and reports select-all enabled,
                // which onSelectAllEnabled enforces. Any state other than SELECTED clears the
                // selection.
                if (event.getValue() == Checkbox.State.SELECTED) { // user wants to select all
                    m_selectionManager.selectAll(); // so select all
                } else {
                    m_selectionManager.clearSelection(); // else clear selection
                }
            }
        });
        // This runs after the field initializers, so all handlers are ready to register.
        setSelectionManager(selectionManager); // setting the manager
    }

    /**
     * Sets the selection manager that will be given the column's value when rendering.
     * @param selectionManager Selection Manager (or <code>null</code>)
     */
    public void setSelectionManager(SelectionManager<T> selectionManager) {
        // Old registrations are removed first, so events from a previous manager no longer update
        // this column.
        if (m_selectionRegistrations != null) { // if there are registrations in the array
            for (HandlerRegistration reg : m_selectionRegistrations) { // go through each of them
                reg.removeHandler(); // deregister the handlers
            }
            m_selectionRegistrations = null; // removing the array reference
        }
        m_selectionManager = selectionManager; // keeping the selection manager
        if (m_selectionManager != null) { // if there's a manager
            m_selectionRegistrations = new HandlerRegistration[] { // fill the array with registrations from the new manager
                    m_selectionManager.addSelectionChangeHandler(m_selectionChangeHandler),
                    m_selectionManager.addSelectionEnabledHandler(m_selectionEnabledHandler),
                    m_selectionManager.addSelectAllEnabledHandler(m_selectAllEnabledHandler) };
        }
        // then update all widgets for the new manager
        onSelectionChange();
        // All three refreshes run even for a null manager, which unchecks and disables every row
        // and hides the header.
        onSelectionEnabled();
        onSelectAllEnabled();
    }

    /**
     * Returns the selection manager that will be given the column's value when rendering.
     * @return Selection Manager (or <code>null</code>)
     */
    public SelectionManager<T> getSelectionManager() {
        return m_selectionManager;
    }

    /**
     * Creates and returns a new instance of {@link com.branerix.component.client.widgets.Checkbox}.
     * @return Checkbox with three states - unchecked,checked, and undetermined
     */
    @Override
    public Widget createWidget() {
        Checkbox cb = new Checkbox(); // with no state
        cb.addValueChangeHandler(m_valueChangeHandler); // handle our checkbox value changes
        cb.addAttachHandler(m_attachHandler); // handle attaches and detaches from the widget hierarchy
        return cb;
    }

    /**
     * Returns the header's checkbox, which is a "select all/none" toggle button.
     * @return Checkbox
     */
    @Override
    public Widget getHeaderWidget() {
        return m_selectAllNone;
    }

    /**
     * Fills the given widget with the checkbox state for the selection manager and our object.
     * @param value Data object rendered by this row
     * @param widget Checkbox widget, must not be <code>null</code>
     */
    @Override
    public void setValue(T value, Widget widget) {
        assert widget instanceof Checkbox;
        Checkbox cb = (Checkbox) widget;
        // The row object is stored on the checkbox's DOM element so handlers and shortcuts can
        // tell which row a checkbox belongs to. Each call replaces the previous object.
        cb.getElement().setPropertyObject(PROPERTY_OBJECT_VALUE, value); // we store the object as property of the checkbox
        updateWidget(cb); // and update the checkbox state
    }

    @Override
    public String[] getShortcuts() {
        return new String[] { "select.record", "select.range" };
    }

    @Override
    public boolean onShortcut(String name, Widget widget) {
        assert widget instanceof Checkbox; // the widget needs to be a checkbox
        // This is null if setValue was never called for this checkbox, and in that case the
        // shortcut is not consumed.
        T value = getValue((Checkbox) widget); // retrieve our object from the checkbox's properties
        if (value != null && m_selectionManager != null) { // if the object and a manager exist
            if ("select.record".equals(name)) { // and the select record shortcut is executed
                m_selectionManager.setSelection(value, RowSelectionEvent.SelectionType.TOGGLE); // select or deselect the record
                return true;
            } else if ("select.range".equals(name)) { // and the select range shortcut is executed
                m_selectionManager.setSelection(value, RowSelectionEvent.SelectionType.RANGE); // range select the record
                return true;
            }
        }
        // Returns false for unknown shortcut names or a checkbox without a row object, so the
        // shortcut is reported as not handled.
        return false;
    }

    /**
     * Retrieves the context sensitive native object stored with the given checkbox instance.
     * This will return the last object assigned to it via {@link #setValue(Object, Widget)} or
     * <code>null</code> if no object has yet been given
     * @param widget Checkbox (must not be <code>null</code>)
     * @return Object (or <code>null</code>)
     */
    private final T getValue(Checkbox widget) {
        // This is an unchecked cast. The property holds whatever setValue stored last, or null.
        return (T) widget.getElement().getPropertyObject(PROPERTY_OBJECT_VALUE);
    }

    /**
     * Updates all currently active widgets, setting the checked state to whatever the
     * selection manager currently reports as selected state for the given object.
     */
    private void onSelectionChange() {
        for (Checkbox widget : m_widgets) { // for each widget in our set
            boolean selected = m_selectionManager != null && m_selectionManager.isSelected(getValue(widget)); // find out whether the selection manager says it's selected
            // Passing false keeps m_valueChangeHandler from firing, which would otherwise write
            // the same state back to the manager.
            widget.setValue(selected ? Checkbox.State.SELECTED : Checkbox.State.UNSELECTED, false); // and set the checkbox accordingly but don't cause value change events to flow from this
        }
        updateSelectAllButton();
    }

    /**
     * Updates all active widgets, setting the enabled state to whatever currently represents our selection manager's
     * {@link com.branerix.component.client.widgets.grid.SelectionManager#isSelectionEnabled(Object)} value for the given object
     */
    private void onSelectionEnabled() {
        for (Checkbox widget : m_widgets) { // for each widget currently alive
            boolean enabled = m_selectionManager != null && m_selectionManager.isSelectionEnabled(getValue(widget)); // find out whether selection is enabled for this object
            // Rows the manager will not let be selected are disabled, not just unchecked.
            widget.setEnabled(enabled); // set the widget accordingly, making it completely disabled if selection is not enabled for it
        }
        updateSelectAllButton();
    }

    /**
     * This method will update the given widget's selected and enabled status.
     * @param widget Checkbox (must not be <code>null</code>)
     */
    private void updateWidget(Checkbox widget) {
        // This applies the same per-row logic as onSelectionChange and onSelectionEnabled to a
        // single checkbox, without touching the header.
        boolean selected = m_selectionManager != null && m_selectionManager.isSelected(getValue(widget)); // find out whether the selection manager says the given object is selected and store that state
        widget.setValue(selected ? Checkbox.State.SELECTED : Checkbox.State.UNSELECTED, false);
        boolean enabled = m_selectionManager != null && m_selectionManager.isSelectionEnabled(getValue(widget)); // same again for the enabled state of the item to set the widget's status completely disabled if that's the case
        widget.setEnabled(enabled);
    }

/**
     * This method updates the "select all" button used for this column. That button changes its appearance, depending
     * on how many of the rows are selected.
     */
    private void updateSelectAllButton() {
        if (m_selectionManager == null) { // without a manager nothing is selected
            // Passing false keeps the header's own handler, which calls selectAll or
            // clearSelection, from running.
            m_selectAllNone.setValue(Checkbox.State.UNSELECTED, false);
            return;
        }
        int numSelected = m_selectionManager.getSelectedCount(); // I need to know how many are selected
        int maxSelectable = m_selectionManager.getSelectableCount(); // and how many there are to be selects
        // With 5 selectable rows, 0 selected gives UNSELECTED, 5 gives SELECTED and 2 gives
        // PARTIAL. Zero selected wins even when nothing is selectable.
        m_selectAllNone.setValue(
                (numSelected <= 0) ? Checkbox.State.UNSELECTED // if none is selected I set the state to unselected
                        : ((numSelected >= maxSelectable) ? Checkbox.State.SELECTED // if all are selected it's selected
                                :Checkbox.State.PARTIAL // in every other case it's partially selected
                ), false);
}

    /**
     * Triggered if the checkbox is switched by the user interface.
     * @param widget Checkbox widget which was switched
     * @param state State of the checkbox
     */
    private void onValueChange(Checkbox widget, Checkbox.State state) {
        if (m_selectionManager != null) { // as long as the selection manager exists
            // This reads the browser event being dispatched, so it must run inside a
            // user-triggered event. Shift-click asks for a RANGE selection with this row instead
            // of applying the clicked state.
            if (Event.getCurrentEvent().getShiftKey()) { // find out if the shift key was pressed
                m_selectionManager.setSelection(getValue(widget), RowSelectionEvent.SelectionType.RANGE);
            } else {
                m_selectionManager.setSelected(getValue(widget), state == Checkbox.State.SELECTED); //otherwise set the selection to true or to false, depending on what the user setup for the widget
            }
        } else {
            // With no manager nothing can be selected, so the click is undone.
            widget.setValue(Checkbox.State.UNSELECTED); // otherwise, without it set it to false
        }
    }

    /**
     * This method shows or hides the select all button depending on whether select all is enabled.
     */
    private void onSelectAllEnabled() {
        boolean status = m_selectionManager != null && m_selectionManager.isSelectAllEnabled(); //find out from the manager what the state is
        // The header is hidden rather than disabled, so it shows nothing without a manager or when
        // select-all is off.
        m_selectAllNone.setVisible(status); //show or hide the button accordingly
    }
}
