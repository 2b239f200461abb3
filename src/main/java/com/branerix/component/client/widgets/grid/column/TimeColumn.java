package com.branerix.component.client.widgets.grid.column;

import com.branerix.component.client.utils.DateUtils;
import com.branerix.component.client.widgets.DateOutputField;
import com.branerix.component.client.widgets.HasFontSize;
import com.branerix.component.client.widgets.TimeInputField;
import com.branerix.component.client.widgets.grid.EditableValueColumn;
import com.branerix.component.client.widgets.grid.FilterOperator;
import com.branerix.component.client.widgets.grid.FilterOperatorLibrary;
import com.branerix.component.client.widgets.grid.HasAutoWidth;
import com.branerix.component.client.widgets.grid.IsFilterableColumn;
import com.branerix.component.client.widgets.grid.IsSortableColumn;

import java.util.Date;

/**
 * Column implementation that allows the user to show read-only times in the column,
 * allow for editing & filtering of times.
 *
 * @param <T> the row bean class
 *
 */
public abstract class TimeColumn<T> extends EditableValueColumn<T,Date,DateOutputField,TimeInputField> implements IsFilterableColumn<T>, IsSortableColumn<T>, HasFontSize, HasAutoWidth
{
    /**
     * After the static block this holds time 0, because setTime runs last and replaces the fields
     * set before it. Null values are sorted as this instant's local time of day.
     */
    private static final Date NULL_DATE = new Date();
    /**
     * The filter widget also holds the granularity and show-seconds settings. The getters read
     * them back from it, and new edit and display widgets copy them when created.
     */
    private final TimeInputField m_filterWidget;
    private String m_fontSize = "";
    private boolean m_hasAutoWidth = false;

    static
    {
        NULL_DATE.setYear(0);
        NULL_DATE.setMonth(0);
        NULL_DATE.setDate(1);
        NULL_DATE.setTime(0);
    }

    public TimeColumn()
    {
        m_filterWidget = new TimeInputField();
    }

    /**
     * Sets the granularity of the dropdown list, in minutes and/or seconds.
     * @param granularityOfPicker the picker interval
     */
    public void setGranularityOfPicker(int granularityOfPicker)
    {
        // Only the filter widget is updated here. Edit widgets created later take the value
        // through getGranularityOfPicker; widgets that already exist keep their old value.
        m_filterWidget.setGranularityOfPicker(granularityOfPicker);
    }

    /**
     * Sets whether or not seconds are shown in the entry drop down.
     * @param showSeconds
     */
    public void setShowSeconds(boolean showSeconds)
    {
        m_filterWidget.setShowSeconds(showSeconds);
    }

    public int getGranularityOfPicker()
    {
        return m_filterWidget.getGranularityOfPicker();
    }

