package com.branerix.component.client.widgets.grid.column;

import com.google.gwt.i18n.client.NumberFormat;
import com.branerix.component.client.utils.LocaleUtils;
import com.branerix.component.client.widgets.HasFontSize;
import com.branerix.component.client.widgets.TextInputField;
import com.branerix.component.client.widgets.TextOutputField;
import com.branerix.component.client.widgets.grid.EditableValueColumn;
import com.branerix.component.client.widgets.grid.FilterOperator;
import com.branerix.component.client.widgets.grid.FilterOperatorLibrary;
import com.branerix.component.client.widgets.grid.HasAutoWidth;
import com.branerix.component.client.widgets.grid.IsFilterableColumn;
import com.branerix.component.client.widgets.grid.IsSortableColumn;

/**
 * Column implementation that allows the user to show read-only numerical
 * values in the column, allow for editing & filtering of numerical types.
 *
 * @param <T> the row bean class
 * @param <V> a numerical type, such as Integer.
 *
 */
public abstract class NumericColumn<T, V extends Number & Comparable<V>> extends EditableValueColumn<T,V,TextOutputField,TextInputField> implements IsFilterableColumn<T>, IsSortableColumn<T>, HasFontSize, HasAutoWidth
{
    /**
     * One filter widget per column, returned by every getFilterWidget call. isFilterActive and
     * matchesFilter both read and parse its current text again on each call, so they always agree.
     */
    private final TextInputField m_filterWidget;
    /**
     * Stays empty until setFontSize is called. It reaches only widgets created after that call;
     * widgets created earlier keep the size they were given.
     */
    private String m_fontSize = "";
    /**
     * This field is not final because setFormat replaces it. A new format applies from the next
     * setEditValue or setDisplayValue call, not to text already shown.
     */
    private NumberFormat m_format;
    private boolean m_hasAutoWidth = false;

    /**
     * Constructs a new numerical column with default number format.
     * Use this constructor when your data source values should be rendered in the grid
     * in a readable format like 1,023 and where you expect editing and
     * deletion to follow the same format.  This implies that the user would need to enter
     * values not in scientific notation etc but in a manner similar to how they
     * are displayed.
     */
    public NumericColumn()
    {
        // Routes the locale decimal format through the same constructor as a caller-supplied
        // format, so both cases set up the column the same way.
        this(LocaleUtils.getDecimalFormat());
    }

    /**
     * Constructs a new numerical column with a user-specified number format.
     * Use this constructor when your data source values should be rendered in the grid
     * in specific form to the user based on {@link NumberFormat} and where you expect editing and
     * deletion to follow the same format.  This implies that the user would need to enter
     * values not in scientific notation etc but in a manner similar to how they
     * are displayed.
     *
     * @param format the format instruction for the value.  Cannot be null.
     */
    public NumericColumn(NumberFormat format)
    {
        m_format = format;
        m_filterWidget = new TextInputField();
    }

    //----------------------------------------------------------------------------------------------
    // The razzmatazz below is about formatting the displayed text, and parsing the edited text
    //----------------------------------------------------------------------------------------------

    /**
     * Sets the way the value is displayed in the column
     * @param format the format instruction for the value.  Cannot be null.
     */
    public void setFormat(NumberFormat format)
    {
        m_format = format;
    }

