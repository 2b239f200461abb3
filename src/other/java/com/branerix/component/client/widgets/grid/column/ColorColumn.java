package com.branerix.component.client.widgets.grid.column;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.widgets.ColorField;
import com.branerix.component.client.widgets.grid.EditableValueColumn;
import com.branerix.component.client.widgets.grid.FilterOperator;
import com.branerix.component.client.widgets.grid.FilterOperatorLibrary;
import com.branerix.component.client.widgets.grid.IsFilterableColumn;
import com.branerix.component.client.widgets.grid.IsSortableColumn;

/**
 * A color column with a color field.
 * 
 * @param <T>
 *            the object to obtain the cell value from.
 */
public abstract class ColorColumn<T>
    extends EditableValueColumn<T, Color, ColorField, ColorField>
    implements IsFilterableColumn<T>, IsSortableColumn<T>
{
    /**
     * Create a new color column.
     */
    public ColorColumn()
    {
        // m_filterWidget is already set here, because field initializers run before the
        // constructor body.
        setSwatchOnly(true);
    }

    /**
     * Set whether the cell shows the whole field or just a small swatch.
     *
     * @param swatchOnly
     *            true if only a swatch is displayed, false if whole
     *            {@link ColorField} is shown.
     */
    public void setSwatchOnly(boolean swatchOnly)
    {
        // The filter widget's flag is the column's only record of the mode. Edit and display
        // widgets copy it when they are created, so a later change affects only widgets created
        // afterwards.
        m_filterWidget.setSwatchOnly(swatchOnly);

        if (swatchOnly)
        {
            setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
        }
        else
        {
            setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
        }
    }

    /**
     * Create a widget for the cell that is displayed when in edit mode. This
     * widget remains constant (same instance) until the {@link Column} is
     * destroyed.
     *
     * @return new widget instance.
     */
    public ColorField createEditWidget()
    {
        ColorField field = new ColorField();
        field.setEnabled(true);
        if (!m_filterWidget.isSwatchOnly())
        {
            // Only the full field stretches; a swatch keeps its own size.
            field.setWidth("100%");
        }
        field.setSwatchOnly(m_filterWidget.isSwatchOnly());

        return field;
    }

    /**
     * Create a widget for the cell that is displayed when in display mode only.
     * This widget needs to be created only once for the column and can be
     * re-used for each value displayed. This widget remains constant (same
     * instance) until the {@link Column} is destroyed.
     *
     * @return new widget instance or null if the editor should be reused.
     */
    public ColorField createDisplayWidget()
    {
        ColorField field = new ColorField();
        // Disabled so the display widget cannot be edited.
        field.setEnabled(false);
        if (!m_filterWidget.isSwatchOnly())
        {
            field.setWidth("100%");
        }
        field.setSwatchOnly(m_filterWidget.isSwatchOnly());

        return field;
    }

    @Override
    public final void onValueChanged(T object, ColorField editWidget)
    {
        onValueChanged(object, editWidget.getColor());
    }

    /**
     * Callback method invoked when the user changes the cell value.
     *
     * This will be invoked when the cell updates the underlying object.
     *
     * @param value
     *            new value.
     */
    protected abstract void onValueChanged(T object, Color value);

    /**
     * Get the filter widget. For example a text box, combo box or picker
     * popup... This widget needs to be created only once for the column and can
     * be re-used for each value used as filter criteria. Often this is the same
     * widget as used for the {@link #createEditWidget()}. This method may
     * return null if filtering is not supported.
     *
     * @return widget or null if not filterable.
     */
    public ColorField getFilterWidget()
    {
        if (!m_filterWidget.isSwatchOnly())
        {
            // Deferred because the parent is styled as well and must exist by then. The command is
            // queued again on every call.
            Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand()
            {
                @Override
                public void execute()
                {
                    m_filterWidget.getElement().getStyle().setOverflow(Style.Overflow.HIDDEN);
                    m_filterWidget.setWidth("100%");
                    m_filterWidget.getParent().setWidth("100%");
                }
            });
        }
        return m_filterWidget;
    }

    /**
     * Get the filter operations available. The first element is the default
     * filter operator.
     *
     * @return filter operations available. Never null or empty.
     */
    public FilterOperator[] getFilterOperators()
    {
        FilterOperatorLibrary lib = FilterOperatorLibrary.getInstance();
        return new FilterOperator[]{lib.OPERATOR_EQUALS, lib.OPERATOR_NOT_EQUALS};
    }

    @Override
    public boolean isFilterActive(FilterOperator operator)
    {
        Color refValue = m_filterWidget.getColor();

        // Operators without a value are always active; the others need a colour other than
        // NO_COLOR.
        return (!operator.hasValue() || refValue != Color.NO_COLOR);
    }

    @Override
    public boolean matchesFilter(FilterOperator operator, T object)
    {
        Color refValue = m_filterWidget.getColor();
        boolean isRefValueEmpty = (refValue == Color.NO_COLOR);

        assert (!operator.hasValue() || !isRefValueEmpty);

        // A null object, a null colour and NO_COLOR all count as empty.
        Color value = (object != null) ? getValue(object) : null;
        boolean isValueEmpty = (value == null || value == Color.NO_COLOR);

        FilterOperatorLibrary lib = FilterOperatorLibrary.getInstance();

        if (operator == lib.OPERATOR_EQUALS)
        {
            // EQUALS never matches an empty cell, and NOT_EQUALS always does, so the two are exact
            // complements.
            return !isValueEmpty && value.equals(refValue);
        }
        if (operator == lib.OPERATOR_NOT_EQUALS)
        {
            return isValueEmpty || !value.equals(refValue);
        }

        // Any operator not listed above matches nothing.
        return false;
    }

    @Override
    public int compareValues(T o1, T o2)
    {
        // Sorts by the colours' string form, not by any numeric order. Null values sort
        // first.
        Color v1 = getValue(o1);
        Color v2 = getValue(o2);
        if (v1 == null || v2 == null)
        {
            return (v1 == null) ? ((v2 == null) ? 0 : -1) : 1;
        }
        return v1.toString().compareTo(v2.toString());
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

    private final ColorField m_filterWidget = new ColorField();
}
