package com.branerix.component.client.widgets.grid.column;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.widgets.ColorField;
import com.branerix.component.client.widgets.HasFontSize;
import com.branerix.component.client.widgets.grid.EditableValueColumn;
import com.branerix.component.client.widgets.grid.FilterOperator;
import com.branerix.component.client.widgets.grid.FilterOperatorLibrary;
import com.branerix.component.client.widgets.grid.HasAutoWidth;
import com.branerix.component.client.widgets.grid.IsFilterableColumn;
import com.branerix.component.client.widgets.grid.IsSortableColumn;

/**
 * A {@link com.branerix.component.client.widgets.grid.Column Column} of
 * {@link com.branerix.component.client.widgets.ColorField ColorField} widgets.
 * <p>
 * This type of {@link com.branerix.component.client.widgets.grid.Column Column} is
 * filterable and sortable:
 * <ul>
 *      <li>When filtering is enabled, the default available filter operators are
 *          {@link FilterOperatorLibrary#OPERATOR_EQUALS} and
 *          {@link FilterOperatorLibrary#OPERATOR_NOT_EQUALS}.</li>
 *      <li>When sorting is enabled, values are sorted alphabetically using their 
 *          {@code toString()} values.</li>
 * </ul>
 * 
 * The column can be configured to show only a swatch (see 
 * {@link ColorField#setSwatchOnly(boolean)}). It defaults to having it set to
 * {@code true}.
 *
 * @param <T> the row data type
 */
public abstract class ColorColumn<T>
    extends EditableValueColumn<T, Color, ColorField, ColorField>
    implements IsFilterableColumn<T>, IsSortableColumn<T>, HasFontSize,
    HasAutoWidth
{

    /**
     * Besides filtering, this widget holds the column's swatch-only setting. createEditWidget()
     * reads that setting back from it.
     */
    private final ColorField m_filterWidget;
    private String m_fontSize = "";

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

    /**
     * Constructs a new instance. By default, the filter widget is set to only
     * show the color swatch.
     */
    public ColorColumn()
    {
        // Prepare the filter widget.
        m_filterWidget = new ColorField();
        // This must run after m_filterWidget is assigned, because setSwatchOnly() dereferences it.
        this.setSwatchOnly(true);
    }

    /**
     * Sets whether the column's row display and edit widget's should only show
     * the color swatch, or whether they should include the color value text
     * box, also.
     * 
     * @param swatchOnly
     *            Whether to only show the color swatch of a row's display and
     *            edit {@code ColorFields} (of the column).
     */
    public void setSwatchOnly(boolean swatchOnly)
    {
        // This setting applies to edit widgets created from now on. Existing edit widgets keep the
        // setting they were created with.
        m_filterWidget.setSwatchOnly(swatchOnly);

        // If only swatch is being shown make the column centre-aligned.
        if(swatchOnly)
            this.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
        else
            this.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
    }

    @Override
    public ColorField createEditWidget()
    {
        ColorField field = new ColorField();
        field.setEnabled(!isReadOnly());
        field.setFontSize(m_fontSize);

        // The full width is set only when the text box is shown. A swatch-only field keeps its
        // natural size and is centred by the column alignment.
        if(!m_filterWidget.isSwatchOnly())
            field.setWidth("100%");
        field.setSwatchOnly(m_filterWidget.isSwatchOnly());

        return field;
    }

    @Override
    public ColorField createDisplayWidget()
    {
        return null;
    }

    @Override
    public final void onValueChanged(T object, ColorField editWidget)
    {
        onValueChanged(object, editWidget.getColor());
    }

    /**
     * Method invoked after the value of the edit widget has changed.
     * 
     * @param object
     *            identifies the row
     * @param value
     *            the new value of the edit widget
     */
    protected abstract void onValueChanged(T object, Color value);

    @Override
    public ColorField getFilterWidget()
    {
        if(!m_filterWidget.isSwatchOnly())
        {
            // Styling is deferred until the current event loop ends, so the returned widget has
            // been placed in a parent by then. The command calls getParent(). A new command is
            // scheduled on every call.
            Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand()
            {
                @Override
                public void execute()
                {
                    m_filterWidget.getElement().getStyle()
                            .setOverflow(Style.Overflow.HIDDEN);
                    m_filterWidget.setWidth("100%");
                    m_filterWidget.getParent().setWidth("100%");
                }
            });
        }

        return m_filterWidget;
    }

    @Override
    public FilterOperator[] getFilterOperators()
    {
        FilterOperatorLibrary lib = FilterOperatorLibrary.getInstance();
        return new FilterOperator[] { lib.OPERATOR_EQUALS,
                lib.OPERATOR_NOT_EQUALS };
    }

    @Override
    public void clearFilterWidget()
    {
        // NO_COLOR is the empty reference. isFilterActive() and matchesFilter() test for it by
        // identity.
        m_filterWidget.setColor(Color.NO_COLOR);
    }

    @Override
    public boolean isFilterActive(FilterOperator operator)
    {
        /*
         * Operators that require no value are always active. All other
         * filters are only active when a reference color is set.
         */
        Color refValue = m_filterWidget.getColor();
        // An operator that takes a value is inactive until a colour other than NO_COLOR is chosen.
        return (!operator.hasValue() || refValue != Color.NO_COLOR);
    }

    /**
     * Checks a row item against a filter.
     * 
     * @param operator
     *            The operator to use when comparing values.
     * @param object
     *            The data item to check.
     * 
     * @return <code>true</code> if the data value passes the filter; 
     *         <code>false</code> if it does not.
     */
    @Override
    public boolean matchesFilter(FilterOperator operator, T object)
    {
        Color refValue = m_filterWidget.getColor();
        boolean isRefValueEmpty = (refValue == Color.NO_COLOR);
        assert (!operator.hasValue() || !isRefValueEmpty);

        Color value = (object != null) ? getValue(object) : null;
        // A null value and NO_COLOR are both treated as empty.
        boolean isValueEmpty = (value == null || value == Color.NO_COLOR);

        FilterOperatorLibrary lib = FilterOperatorLibrary.getInstance();
        if(operator == lib.OPERATOR_EQUALS)
        {
            // An empty row never equals the reference, and it always passes NOT_EQUALS.
            return !isValueEmpty && value.equals(refValue);
        }
        else if(operator == lib.OPERATOR_NOT_EQUALS)
        {
            return isValueEmpty || !value.equals(refValue);
        }

        // we shouldn't reach this point since these should be the only operators returned by 
        // this.getFilterOperators().
        return false;
    }

    @Override
    public int compareValues(T o1, T o2)
    {
        // Sorting is by the text of each colour, not by hue.
        // A null value is treated as empty text, so it sorts before any colour.
        Color v1 = getValue(o1);
        Color v2 = getValue(o2);
        String s1 = (v1 == null) ? "" : v1.toString();
        String s2 = (v2 == null) ? "" : v2.toString();
        return s1.compareTo(s2);
    }

    @Override
    public final void setEditValue(T value, ColorField editWidget)
    {
        editWidget.setColor(getValue(value));
    }

    @Override
    public final void setDisplayValue(T value, ColorField displayWidget)
    {
        displayWidget.setColor(getValue(value));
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
}
