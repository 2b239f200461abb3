package com.branerix.component.client.widgets.grid.column;

import com.google.gwt.i18n.client.NumberFormat;
import com.branerix.component.client.utils.LocaleUtils;
import com.branerix.component.client.widgets.TextInputField;
import com.branerix.component.client.widgets.TextOutputField;
import com.branerix.component.client.widgets.grid.EditableValueColumn;
import com.branerix.component.client.widgets.grid.FilterOperator;
import com.branerix.component.client.widgets.grid.FilterOperatorLibrary;
import com.branerix.component.client.widgets.grid.IsFilterableColumn;
import com.branerix.component.client.widgets.grid.IsSortableColumn;

/**
 * A column that represents a numeric value.
 * @param <T> Data object represented by each row
 * @param <V> Numeric value of the column
 */
public abstract class NumericColumn<T, V extends Number & Comparable<V>> extends EditableValueColumn<T, V, TextOutputField, TextInputField> implements IsFilterableColumn<T>, IsSortableColumn<T> {

	/**
	 * One filter field per column, used by every filter check; its text is parsed again on each
	 * call rather than cached.
	 */
	private final TextInputField m_filterWidget;

	/** Numeric format */
	private NumberFormat m_format;

	/**
	 * Creates a new column with the default, decimal format.
	 */
	public NumericColumn() {
		// Without an explicit format the column uses the locale's decimal format from LocaleUtils.
		this(LocaleUtils.getDecimalFormat());
	}

	/**
	 * Creates a new column with the specified format.
	 * @param format
	 */
	public NumericColumn(NumberFormat format) {
		m_format = format;
		m_filterWidget = new TextInputField();
	}

	/**
	 * Sets the format for the numeric value displayed in this column.
	 * @param format Column's numeric format
	 */
	public void setFormat(NumberFormat format) {
		// The format is only stored. Cells pick it up the next time setEditValue or
		// setDisplayValue runs, so text already shown keeps the old format.
		m_format = format;
	}

	/**
	 * Returns the format for the numeric value displayed in this column.
	 * @return Column's numeric format
	 */
	public NumberFormat getFormat() {
		return m_format;
	}

	/**
	 * <p><code>NumericColumn</code> implements the abstract {@link EditableValueColumn#createEditWidget()} with a new instance of {@link TextInputField}</p>
	 */
	@Override
	public final TextInputField createEditWidget() {
		TextInputField field = new TextInputField();
		field.setWidth("100%");
		return field;
	}

	/**
	 * <p>For this column type {@link EditableValueColumn#createDisplayWidget()} creates a new instance of {@link TextOutputField}.</p>
	 */
	@Override
	public final TextOutputField createDisplayWidget() {
		TextOutputField field = new TextOutputField();
		field.setWidth("100%");
		return field;
	}

	@Override
	public final TextInputField getFilterWidget() {
		return m_filterWidget;
	}

	/**
	 * <p>This method is called whenever the value of the underlying widget (an instance of <code>TextInputField</code>) changes.</p>
	 */
	@Override
	public final void onValueChanged(T object, TextInputField editWidget) {
		V value = parseNumber(editWidget.getValue());
		onValueChanged(object, value);
	}

	/**
	 * This method is called when the cell's value has been changed.
	 * @param object
	 * @param value New value
	 */
	protected abstract void onValueChanged(T object, V value);

	/**
	 * <p><code>NumericColumn</code> implements {@link EditableValueColumn#setEditValue(Object, Widget)} by formatting the value of the row object and setting the result as text of the widget.</p>
	 */
	@Override
	public final void setEditValue(T object, TextInputField editWidget) {
		editWidget.setText(m_format.format(getValue(object)));
	}

	/**
	 * <p><code>NumericColumn</code> implements {@link EditableValueColumn#setDisplayValue(Object, Widget)} by formatting the value of the row object and setting the result as text of the widget.</p>
	 */
	@Override
	public final void setDisplayValue(T object, TextOutputField displayWidget) {
		displayWidget.setText(m_format.format(getValue(object)));
	}

	@Override
	public final FilterOperator[] getFilterOperators() {
		FilterOperatorLibrary lib = FilterOperatorLibrary.getInstance();
		return new FilterOperator[] {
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

	@Override
	public final boolean isFilterActive(FilterOperator operator) {
		String refValueStr = m_filterWidget.getValue();
		// Null or empty filter text means there is no reference value. Otherwise parseNumber
		// decides, and a null result also counts as no value.
		V refValue = refValueStr == null || refValueStr.isEmpty() ? null : parseNumber(refValueStr);
		// Operators that take no value (EMPTY, NOT_EMPTY) are always active. The others are active
		// only once a reference number is present, and matchesFilter relies on this.
		return !operator.hasValue() || refValue != null;
	}

	@Override
	public final boolean matchesFilter(FilterOperator operator, T object) {
		String refValueStr = m_filterWidget.getValue();
		V refValue = refValueStr == null || refValueStr.isEmpty() ? null : parseNumber(refValueStr);
		assert !operator.hasValue() || refValue != null;

		// A null row is treated like an empty value.
		V value = object == null ? null : getValue(object);
		boolean isValueEmpty = value == null;

		FilterOperatorLibrary lib = FilterOperatorLibrary.getInstance();
		// Positive operators never match an empty value, and their negations always do. With a
		// filter of 5, an empty cell fails LESS_THAN but passes NOT_LESS_THAN.
		if(operator == lib.OPERATOR_EMPTY) {
			return isValueEmpty;
		} else if(operator == lib.OPERATOR_NOT_EMPTY) {
			return !isValueEmpty;
		} else if(operator == lib.OPERATOR_EQUALS) {
			return !isValueEmpty && value.equals(refValue);
		} else if(operator == lib.OPERATOR_NOT_EQUALS) {
			return isValueEmpty || !value.equals(refValue);
		} else if(operator == lib.OPERATOR_LESS_THAN) {
			return !isValueEmpty && value.compareTo(refValue) < 0;
		} else if(operator == lib.OPERATOR_NOT_LESS_THAN) {
			return isValueEmpty || value.compareTo(refValue) >= 0;
		} else if(operator == lib.OPERATOR_GREATER_THAN) {
			return !isValueEmpty && value.compareTo(refValue) > 0;
		} else if(operator == lib.OPERATOR_NOT_GREATER_THAN) {
			return isValueEmpty || value.compareTo(refValue) <= 0;
		} else {
			// Operators not offered by getFilterOperators match nothing.
			return false;
		}
	}

	@Override
	public int compareValues(T o1, T o2) {
		// The order is that of V's compareTo; rows without a value sort first.
		V v1 = getValue(o1);
		V v2 = getValue(o2);
		if (v1 == null || v2 == null)
			return (v1 == null ? 0 : 1) - (v2 == null ? 0 : 1);
		return v1.compareTo(v2);
	}

    /**
     * Parses and returns the numeric value represented by the specified string.
     * @param text A numeric string
     * @return Number
     */
	protected abstract V parseNumber(String text);

}
