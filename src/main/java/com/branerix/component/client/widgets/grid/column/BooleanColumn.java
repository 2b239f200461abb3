package com.branerix.component.client.widgets.grid.column;

import com.google.gwt.event.logical.shared.AttachEvent;
import com.branerix.component.client.widgets.Checkbox;
import com.branerix.component.client.widgets.grid.EditableValueColumn;
import com.branerix.component.client.widgets.grid.FilterOperator;
import com.branerix.component.client.widgets.grid.FilterOperatorLibrary;
import com.branerix.component.client.widgets.grid.HasAutoWidth;
import com.branerix.component.client.widgets.grid.IsFilterableColumn;
import com.branerix.component.client.widgets.grid.IsSortableColumn;

import java.util.HashSet;
import java.util.Set;

/**
 * A {@link com.branerix.component.client.widgets.grid.Column Column} of
 * {@link com.branerix.component.client.widgets.Checkbox Checkbox} widgets.
 * <p>
 * This type of {@link com.branerix.component.client.widgets.grid.Column Column} is
 * filterable and sortable:
 * <ul>
 * <li>When filtering is enabled, the default available filter operators are
 * {@link FilterOperatorLibrary#OPERATOR_CHECKED_UNCHECKED},
 * {@link FilterOperatorLibrary#OPERATOR_CHECKED}, and
 * {@link FilterOperatorLibrary#OPERATOR_UNCHECKED}.</li>
 * <li>
 * When sorting is enabled, values are sorted using their default
 * {@link Boolean#compareTo(Boolean) compareTo()} method.</li>
 * </ul>
 * 
 * @param <T>
 *            The type of object being represented on each row in a
 *            {@link Grid Grid}.
 */
