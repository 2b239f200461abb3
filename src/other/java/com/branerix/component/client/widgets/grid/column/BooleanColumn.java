/*
 * Maps each row's Boolean value onto Checkbox widgets. Edit and display checkboxes show true as
 * SELECTED and false as UNSELECTED, and an edited checkbox is turned back into a boolean for the
 * abstract onValueChanged callback. Filtering offers three operators, of which
 * checked-or-unchecked counts as inactive. Each edit checkbox carries a shared attach handler that
 * records which checkboxes are currently attached.
 */
package com.branerix.component.client.widgets.grid.column;

import com.google.gwt.event.logical.shared.AttachEvent;
import com.branerix.component.client.widgets.Checkbox;
import com.branerix.component.client.widgets.Checkbox.State;
import com.branerix.component.client.widgets.grid.EditableValueColumn;
import com.branerix.component.client.widgets.grid.FilterOperator;
import com.branerix.component.client.widgets.grid.FilterOperatorLibrary;
import com.branerix.component.client.widgets.grid.IsFilterableColumn;
import com.branerix.component.client.widgets.grid.IsSortableColumn;

import java.util.HashSet;
import java.util.Set;

/**
 * A boolean column using a {@link Checkbox}.
 * 
 * @param <T>
 *            type of the underlying object.
 */
public abstract class BooleanColumn<T>
	extends
		EditableValueColumn<T, Boolean, Checkbox, Checkbox>
	implements
		IsFilterableColumn<T>,
		IsSortableColumn<T>
{
	/**
	 * Create a new boolean column.
	 */
	public BooleanColumn()
	{
	}

	@Override
	public final Checkbox createEditWidget()
	{
		Checkbox cb = new Checkbox();
		cb.addAttachHandler(m_attachHandler);
		// The column's read-only flag is read once, when the checkbox is built.
		cb.setReadOnly(isReadOnly());

		return cb;
	}

	@Override
	@SuppressWarnings("unused")
	public final void setEditValue(T object, Checkbox editWidget)
	{
		editWidget.setValue(getValue(object) ? State.SELECTED : State.UNSELECTED);
	}

	@Override
	public final Checkbox createDisplayWidget()
	{
		return null;
	}

	@Override
	@SuppressWarnings("unused")
	public final void setDisplayValue(T object, Checkbox displayWidget)
	{
		displayWidget.setValue(getValue(object) ? State.SELECTED : State.UNSELECTED);
	}

	@Override
	public final void onValueChanged(T object, Checkbox editWidget)
	{
		State value = editWidget.getValue();
		// Any state other than SELECTED is reported as false.
		onValueChanged(object, value == State.SELECTED);
	}

	/**
	 * Callback method invoked when the user changes the cell value.
	 * 
	 * This will be invoked when the cell updates the underlying object.
	 * 
	 * @param value
	 *            new value.
	 */
	protected abstract void onValueChanged(T object, boolean value);

	@Override
	public final Checkbox getFilterWidget()
	{
		return null;
	}

	@Override
	public FilterOperator[] getFilterOperators()
	{
		FilterOperatorLibrary lib = FilterOperatorLibrary.getInstance();
		// The first entry, checked-or-unchecked, is the only operator that isFilterActive treats
		// as no filter.
		return new FilterOperator[]{
				lib.OPERATOR_CHECKED_UNCHECKED,
				lib.OPERATOR_CHECKED,
				lib.OPERATOR_UNCHECKED};
	}

	@Override
	@SuppressWarnings("unused")
	public boolean isFilterActive(FilterOperator operator)
	{
		FilterOperatorLibrary lib = FilterOperatorLibrary.getInstance();
		return operator != lib.OPERATOR_CHECKED_UNCHECKED;
	}

	@Override
	public boolean matchesFilter(FilterOperator operator, T object)
	{
		FilterOperatorLibrary lib = FilterOperatorLibrary.getInstance();
		assert operator != lib.OPERATOR_CHECKED_UNCHECKED;

		// Any operator other than OPERATOR_CHECKED is treated as unchecked. For example,
		// OPERATOR_UNCHECKED on a row whose value is true gives false == true, so the row does not
		// match.
		boolean filterChecked = (operator == lib.OPERATOR_CHECKED);
		return filterChecked == getValue(object);
	}

	@Override
	public int compareValues(T o1, T o2)
	{
		// Boolean order puts false rows before true rows.
		return getValue(o1).compareTo(getValue(o2));
	}

	private final AttachEvent.Handler				m_attachHandler	= new AttachEvent.Handler()
																		{
																			@Override
																			public void onAttachOrDetach(AttachEvent event)
																			{
																				assert event.getSource() instanceof Checkbox;
																				Checkbox cb = (Checkbox)event.getSource();

																				// Attaching adds the checkbox to m_widgets and
																				// detaching removes it, so the set tracks the
																				// checkboxes that are attached right now. Since it
																				// is a set, a repeated attach adds no second entry.
																				if (event.isAttached())
																				{
																					m_widgets.add(cb);
																				}
																				else
																				{
																					m_widgets.remove(cb);
																				}
																			}
																		};

	/**
	 * The currently attached checkboxes.
	 */
	private final Set<Checkbox>	m_widgets		= new HashSet<>();
}
