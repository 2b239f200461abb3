package com.branerix.component.client.widgets.grid.column;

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
 * Column implementation that allows the user to show read-only strings in the column,
 * allow editing and filter-by-string matches.
 *
 * <p>The columns display the text within {@link TextOutputField} widgets.
 * These widgets are suitable for showing both plain text and Rich Text Format (RTF)
 * such as would be important for showing data with color e.g. "mycolor{foo bar}" etc.
 * They also allows for hyperlinks.</p>
 * <p>If you use the default implementation for editing, the edit widget is
 * {@link TextInputField}.</p>
 * <p>If you use your own implementation for editing, the edit widget must be aware of any RTF code,
 * but still provide a reasonable editing experience. A good example is the
 * {@link com.branerix.component.client.widgets.TextBox#enableRichTextEditor()} method.</p>
 *
 * @param <T> the row bean class
 */
public abstract class TextColumn<T> extends EditableValueColumn<T,String,TextOutputField,TextInputField> implements IsFilterableColumn<T>, IsSortableColumn<T>, HasFontSize, HasAutoWidth
{
    /**
     * One filter widget per column, returned by every getFilterWidget call. The filter methods
     * read its current text on each call.
     */
    private final TextInputField m_filterWidget;
    private String m_fontSize = "";
    private boolean m_hasAutoWidth = false;
    /**
     * Defaults to true. When false, both the filter text and the row value are lower-cased before
     * every operator, including the ordering ones.
     */
    private boolean m_caseSensitive = true;

    public TextColumn()
    {
        m_filterWidget = new TextInputField();
    }

    /**
     * Whether text comparison used in filtering is case sensitive.
     * Defaults to true.
     *
     * @param caseSensitive whether filtering is case sensitive or not.
     */
    public void setFilterCaseSensitive(boolean caseSensitive)
    {
        this.m_caseSensitive = caseSensitive;
    }

    /**
     * Whether text comparison used in filtering is case sensitive.
     *
     * @return true if case sensitive, false otherwise.
     */
    public boolean isFilterCaseSensitive()
    {
        return m_caseSensitive;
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
     * <p>The default implementation creates a {@link TextInputField} with
     * hyperlinks enabled, and width = "100%".</p>
     *
     * <p>To change the edit widget, override the method.</p>
     */
    @Override
    public TextInputField createEditWidget()
    {
        TextInputField field = new TextInputField();
        field.setHyperlinksEnabled(true);
        field.setWidth("100%");
        // The font size is copied when the widget is created; a later setFontSize does not change
        // this widget.
        field.setFontSize(m_fontSize);
        return field;
    }

    /**
     * {@inheritDoc}
     *
     * <p>The default implementation creates a {@link TextOutputField} with
     * hyperlinks enabled.</p>
     *
     * <p>To change the display widget, override the method.</p>
     */
    @Override
    public TextOutputField createDisplayWidget()
    {
        TextOutputField field = new TextOutputField();
        field.setHyperlinksEnabled(true);
        field.setFontSize(m_fontSize);
        return field;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Queries the edit widget for its value and calls
     * {@link #onValueChanged(Object, String)}.</p>
     *
     * <p>To change the handling of the new value, override {@link #onValueChanged(Object, String)}.</p>
     */
    @Override
    public final void onValueChanged(T object, TextInputField editWidget)
    {
        // The widget value is passed on unchanged, with no trimming or conversion.
        onValueChanged(object, editWidget.getValue());
    }

    /**
     * Called with the new value taken from the edit widget.
     */
    protected abstract void onValueChanged(T object, String value);


    @Override
    public TextInputField getFilterWidget()
    {
        return m_filterWidget;
    }

    //----------------------------------------------------------------------------------------------
    // Below is the filter stuff
    //----------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     *
     * <p>The default implementation returns the text matching, comparison, emptiness and equality operators.</p>
     *
     * <p>To change the available operators, override the method.</p>
     */
    @Override
    public FilterOperator[] getFilterOperators()
    {
        FilterOperatorLibrary lib = FilterOperatorLibrary.getInstance();
        return new FilterOperator[] { 
            lib.OPERATOR_STARTS_WITH,
            lib.OPERATOR_NOT_STARTS_WITH,
            lib.OPERATOR_ENDS_WITH,
            lib.OPERATOR_NOT_ENDS_WITH,
            lib.OPERATOR_CONTAINS,
            lib.OPERATOR_NOT_CONTAINS,
            lib.OPERATOR_LESS_THAN,
            lib.OPERATOR_NOT_LESS_THAN,
            lib.OPERATOR_GREATER_THAN,
            lib.OPERATOR_NOT_GREATER_THAN,
            lib.OPERATOR_EMPTY,
            lib.OPERATOR_NOT_EMPTY,
            lib.OPERATOR_EQUALS,
            lib.OPERATOR_NOT_EQUALS, 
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
     * <p>The default implementation checks whether the filter widget text is empty or not.</p>
     *
     * <p>To change the active status, override the method.</p>
     */
    @Override
    public boolean isFilterActive(FilterOperator operator)
    {
        String refValue = m_filterWidget.getValue();
        // Only emptiness is checked, so any non-empty text, even spaces, makes an operator that
        // takes a value active.
        boolean isRefValueEmpty = (refValue == null || refValue.isEmpty());
        return !operator.hasValue() || !isRefValueEmpty;
    }

    /**
     * {@inheritDoc}
     *
     * <p>The default implementation implements various text comparisons, depending on the given operator.</p>
     *
     * <p>To change the handling of various operators, override the method.</p>
     */
    @Override
    public boolean matchesFilter(FilterOperator operator, T object)
    {
        String refValue, value;
        if(m_caseSensitive)
        {
            refValue = m_filterWidget.getValue();
            value = (object != null ? getValue(object) : null);
        }
        else
        {
            // Lower-casing both sides makes the text operators ignore case; for example, with
            // contains, "Abc" matches the filter "aB".
            refValue = m_filterWidget.getValue().toLowerCase();
            // getValue is called twice here, so it must return the same string on both calls.
            value = (object != null && getValue(object) != null ? getValue(object).toLowerCase() : null);
        }
        boolean isRefValueEmpty = (refValue == null || refValue.isEmpty());
        // Callers must check isFilterActive first. This is only enforced when assertions are on.
        assert !operator.hasValue() || !isRefValueEmpty;
        // An empty string counts as empty just like null, so equals never matches a row whose
        // value is "".
        boolean isValueEmpty = (value == null || value.isEmpty());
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
        else if(operator == lib.OPERATOR_STARTS_WITH)
        {
            return !isValueEmpty && value.startsWith(refValue);
        }
        else if(operator == lib.OPERATOR_NOT_STARTS_WITH)
        {
            return isValueEmpty || !value.startsWith(refValue);
        }
        else if(operator == lib.OPERATOR_ENDS_WITH)
        {
            return !isValueEmpty && value.endsWith(refValue);
        }
        else if(operator == lib.OPERATOR_NOT_ENDS_WITH)
        {
            return isValueEmpty || !value.endsWith(refValue);
        }
        else if(operator == lib.OPERATOR_CONTAINS)
        {
            return !isValueEmpty && value.contains(refValue);
        }
        else if(operator == lib.OPERATOR_NOT_CONTAINS)
        {
            return isValueEmpty || !value.contains(refValue);
        }
        else if(operator == lib.OPERATOR_LESS_THAN)
        {
            // String.compareTo is lexicographic by UTF-16 code unit, so "10" sorts before "9", and
            // in case-sensitive mode "Z" sorts before "a".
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
        // An operator not handled above matches no row.
        return false;
    }

    //----------------------------------------------------------------------------------------------
    // Below is the sorting stuff
    //----------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     *
     * <p>The default implementation compares object values using the {@link String#compareTo(String)} method.</p>
     *
     * <p>To change the comparison, override the method.</p>
     */
    @Override
    public int compareValues(T o1, T o2)
    {
        // Sorting is always case-sensitive, whatever isFilterCaseSensitive returns.
        String v1 = getValue(o1);
        String v2 = getValue(o2);
        if(v1 == null || v2 == null)
        {
            return (v1 == null ? (v2 == null ? 0 : -1) : 1);
        }
        return v1.compareTo(v2);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Uses the {@link TextInputField#setText(String)} method for editing.</p>
     */
    @Override
    public final void setEditValue(T value, TextInputField editWidget)
    {
        // The raw text, including any rich-text codes, goes to the edit widget without formatting.
        editWidget.setText(getValue(value));
    }

    /**
     * {@inheritDoc}
     *
     * <p>Uses the {@link TextOutputField#setText(String)} method for displaying.</p>
     */
    @Override
    public final void setDisplayValue(T value, TextOutputField displayWidget)
    {
        displayWidget.setText(getValue(value));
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
}