    public boolean getShowSeconds()
    {
        return m_filterWidget.getShowSeconds();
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

    /**
     * {@inheritDoc}
     *
     * <p>The default implementation creates a {@link TimeInputField} with width = "100%".</p>
     *
     * <p>To change the edit widget, override the method.</p>
     */
    @Override
    public TimeInputField createEditWidget()
    {
        TimeInputField field = new TimeInputField(getShowSeconds(), getGranularityOfPicker());
        field.setWidth("100%");
        field.setFontSize(m_fontSize);
        return field;
    }

    /**
     * {@inheritDoc}
     *
     * <p>The default implementation creates a {@link DateOutputField} with a time display format.</p>
     *
     * <p>To change the display widget, override the method.</p>
     */
    @Override
    public DateOutputField createDisplayWidget()
    {
        DateOutputField field = new DateOutputField();
        // The display format follows the show-seconds setting, matching the precision that
        // getTimeOnly compares at.
        field.setFormat(DateUtils.getTimeDisplayFormat(getShowSeconds()));
        field.setFontSize(m_fontSize);
        return field;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Queries the edit widget for its value and calls
     * {@link #onValueChanged(Object, Date)}.</p>
     *
     * <p>To change the handling of the new value, override {@link #onValueChanged(Object, Date)}.</p>
     */
    @Override
    public final void onValueChanged(T object, TimeInputField editWidget)
    {
        // The value passed on carries a full date. Filtering and sorting in this class ignore the
        // date part through getTimeOnly.
        onValueChanged(object, editWidget.getAbsoluteDate());
    }

    /**
     * Called with the new value taken from the edit widget.
     */
    protected abstract void onValueChanged(T object, Date date);

    @Override
    public TimeInputField getFilterWidget()
    {
        return m_filterWidget;
    }

    /**
     * {@inheritDoc}
     *
     * <p>The default implementation returns the equality, comparison and emptiness operators.</p>
     *
     * <p>To change the available operators, override the method.</p>
     */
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


    /**
     * {@inheritDoc}
     *
     * <p>The default implementation sets the filter widget relative date to empty string ("").</p>
     *
     * <p>To change the reset value, override the method.</p>
     */
    @Override
    public void clearFilterWidget()
    {
        m_filterWidget.setRelativeDate("");
    }

    /**
     * {@inheritDoc}
     *
     * <p>The default implementation checks whether the filter widget has a date or not.</p>
     *
     * <p>To change the active status, override the method.</p>
     */
    @Override
    public boolean isFilterActive(FilterOperator operator)
    {
        Date refValue = m_filterWidget.getAbsoluteDate();
        boolean isRefValueEmpty = (refValue == null);
        // An operator that takes a value is active only while the filter widget yields a date.
        return !operator.hasValue() || !isRefValueEmpty;
    }


    /**
     * {@inheritDoc}
     *
     * <p>The default implementation implements various date/time comparisons, depending on the given operator.</p>
     *
     * <p> Equality tests time elements only (no date elements).</p>
     *
     * <p>To change the handling of various operators, override the method.</p>
     */
    @Override
    public boolean matchesFilter(FilterOperator operator, T object)
    {
        // Both sides are moved to the same day, so only the time of day counts; 14:30:15 on two
        // different days compares equal.
        Date refValue = getTimeOnly(m_filterWidget.getAbsoluteDate());
        boolean isRefValueEmpty = (refValue == null);
        // Callers must check isFilterActive first. This is only enforced when assertions are on.
        assert !operator.hasValue() || !isRefValueEmpty;
        Date value = (object != null ? getTimeOnly(getValue(object)) : null);
        boolean isValueEmpty = (value == null);
        FilterOperatorLibrary lib = FilterOperatorLibrary.getInstance();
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
        return false;
    }
    
    /**
     * Normalises the given {@link Date} by dropping the milliseconds, setting the year and month
     * to zero and the day to 1, and optionally also sets seconds to zero if {@link #getShowSeconds()} returns false. 
     *
     * @param d the date object that will be truncated.
     * 
     * @return a new {@link Date} object that is representing the passed object, or null if it is null
     */
    private Date getTimeOnly(Date d)
    {
        if(d == null)
        {
            return d;
        }
        // Integer division drops the milliseconds, for example 1234567 becomes 1234000.
        Date r = new Date(d.getTime()/1000*1000);
        // The day is set to 1 before the month changes, so the day can never roll over into the
        // next month. Date years count from 1900, so year 0 is 1900. These setters work in local
        // time.
        r.setDate(1);
        r.setMonth(0);
        r.setYear(0);
        // With seconds hidden, comparisons work on whole minutes, so 10:15:59 equals 10:15:00.
        if(!getShowSeconds())
        {
            r.setSeconds(0);
        }
        return r;
    }

    /**
     * {@inheritDoc}
     *
     * <p>The default implementation compares the hours, minutes and seconds
     * only, not the milliseconds and not the year, month, day etc.</p>
     *
     * <p>To change the comparison, override this method.</p>
     */
    @Override
    public int compareValues(T o1, T o2)
    {
        // Nulls are replaced before normalising, so sorting never calls compareTo on null.
        return getTimeOnly(nonNullDate(getValue(o1))).compareTo(getTimeOnly(nonNullDate(getValue(o2))));
    }

    /**
     * {@inheritDoc}
     *
     * <p>Uses the {@link TimeInputField#setAbsoluteDate(Date)} method for editing.</p>
     */
    @Override
    public final void setEditValue(T value, TimeInputField editWidget)
    {
        // The full date is given to the widget; nothing is cut off here.
        editWidget.setAbsoluteDate(getValue(value));
    }

    /**
     * {@inheritDoc}
     *
     * <p>Uses the {@link DateOutputField#setAbsoluteDate(Date)} method for displaying.</p>
     */
    @Override
    public final void setDisplayValue(T value, DateOutputField displayWidget)
    {
        displayWidget.setAbsoluteDate(getValue(value));
    }

    /**
     * {@inheritDoc}
     *
     * <p>The default implementation saves this value, and later sets it on all the edit and display widgets.</p>
     *
     * <p>To change the behavior, override the method.</p>
     */
    @Override
    public void setFontSize(String size)
    {
        m_fontSize = size;
    }

    /**
     * {@inheritDoc}
     *
     * <p>The default implementation returns the last set font size.</p>
     *
     * <p>To change the behavior, override the method.</p>
     */
    @Override
    public String getFontSize()
    {
        return m_fontSize;
    }

    private Date nonNullDate(Date date)
    {
        return date == null ? NULL_DATE : date;
    }
}
