package com.branerix.component.client.widgets.grid;

import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.Widget;

public abstract class DisplayValueColumn<T, V, W extends Widget>
		extends com.branerix.component.client.widgets.grid.ValueColumn<T, V> {
	private final class ValueDataCell extends DataCell<T> {
		private W m_widget = null;

		public ValueDataCell(DisplayValueColumn<T, ?, ?> column) {
			super(column);
		}

		@Override
		public void refresh(T data) {
			super.refresh(data);
			if (data != null) {
				// The display widget is created once per cell, on the first non-null data, and
				// reused on later refreshes.
				if (m_widget == null) {
					m_widget = createDisplayWidget();
					setWidget(m_widget);
				}
				setDisplayValue(data, m_widget);
			}
		}

		@Override
		public void setFocus(boolean focused) {
			// getWidget returns the unmodified display widget, so focus goes to it rather than to
			// any modifier wrapper.
			if ((getWidget() instanceof Focusable)) {
				((Focusable) getWidget()).setFocus(focused);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DisplayValueColumn<T, V, W>.ValueDataCell createDataCell(int row) {
		return new ValueDataCell(this);
	}

	/**
	 * Set the cell contents.
	 * 
	 * @param object
	 *            the data for the row
	 * @param widget
	 *            the widget created with {@link #createDisplayWidget()}.
	 */
	public abstract void setDisplayValue(T object, W widget);

	/**
	 * Create the display widget.
	 * 
	 * @return the widget
	 */
	public abstract W createDisplayWidget();
}