public abstract class BooleanColumn<T>
  extends EditableValueColumn<T, Boolean, Checkbox, Checkbox>
  implements IsFilterableColumn<T>, IsSortableColumn<T>, HasAutoWidth
{
    /**
     * Tracks edit checkboxes by attach state: each is added when attached and removed when
     * detached, so m_widgets holds only those currently in the DOM. The handler reads m_widgets
     * only when an event fires, so declaring it before m_widgets is fine.
     */
    private final AttachEvent.Handler m_attachHandler = new AttachEvent.Handler()
    {
        @Override
        public void onAttachOrDetach(AttachEvent event)
        {
            // The handler is registered only in createEditWidget(), so every source is a Checkbox.
            assert event.getSource() instanceof Checkbox;
            Checkbox cb = (Checkbox)event.getSource();
            if(event.isAttached())
            {
                m_widgets.add(cb);
            }
            else
            {
                m_widgets.remove(cb);
            }
        }
    };

    private final Set<Checkbox> m_widgets = new HashSet<Checkbox>();

    private boolean m_hasAutoWidth = false;

    @Override
    public void setAutoWidth(boolean autoWidth)
    {
        m_hasAutoWidth = autoWidth;
    }

    @Override
    public boolean isAutoWidth()
    {
        return m_hasAutoWidth;
    }

    // Constructor documented by parent.
    public BooleanColumn()
    {
    }

    /**
     * Creates a tri-state {@link com.branerix.component.client.widgets.Checkbox
     * Checkbox} (checked, unchecked, or indeterminate).
     * 
     * @return the edit {@link com.branerix.component.client.widgets.Checkbox
     *         Checkbox} widget
     */
    @Override
    public final Checkbox createEditWidget()
    {
        Checkbox cb = new Checkbox();
        cb.addAttachHandler(m_attachHandler);
        // The read-only flag is copied when the widget is created. Later changes to isReadOnly()
        // do not reach checkboxes that already exist.
        cb.setReadOnly(isReadOnly());
        return cb;
    }

    /**
     * Display {@link BooleanColumn}s do not have widgets.
     * 
     * @return <code>null</code>
     */
    @Override
    public final Checkbox createDisplayWidget()
    {
        // Display cells get no widget of their own, so setDisplayValue() must be handed a checkbox
        // by its caller.
        return null;
    }

    /**
     * Interprets the state of a checkbox in item order in order to dispatch a
     * value changed notification to {@link #onValueChanged(Object, boolean)}.
     */
    @Override
    public final void onValueChanged(T object, Checkbox editWidget)
    {
        // The checkbox cannot be in the indeterminate state, since we're
        // explicitly setting its state in setEditValue()
        Checkbox.State value = editWidget.getValue();
        // Anything other than SELECTED maps to false, including an indeterminate state if one ever
        // arrives.
        onValueChanged(object, (value == Checkbox.State.SELECTED) ? true : false);
    }

    /**
     * Method invoked after a user checks or unchecks the row that corresponds
     * to the given row value.
     * 
     * @param object
     *            identifies the row that was checked or unchecked
     * @param value
     *            the new state of the given row - checked(<code>true</code>)
     *            or unchecked(<code>false</code>)
     */
    protected abstract void onValueChanged(T object, boolean value);

    /**
     * The checked/unchecked filters need no widget, so this method returns
     * <code>null</code>. If this method returns <code>null</code>, it is only
     * acceptable for the default filtering behavior to be in use.
     * 
     * @return <code>null</code>
     */
    @Override
    public final Checkbox getFilterWidget()
    {
        return null;
    }

    /**
     * Retrieves all operators that are applicable to this type of
     * {@link Column}.
     * <p>
     * This configuration is used whenever
     * {@link Grid#setFilteringEnabled(boolean)} is set to
     * <code>true</code>.
     * 
     * <ol>
     * <li>{@link FilterOperatorLibrary#OPERATOR_CHECKED_UNCHECKED}</li>
     * <li>{@link FilterOperatorLibrary#OPERATOR_CHECKED}</li>
     * <li>{@link FilterOperatorLibrary#OPERATOR_UNCHECKED}</li>
     * </ol>
     * 
     * @return An array of three operators.
     */
    @Override
    public FilterOperator[] getFilterOperators()
    {
        // A new array is built on each call, so callers may keep or change the result.
        FilterOperatorLibrary lib = FilterOperatorLibrary.getInstance();
        return new FilterOperator[]
        {
                lib.OPERATOR_CHECKED_UNCHECKED,
                lib.OPERATOR_CHECKED,
                lib.OPERATOR_UNCHECKED
        };
    }

    /**
     * {@inheritDoc}
     * <p>
     * Because {@link #getFilterWidget()} returns <code>null</code>, this
     * method does not need to clear its state.
     */
    @Override
    public void clearFilterWidget()
    {
        // Do nothing - getFilterWidget() returns null
    }

    /**
     * Returns <code>true</code> for all operators except
     * {@link FilterOperatorLibrary#OPERATOR_CHECKED_UNCHECKED}. See
     * {@link #getFilterOperators()} for a list of supported operators.
     * 
     * @param operator
     *            {@inheritDoc}
     * 
     * @return <code>true</code> for any operator except
     *         {@link FilterOperatorLibrary#OPERATOR_CHECKED_UNCHECKED};
     *         <code>false</code> for
     *         {@link FilterOperatorLibrary#OPERATOR_CHECKED_UNCHECKED}.
     * 
     * @see com.branerix.component.client.widgets.grid.IsFilterableColumn#isFilterActive(com.branerix.component.client.widgets.grid.FilterOperator)
     */
    @Override
    public boolean isFilterActive(FilterOperator operator)
    {
        /*
         * FilterOperatorLibrary.OPERATOR_CHECKED and
         * FilterOperatorLibrary.OPERATOR_UNCHECKED require no value and are
         * always active. Only FilterOperatorLibrary.OPERATOR_CHECKED_UNCHECKED
         * is inactive.
         */
        FilterOperatorLibrary lib = FilterOperatorLibrary.getInstance();
        // Compared by identity against the library instance, so only that exact operator object
        // counts as inactive.
        return operator != lib.OPERATOR_CHECKED_UNCHECKED;
    }

    /**
     * Checks a row item against a filter.
     * <p>
     * The supported filter operators for this {@link Column Column} are:
     * <ol>
     * <li>{@link FilterOperatorLibrary#OPERATOR_CHECKED_UNCHECKED}</li>
     * <li>{@link FilterOperatorLibrary#OPERATOR_CHECKED}</li>
     * <li>{@link FilterOperatorLibrary#OPERATOR_UNCHECKED}</li>
     * </ol>
     * 
     * @param operator
     *            The operator to use when comparing values.
     * 
     * @param object
     *            The data item to check.
     * 
     * @return <code>true</code> if the data value passes the filter;
     *         <code>false</code> if not.
     */
    @Override
    public boolean matchesFilter(FilterOperator operator, T object)
    {
        FilterOperatorLibrary lib = FilterOperatorLibrary.getInstance();
        // isFilterActive() rules out CHECKED_UNCHECKED, so only CHECKED or UNCHECKED reach this
        // point. CHECKED keeps true rows, and any other operator keeps false rows.
        assert operator != lib.OPERATOR_CHECKED_UNCHECKED;
        boolean filterChecked = operator == lib.OPERATOR_CHECKED;
        // getValue() must not return null here, because unboxing a null Boolean throws
        // NullPointerException.
        return filterChecked == getValue(object).booleanValue();
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default {@link Boolean#compareTo(Boolean)} method is used for
     * comparison, which implies the following:
     * <ul>
     * <li>
     * Unchecked sorts before checked when sorting in {@link Direction#Ascending}
     * </li>
     * <li>
     * Checked sorts before unchecked when sorting in
     * {@link Direction#Descending}</li>
     * </ul>
     * 
     * @param o1
     *            {@inheritDoc}
     * @param o2
     *            {@inheritDoc}
     * 
     * @return {@inheritDoc}
     */
    @Override
    public int compareValues(T o1, T o2)
    {
        // Boolean.compareTo puts false before true. For example, (false, true) gives a negative
        // result. Neither value may be null.
        return getValue(o1).compareTo(getValue(o2));
    }

    /**
     * Sets the edit widget to {@link Checkbox.State#SELECTED} or
     * {@link Checkbox.State#UNSELECTED}.
     */
    @Override
    public final void setEditValue(T value, Checkbox editWidget)
    {
        // Only SELECTED or UNSELECTED is ever set, which is why onValueChanged() never has to deal
        // with an indeterminate state.
        editWidget.setValue(getValue(value) ? Checkbox.State.SELECTED
                : Checkbox.State.UNSELECTED);
    }

    /**
     * Sets the given widget to {@link Checkbox.State#SELECTED} or
     * {@link Checkbox.State#UNSELECTED}.
     * <p>
     * Display {@link BooleanColumn}s do not create widgets, so a widget must be
     * passed in explicitly.
     * 
     * @param value
     *            A data item in this column.
     * 
     * @param displayWidget
     *            The checkbox to update; must not be <code>null</code>.
     */
    @Override
    public final void setDisplayValue(T value, Checkbox displayWidget)
    {
        // displayWidget must be non-null, because createDisplayWidget() returns null.
        displayWidget.setValue(getValue(value) ? Checkbox.State.SELECTED
                : Checkbox.State.UNSELECTED);
    }
}
