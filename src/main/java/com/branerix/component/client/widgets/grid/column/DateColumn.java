package com.branerix.component.client.widgets.grid.column;

import com.branerix.component.client.utils.DateUtils;
import com.branerix.component.client.widgets.DateInputField;
import com.branerix.component.client.widgets.DateOutputField;
import com.branerix.component.client.widgets.HasFontSize;
import com.branerix.component.client.widgets.grid.EditableValueColumn;
import com.branerix.component.client.widgets.grid.FilterOperator;
import com.branerix.component.client.widgets.grid.FilterOperatorLibrary;
import com.branerix.component.client.widgets.grid.HasAutoWidth;
import com.branerix.component.client.widgets.grid.IsFilterableColumn;
import com.branerix.component.client.widgets.grid.IsSortableColumn;

import java.util.Date;

/**
 * A {@link com.branerix.component.client.widgets.grid.Column Column} of
 * {@link com.branerix.component.client.widgets.DateOutputField DateOutputField}
 * and {@link com.branerix.component.client.widgets.DateInputField DateInputField}
 * widgets.
 * <p>
 * This type of {@link com.branerix.component.client.widgets.grid.Column Column} is
 * filterable and sortable:
 * <ul>
 * <li>When filtering is enabled,
 * {@link com.branerix.component.client.widgets.DateInputField DateInputField} is
 * used to set the predicate date value.</li>
 * <li>When sorting is enabled, values are sorted using the
 * {@link Date#compareTo(Date) compareTo()} method (e.g. an earlier date sorts
 * before a later date when sorting in {@link Direction#Ascending}).</li>
 * </ul>
 * 
 * @param <T>
 *            The type of object being represented on each row in a
 *            {@link Grid Grid}.
 */
