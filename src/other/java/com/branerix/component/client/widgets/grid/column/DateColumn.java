package com.branerix.component.client.widgets.grid.column;

import com.branerix.component.client.utils.DateUtils;
import com.branerix.component.client.widgets.DateInputField;
import com.branerix.component.client.widgets.DateOutputField;
import com.branerix.component.client.widgets.grid.EditableValueColumn;
import com.branerix.component.client.widgets.grid.FilterOperator;
import com.branerix.component.client.widgets.grid.FilterOperatorLibrary;
import com.branerix.component.client.widgets.grid.IsFilterableColumn;
import com.branerix.component.client.widgets.grid.IsSortableColumn;

import java.util.Date;

/**
 * A column that displays a date. It uses absolute dates for filtering,
 * display and edit.
 *
 * Note that each cell is a widget which is expensive when trying to work with
 * thousands of cells.
 *
 * @param <T>
 *            type of the underlying object.
 */
public abstract class DateColumn<T>
    extends EditableValueColumn<T, Date, DateOutputField, DateInputField>
    implements IsFilterableColumn<T>, IsSortableColumn<T>
{
    /**
     * Create a new date column.
     */
    public DateColumn()
    {
    }

    /**
     * Create a widget for the cell that is displayed when in edit mode. This
     * is an absolute date picker. This widget remains constant (same instance)
     * until the {@link Column} is destroyed.
     *
     * @return new widget instance.
     */
    @Override
    public DateInputField createEditWidget()
    {
        DateInputField field = new DateInputField();
        field.setWidth("100%");
        return field;
    }

    /**
     * Create a widget for the cell that is displayed when in display mode only.
     * This widget needs to be created only once for the column and can be
     * re-used for each value displayed This is a read-only absolute date
     * display field. This widget remains constant (same instance) until the
     * {@link Column} is destroyed.
     *
     * @return new widget instance or null if the editor should be reused.
     */
    @Override
    public DateOutputField createDisplayWidget()
    {
        DateOutputField field = new DateOutputField();
        field.setWidth("100%");
        // Only the display field gets the shared display format; the input field keeps its own.
        field.setFormat(DateUtils.getDateDisplayFormat());
        return field;
    }

    @Override
    public final void onValueChanged(T object, DateInputField editWidget)
    {
        onValueChanged(object, editWidget.getAbsoluteDate());
    }

    /**
     * Callback method invoked when the user changes the cell value.
     *
     * This will be invoked when the cell updates the underlying object.
     *
     * @param date
     *            new value.
     */
    protected abstract void onValueChanged(T object, Date date);

    /**
     * Get the filter widget. For example a text box, combo box or picker
     * popup... This widget needs to be created only once for the column and can
     * be re-used for each value used as filter criteria. Often this is the same
     * widget as used for the {@link #createEditWidget()}. This method may
     * return null if filtering is not supported.
     *
     * @return widget or null if not filterable.
     */
    @Override
    public DateInputField getFilterWidget()
    {
        return m_filterWidget;
    }

    /**
     * Get the filter operations available. The first element is the default
     * filter operator.
     *
     * @return filter operations available. Never null or empty.
     */
    @Override
    public FilterOperator[] getFilterOperators()
    {
        FilterOperatorLibrary lib = FilterOperatorLibrary.getInstance();
        // EQUALS comes first and is therefore the default operator.
        return new FilterOperator[]
                {
                        lib.OPERATOR_EQUALS,
                        lib.OPERATOR_NOT_EQUALS,
                        lib.OPERATOR_LESS_THAN,
                        lib.OPERATOR_NOT_LESS_THAN,
                        lib.OPERATOR_GREATER_THAN,
                        lib.OPERATOR_NOT_GREATER_THAN,
                        lib.OPERATOR_EMPTY,
                        lib.OPERATOR_NOT_EMPTY
                };
    }

    @Override
    public boolean isFilterActive(FilterOperator operator)
    {
        Date refValue = m_filterWidget.getAbsoluteDate();
        boolean isRefValueEmpty = (refValue == null);
        // Operators without a value are always active; the others become active only once a
        // reference date is entered.
        return (!operator.hasValue() || !isRefValueEmpty);
    }

    @Override
    public boolean matchesFilter(FilterOperator operator, T object)
    {
        Date refValue = m_filterWidget.getAbsoluteDate();
        boolean isRefValueEmpty = (refValue == null);

        // Callers must check isFilterActive first.
        assert (!operator.hasValue() || !isRefValueEmpty);

        Date value = (object != null) ? getValue(object) : null;
        boolean isValueEmpty = (value == null);

        FilterOperatorLibrary lib = FilterOperatorLibrary.getInstance();

        // The emptiness operators are tested first because they ignore the reference date.
        if (operator == lib.OPERATOR_EMPTY)
        {
            return isValueEmpty;
        }
        if (operator == lib.OPERATOR_NOT_EMPTY)
        {
            return !isValueEmpty;
        }
        if (operator == lib.OPERATOR_EQUALS)
        {
            // Each NOT_ operator is the complement of its partner. An empty cell fails EQUALS,
            // LESS_THAN and GREATER_THAN but passes their NOT_ forms, and a date equal to the
            // reference passes NOT_LESS_THAN and NOT_GREATER_THAN.
            return !isValueEmpty && value.equals(refValue);
        }
        if (operator == lib.OPERATOR_NOT_EQUALS)
        {
            return isValueEmpty || !value.equals(refValue);
        }
        if (operator == lib.OPERATOR_LESS_THAN)
        {
            return !isValueEmpty && value.compareTo(refValue) < 0;
        }
        if (operator == lib.OPERATOR_NOT_LESS_THAN)
        {
            return isValueEmpty || value.compareTo(refValue) >= 0;
        }
        if (operator == lib.OPERATOR_GREATER_THAN)
        {
            return !isValueEmpty && value.compareTo(refValue) > 0;
        }
        if (operator == lib.OPERATOR_NOT_GREATER_THAN)
        {
            return isValueEmpty || value.compareTo(refValue) <= 0;
        }

        // Any operator not listed above matches nothing.
        return false;
    }

    @Override
    public int compareValues(T o1, T o2)
    {
        // Chronological order. Rows without a date sort before rows with one.
        Date d1 = getValue(o1);
        Date d2 = getValue(o2);
        if (d1 == null || d2 == null)
        {
            return (d1 == null ? 0 : 1) - (d2 == null ? 0 : 1);
        }
        return d1.compareTo(d2);
    }

    @Override
    public final void setEditValue(T value, DateInputField editWidget)
    {
        // Absolute dates are used for editing, as for filtering and display.
        editWidget.setAbsoluteDate(getValue(value));
    }

    @Override
    public final void setDisplayValue(T value, DateOutputField displayWidget)
    {
        displayWidget.setAbsoluteDate(getValue(value));
    }

    private final DateInputField m_filterWidget = new DateInputField();
}
