package com.branerix.component.client.widgets.grid.column;

import com.branerix.component.client.utils.DateUtils;
import com.branerix.component.client.widgets.DateOutputField;
import com.branerix.component.client.widgets.TimeInputField;
import com.branerix.component.client.widgets.grid.EditableValueColumn;
import com.branerix.component.client.widgets.grid.FilterOperator;
import com.branerix.component.client.widgets.grid.FilterOperatorLibrary;
import com.branerix.component.client.widgets.grid.IsFilterableColumn;
import com.branerix.component.client.widgets.grid.IsSortableColumn;

import java.util.Date;

/**
 * Edit & display columns that represent a time value.
 * @param <T> Data object represented by each row
 */
public abstract class TimeColumn<T> extends EditableValueColumn<T, Date, DateOutputField, TimeInputField> implements IsFilterableColumn<T>, IsSortableColumn<T> {

	/**
	 * Besides filtering, this field holds the column's seconds and picker-granularity settings.
	 * Edit and display widgets copy them when they are created.
	 */
	private final TimeInputField m_filterWidget;

	public TimeColumn() {
		m_filterWidget = new TimeInputField();
	}

	/**
	 * This affects only edit widgets created afterwards; existing ones keep their setting.
	 */
	public void setGranularityOfPicker(int granularityOfPicker) {
		m_filterWidget.setGranularityOfPicker(granularityOfPicker);
	}

	public void setShowSeconds(boolean showSeconds) {
		// This applies to widgets created afterwards and also changes comparison precision: with
		// seconds hidden, filtering and sorting ignore them.
		m_filterWidget.setShowSeconds(showSeconds);
	}

	public int getGranularityOfPicker() {
		return m_filterWidget.getGranularityOfPicker();
	}

	public boolean getShowSeconds() {
		return m_filterWidget.getShowSeconds();
	}
	
	@Override
	public TimeInputField createEditWidget() {
		TimeInputField field = new TimeInputField(getShowSeconds(), getGranularityOfPicker());
		field.setWidth("100%");
		return field;
	}

	/**
	 * <p>Creates a new instance of {@link DateOutputField}.</p>
	 */
	@Override
	public DateOutputField createDisplayWidget() {
		DateOutputField field = new DateOutputField();
		field.setFormat(DateUtils.getTimeDisplayFormat(getShowSeconds()));
		field.setWidth("100%");
		return field;
	}

	/**
	 * <p>This method is called whenever the value of the underlying {@link TimeInputField} changes.</p>
	 */
	@Override
	public final void onValueChanged(T object, TimeInputField editWidget) {
		// The full absolute date is passed on; the date part is dropped only when comparing.
		Date date = editWidget.getAbsoluteDate();
		onValueChanged(object, date);
	}

	/**
	 * <p>This method is called when the cell's value has been changed.</p>
	 * @param object
	 * @param value New value
	 */
	protected abstract void onValueChanged(T object, Date value);

	/**
     * Returns the filter widget for this column.
     * <p>The widget is null if filtering is not available for this column:<code>ListGridFilterComponent</code> will hide the filtering elements for columns with values of type <code>null</code>.
	 * @return Filter Widget (or <code>null</code>)
	 */
	@Override
	public TimeInputField getFilterWidget() {
		return m_filterWidget;
	}

	/**
	 * <p>This method returns a list of {@link FilterOperator}s that are applicable for this time-column.</p>
	 */
	@Override
	public FilterOperator[] getFilterOperators() {
		FilterOperatorLibrary lib = FilterOperatorLibrary.getInstance();
		return new FilterOperator[] {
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
	public boolean isFilterActive(FilterOperator operator) {
		// Only null-ness matters here, so the unstripped date is enough.
		Date refValue = m_filterWidget.getAbsoluteDate();
		boolean isRefValueEmpty = refValue == null;
		return !operator.hasValue() || !isRefValueEmpty;
	}

	@Override
	public boolean matchesFilter(FilterOperator operator, T object) {
		// Both sides are reduced to the time of day, so 10:15 yesterday equals 10:15 today.
		Date refValue = getTimeOnly(m_filterWidget.getAbsoluteDate());
		boolean isRefValueEmpty = refValue == null;
		assert !operator.hasValue() || !isRefValueEmpty;

		Date value = object != null ? getTimeOnly(getValue(object)) : null;
		boolean isValueEmpty = value == null;

		FilterOperatorLibrary lib = FilterOperatorLibrary.getInstance();
		// Positive operators never match an empty value, and their negations always do.
		if(operator == lib.OPERATOR_EMPTY)
			return isValueEmpty;
		else if(operator == lib.OPERATOR_NOT_EMPTY)
			return !isValueEmpty;
		else if(operator == lib.OPERATOR_EQUALS)
			return !isValueEmpty && value.equals(refValue);
		else if(operator == lib.OPERATOR_NOT_EQUALS)
			return isValueEmpty || !value.equals(refValue);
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

	// Strips milliseconds and the date part (and seconds, if hidden) so that only the time of day is compared.
	private Date getTimeOnly(Date d) {
		if(d == null)
			return d;

		// Integer division drops milliseconds: 12345 ms becomes 12000 ms.
		Date r = new Date(d.getTime() / 1000 * 1000);
		// The day is set first, then the month, then the year, so no step meets a day the target
		// month lacks. Otherwise 29 February moved to 1900 (setYear counts from 1900) would roll
		// over to 1 March.
		r.setDate(1);
		r.setMonth(0);
		r.setYear(0);
		// When seconds are hidden they are zeroed, so 10:15:40 compares equal to 10:15:05.
		if(!getShowSeconds())
			r.setSeconds(0);
		
		return r;
	}

	@Override
	public int compareValues(T o1, T o2) {
		// Rows are compared by time of day only; rows without a value sort first.
		Date d1 = getTimeOnly(getValue(o1));
		Date d2 = getTimeOnly(getValue(o2));
		if (d1 == null || d2 == null)
			return (d1 == null ? 0 : 1) - (d2 == null ? 0 : 1);
		return d1.compareTo(d2);
	}

	/**
	 * <p><code>TimeColumn</code> implements {@link EditableValueColumn#setEditValue(Object, Widget)} by reading the value of a data object and setting it as date of the widget.</p>
	 */
	@Override
	public final void setEditValue(T value, TimeInputField editWidget) {
		Date date = getValue(value);
		editWidget.setAbsoluteDate(date);
	}

	/**
	 * <p><code>TimeColumn</code> implements {@link EditableValueColumn#setDisplayValue(Object, Widget)} by reading the value of a data object and setting it as date of the widget.</p>
	 */
	@Override
	public final void setDisplayValue(T value, DateOutputField displayWidget) {
		displayWidget.setAbsoluteDate(getValue(value));
	}

}