public abstract class DateColumn<T>
  extends EditableValueColumn<T, Date, DateOutputField, DateInputField>
  implements IsFilterableColumn<T>, IsSortableColumn<T>, HasFontSize,
    HasAutoWidth
{
    private static final Date NULL_DATE;
    
    /**
     * The final setTime(0) overrides the setters before it, so NULL_DATE is the epoch instant (0
     * ms). Null dates therefore sort with it, and after any date earlier than the epoch.
     */
    static
    {
        NULL_DATE = new Date();
        NULL_DATE.setYear(0);
        NULL_DATE.setMonth(0);
        NULL_DATE.setDate(1);
        NULL_DATE.setTime(0);
    }

    private final DateInputField m_filterWidget;
    private String m_fontSize = "";

    private boolean m_hasAutoWidth = false;

    /**
     * Constructs a new instance.
     */
    public DateColumn()
    {
        // Prepare the filter widget.
        m_filterWidget = new DateInputField();
    }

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

    @Override
    public DateInputField createEditWidget()
    {
        DateInputField field = new DateInputField();

        // Edit fields fill the cell width, unlike display fields.
        field.setWidth("100%");
        field.setFontSize(m_fontSize);
        return field;
    }

    @Override
    public DateOutputField createDisplayWidget()
    {
        DateOutputField field = new DateOutputField();
        field.setFormat(DateUtils.getDateDisplayFormat());
        field.setFontSize(m_fontSize);
        return field;
    }

    @Override
    public final void onValueChanged(T object, DateInputField editWidget)
    {
        // The same absolute date is used for both editing and filtering.
        onValueChanged(object, editWidget.getAbsoluteDate());
    }

    /**
     * Method invoked after the value of the edit widget has changed.
     * 
     * @param object
     *            identifies the row
     * @param value
     *            the new value of the edit widget
     */
    protected abstract void onValueChanged(T object, Date value);

    @Override
    public DateInputField getFilterWidget()
    {
        return m_filterWidget;
    }

    @Override
    public FilterOperator[] getFilterOperators()
    {
        FilterOperatorLibrary lib = FilterOperatorLibrary.getInstance();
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
    public void clearFilterWidget()
    {
        m_filterWidget.setRelativeDate("");
    }

    @Override
    public boolean isFilterActive(FilterOperator operator)
    {
        /*
         * Operators that require no value (such as
         * FilterOperatorLibrary.OPERATOR_EMPTY and
         * FilterOperatorLibrary.OPERATOR_NOT_EMPTY) are always active. All
         * other filters are only active when there is a reference value.
         */
        Date refValue = m_filterWidget.getAbsoluteDate();
        boolean isRefValueEmpty = (refValue == null);
        // Only EMPTY and NOT_EMPTY take no value. Every other operator stays inactive until the
        // filter field yields a date.
        return (!operator.hasValue() || !isRefValueEmpty);
    }

    @Override
    public boolean matchesFilter(FilterOperator operator, T object)
    {
        Date refValue = m_filterWidget.getAbsoluteDate();
        boolean isRefValueEmpty = (refValue == null);
        assert (!operator.hasValue() || !isRefValueEmpty);

        // A null row object is treated the same as a row with no date.
        Date value = (object != null) ? getValue(object) : null;
        boolean isValueEmpty = (value == null);

        FilterOperatorLibrary lib = FilterOperatorLibrary.getInstance();
        // An empty value fails every positive comparison and passes every negated one. For
        // example, with a null row date, LESS_THAN gives false and NOT_LESS_THAN gives true.
        if(operator == lib.OPERATOR_EMPTY)
        {
            return isValueEmpty;
        }
        else if(operator == lib.OPERATOR_NOT_EMPTY)
        {
            return !isValueEmpty;
        }
        else if(operator == lib.OPERATOR_EQUALS)
        {
            // Date.equals compares exact milliseconds, so two times on the same day with different
            // clock times are not equal.
            return !isValueEmpty && value.equals(refValue);
        }
        else if(operator == lib.OPERATOR_NOT_EQUALS)
        {
            return isValueEmpty || !value.equals(refValue);
        }
        else if(operator == lib.OPERATOR_LESS_THAN)
        {
            return !isValueEmpty && (value.compareTo(refValue) < 0);
        }
        else if(operator == lib.OPERATOR_NOT_LESS_THAN)
        {
            // For a value of Jan 5 and a reference of Jan 10, LESS_THAN and NOT_GREATER_THAN pass.
            // When the two dates are equal, NOT_LESS_THAN and NOT_GREATER_THAN both pass.
            return isValueEmpty || (value.compareTo(refValue) >= 0);
        }
        else if(operator == lib.OPERATOR_GREATER_THAN)
        {
            return !isValueEmpty && (value.compareTo(refValue) > 0);
        }
        else if(operator == lib.OPERATOR_NOT_GREATER_THAN)
        {
            return isValueEmpty || (value.compareTo(refValue) <= 0);
        }

        // we shouldn't reach this point since these should be the only operators returned by
        // this.getFilterOperators().
        return false;
    }

    @Override
    public int compareValues(T o1, T o2)
    {
        // DateColumns use the java.util.Date.compareTo() method, which
        // means they cannot handle null dates, so we 'fake' a Date object
        return nonNullDate(getValue(o1)).compareTo(nonNullDate(getValue(o2)));
    }

    @Override
    public final void setEditValue(T value, DateInputField editWidget)
    {
        editWidget.setAbsoluteDate(getValue(value));
    }

    @Override
    public final void setDisplayValue(T value, DateOutputField displayWidget)
    {
        displayWidget.setAbsoluteDate(getValue(value));
    }

    @Override
    public void setFontSize(String fontSize)
    {
        m_fontSize = fontSize;
    }

    @Override
    public String getFontSize()
    {
        return m_fontSize;
    }

    /**
     * Returns the date if not null, otherwise NULL_DATE (the epoch).
     * 
     * @param date
     *            the date to check.
     * @return <code>date</code> if not null, otherwise <code>NULL_DATE</code>.
     */
    private Date nonNullDate(Date date)
    {
        return (date == null) ? NULL_DATE : date;
    }
}