    /**
    * Gets the current format used for rendering the value
    *
    * @return the format used to render the value in the widget, never null.
    */
    public NumberFormat getFormat()
    {
        return m_format;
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
     * <p>Creates a {@link TextInputField} with width = "100%".</p>
     */
    @Override
    public final TextInputField createEditWidget()
    {
        TextInputField field = new TextInputField();
        field.setWidth("100%");
        // The font size is copied when the widget is created; a later setFontSize does not change
        // this widget.
        field.setFontSize(m_fontSize);
        return field;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Creates a {@link TextOutputField}.</p>
     */
    @Override
    public final TextOutputField createDisplayWidget()
    {
        TextOutputField field = new TextOutputField();
        field.setFontSize(m_fontSize);
        return field;
    }

    @Override
    public final TextInputField getFilterWidget()
    {
        return m_filterWidget;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Parses the edit widget value and calls
     * {@link #onValueChanged(Object, Number)}.</p>
     *
     * <p>To change the handling of the new value, override {@link #onValueChanged(Object, Number)}.</p>
     */
    @Override
    public final void onValueChanged(T object, TextInputField editWidget)
    {
        // The subclass does the parsing. Whatever parseNumber returns, including null, is passed
        // unchanged to the typed onValueChanged.
        V value = parseNumber(editWidget.getValue());
        onValueChanged(object, value);
    }

    /**
     * Called with the new value parsed from the edit widget.
     */
    protected abstract void onValueChanged(T object, V value);

    /**
     * {@inheritDoc}
     *
     * <p>Uses the column format object to set the edit widget value.</p>
     */
    @Override
    public final void setEditValue(T object, TextInputField editWidget)
    {
        // The edit text uses the same format as the display, so parseNumber must accept the
        // formatted form back, for example 1,023 with its grouping separator.
        editWidget.setText(m_format.format(getValue(object)));
    }

    /**
     * {@inheritDoc}
     *
     * <p>Uses the column format object and the display widget {@link TextOutputField#setText(String)} method.</p>
     */
    @Override
    public final void setDisplayValue(T object, TextOutputField displayWidget)
    {
        displayWidget.setText(m_format.format(getValue(object)));
    }

    /**
     * {@inheritDoc}
     *
     * <p>Returns the equality, comparison and emptiness operators.</p>
     */
    @Override
    public final FilterOperator[] getFilterOperators()
    {
        FilterOperatorLibrary lib = FilterOperatorLibrary.getInstance();
        // A new array is built on each call, so changing the returned array does not change the
        // operators of the column.
        return new FilterOperator[]
            {
            lib.OPERATOR_EQUALS,
            lib.OPERATOR_NOT_EQUALS,
            lib.OPERATOR_LESS_THAN,
            lib.OPERATOR_GREATER_THAN,
            lib.OPERATOR_NOT_GREATER_THAN,
            lib.OPERATOR_NOT_LESS_THAN,
            lib.OPERATOR_EMPTY,
            lib.OPERATOR_NOT_EMPTY
            };
    }

    /**
     * {@inheritDoc}
     *
     * <p>The default implementation sets the filter widget value to empty string ("").</p>
     *
     * <p>To change the reset value, override the method.</p>
     */
    @Override
    public void clearFilterWidget()
    {
        m_filterWidget.setValue("");
    }

    /**
     * {@inheritDoc}
     *
     * <p>Checks whether the filter widget text parses to a number.</p>
     */
    @Override
    public final boolean isFilterActive(FilterOperator operator)
    {
        String refValueStr = m_filterWidget.getValue();
        // Empty text is not parsed. Non-empty text for which parseNumber returns null also leaves
        // no reference value, so an operator that needs one is reported inactive.
        V refValue = (refValueStr != null && !refValueStr.isEmpty() ? parseNumber(refValueStr) : null);
        // Operators that take no operand, such as empty and not empty, are active whatever the
        // filter text holds.
        return !operator.hasValue() || (refValue != null);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Implements various numerical comparisons, depending on the given operator.</p>
     */
    @Override
    public final boolean matchesFilter(FilterOperator operator, T object)
    {
        String refValueStr = m_filterWidget.getValue();
        V refValue = (refValueStr != null && !refValueStr.isEmpty() ? parseNumber(refValueStr) : null);
        // Callers must check isFilterActive first. This is only enforced when assertions are on;
        // with assertions off, a null reference reaches the comparisons below.
        assert !operator.hasValue() || (refValue != null);
        // A null row is treated the same as a row with a null value.
        V value = (object == null ? null : getValue(object));
        // A row with no value fails every positive test (equals, less than, greater than) and
        // passes every negated one, so each pair splits the rows exactly in two.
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
            // Equality uses equals on V, not a numeric comparison, so the parsed reference must be
            // the same boxed type as the row values.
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
            // Not less than is the exact complement of less than: the row is empty, or its value
            // is greater than or equal to the reference.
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
        // An operator not handled above matches no row.
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * <p>The default implementation compares object values using the {@link Comparable} interface.</p>
     *
     * <p>To change the comparison, override this method.</p>
     */
    @Override
    public int compareValues(T o1, T o2)
    {
        V v1 = getValue(o1);
        V v2 = getValue(o2);
        if(v1 == null)
        {
            return (v2 == null ? 0 : -1);
        }
        if(v2 == null)
        {
            return 1;
        }
        return v1.compareTo(v2);
    }

    /**
     * Converts text typed in the column format into V. A null result counts as no reference value
     * in the filter methods.
     */
    protected abstract V parseNumber(String text);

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
}
