package com.branerix.component.client.widgets.grid.column;

import com.branerix.component.client.widgets.TextInputField;
import com.branerix.component.client.widgets.TextOutputField;
import com.branerix.component.client.widgets.grid.EditableValueColumn;
import com.branerix.component.client.widgets.grid.FilterOperator;
import com.branerix.component.client.widgets.grid.FilterOperatorLibrary;
import com.branerix.component.client.widgets.grid.IsFilterableColumn;
import com.branerix.component.client.widgets.grid.IsSortableColumn;

/**
 * Edit & display columns that represent a string value.
 * @param <T> Data object represented by each row
 */
public abstract class TextColumn<T> extends EditableValueColumn<T, String, TextOutputField, TextInputField> implements IsFilterableColumn<T>, IsSortableColumn<T> {

	/**
	 * One filter field per column, read again on every filter check.
	 */
	private final TextInputField m_filterWidget = new TextInputField();

	/**
	 * <p>Creates a new instance of {@link TextInputField}.
	 */
	@Override
	public TextInputField createEditWidget() {
		TextInputField field = new TextInputField();
		field.setWidth("100%");
		return field;
	}

	/**
	 * <p>Creates a new instance of {@link TextOutputField}.</p>
	 */
	@Override
	public TextOutputField createDisplayWidget() {
		TextOutputField field = new TextOutputField();
		field.setWidth("100%");
		return field;
	}

	/**
	 * <p>This method is called whenever the text of the underlying {@link TextInputField} changes.</p>
	 */
	@Override
	public final void onValueChanged(T object, TextInputField editWidget) {
		// The field's text is passed on unchanged, including an empty string.
		onValueChanged(object, editWidget.getValue());
	}

	/**
     * <p>This method is called when the cell's value has been changed.</p>
     * @param object
     * @param value New value
     */
	protected abstract void onValueChanged(T object, String value);

	/**
     * Returns the filter widget for this column.
     * <p>The widget is null if filtering is not available for this column:<code>ListGridFilterComponent</code> will hide the filtering elements for columns with values of type <code>null</code>.
     * @return Filter Widget (or <code>null</code>)
     */
	@Override
	public TextInputField getFilterWidget() {
		return m_filterWidget;
	}

	/**
	 * <p>This method returns a list of {@link FilterOperator}s that are applicable for this text-column.</p>
	 */
	@Override
	public FilterOperator[] getFilterOperators() {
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
			lib.OPERATOR_NOT_EQUALS
		};
	}

	@Override
	public boolean isFilterActive(FilterOperator operator) {
		String refValue = m_filterWidget.getValue();
		// Null and "" both count as no reference. Whitespace is not trimmed, so " " is a valid
		// reference.
		boolean isRefValueEmpty = refValue == null || refValue.isEmpty();
		// Operators that take no value are always active. The others need non-empty text, which
		// matchesFilter asserts.
		return !operator.hasValue() || !isRefValueEmpty;
	}

	@Override
	public boolean matchesFilter(FilterOperator operator, T object) {
		String refValue = m_filterWidget.getValue();
		boolean isRefValueEmpty = refValue == null || refValue.isEmpty();
		assert !operator.hasValue() || !isRefValueEmpty;

		String value = object != null ? getValue(object) : null;
		// An empty string in the row is treated exactly like null.
		boolean isValueEmpty = value == null || value.isEmpty();

		FilterOperatorLibrary lib = FilterOperatorLibrary.getInstance();
		// Positive operators never match an empty value, and their negations always do: an empty
		// cell fails CONTAINS "a" but passes NOT_CONTAINS "a". All tests are case-sensitive, and
		// the ordering operators use String.compareTo, so "Zeta" is less than "apple".
		if(operator == lib.OPERATOR_EMPTY)
			return isValueEmpty;
		else if(operator == lib.OPERATOR_NOT_EMPTY)
			return !isValueEmpty;
		else if(operator == lib.OPERATOR_EQUALS)
			return !isValueEmpty && value.equals(refValue);
		else if(operator == lib.OPERATOR_NOT_EQUALS)
			return isValueEmpty || !value.equals(refValue);
		else if(operator == lib.OPERATOR_STARTS_WITH)
			return !isValueEmpty && value.startsWith(refValue);
		else if(operator == lib.OPERATOR_NOT_STARTS_WITH)
			return isValueEmpty || !value.startsWith(refValue);
		else if(operator == lib.OPERATOR_ENDS_WITH)
			return !isValueEmpty && value.endsWith(refValue);
		else if(operator == lib.OPERATOR_NOT_ENDS_WITH)
			return isValueEmpty || !value.endsWith(refValue);
		else if(operator == lib.OPERATOR_CONTAINS)
			return !isValueEmpty && value.contains(refValue);
		else if(operator == lib.OPERATOR_NOT_CONTAINS)
			return isValueEmpty || !value.contains(refValue);
		else if(operator == lib.OPERATOR_LESS_THAN)
			return !isValueEmpty && value.compareTo(refValue) < 0;
		else if(operator == lib.OPERATOR_NOT_LESS_THAN)
			return isValueEmpty || value.compareTo(refValue) >= 0;
		else if(operator == lib.OPERATOR_GREATER_THAN)
			return !isValueEmpty && value.compareTo(refValue) > 0;
		else if(operator == lib.OPERATOR_NOT_GREATER_THAN)
			return isValueEmpty || value.compareTo(refValue) <= 0;
		else
			return false;
	}

	@Override
	public int compareValues(T o1, T o2) {
		// This uses case-sensitive String.compareTo ordering; rows without a value sort first.
		String v1 = getValue(o1);
		String v2 = getValue(o2);
		if (v1 == null || v2 == null)
			return (v1 == null ? 0 : 1) - (v2 == null ? 0 : 1);
		return v1.compareTo(v2);
	}

	/**
	 * <p><code>TextColumn</code> implements {@link EditableValueColumn#setEditValue(Object, Widget)} by reading the value of a data object and setting it as text property to the widget.</p>
	 */
	@Override
	public final void setEditValue(T value, TextInputField editWidget) {
		// The raw string is shown without any formatting.
		editWidget.setText(getValue(value));
	}

	/**
     * <p><code>TextColumn</code> implements {@link EditableValueColumn#setDisplayValue(Object, Widget)} by reading the value of a data object and setting it as text property to the widget.</p>
	 */
	@Override
	public final void setDisplayValue(T value, TextOutputField displayWidget) {
		displayWidget.setText(getValue(value));
	}

}
