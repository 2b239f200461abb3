package com.branerix.component.client.widgets.grid;

import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasBlurHandlers;
import com.google.gwt.event.dom.client.HasFocusHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasAlignment;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.widgets.HasId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A header definition for a DataGrid.
 */
public abstract class Column<T> implements HasAlignment {
	/**
	 * A single cell in a data view.
	 */
	public static abstract class DataCell<T> extends SimplePanel implements HasId, Focusable, HasFocusHandlers, HasBlurHandlers {
		private static final String STYLENAME = "DataCell";
		private final Column<T> m_column;
		private T m_data = null;
		private Widget m_widget = null;

		/**
		 * Create a new DataCell.
		 * 
		 * @param column
		 *            the column definition
		 */
		public DataCell(Column<T> column) {
			m_column = column;
			setStylePrimaryName(STYLENAME);
			// The cell copies the column's alignment only when it is created, so alignment changes
			// made to the column later do not reach cells that already exist.
			setHorizontalAlignment(column.getHorizontalAlignment());
			setVerticalAlignment(column.getVerticalAlignment());
		}

		@Override
		public void setId(String id) {
			getElement().setId(id);
		}

		@Override
		public String getId() {
			return getElement().getId();
		}

		@Override
		public void setWidget(Widget w) {
			// The unmodified widget is kept here so that getWidget returns what the caller passed
			// in. The panel itself holds the result of the modifier chain.
			m_widget = w;
			if (w != null) {
				// Modifiers run in list order, and each one receives the previous one's result. A
				// null widget skips the chain and empties the panel. Modifiers are read only at
				// this point, so changes to the chain affect only widgets set afterwards.
				for (ColumnModifier<T> modifier : m_column.m_modifiers) {
					w = modifier.modifyWidget(w, this);
				}
			}
			super.setWidget(w);
		}

		@Override
		public Widget getWidget() {
			return m_widget;
		}

		/**
		 * get Column that owns this cell.
		 * 
		 * @return the parent column
		 */
		public Column<T> getColumn() {
			return m_column;
		}

		/**
		 * Set the horizontal alignment of the widget.
		 * 
		 * @param alignment
		 *            the alignment
		 */
		public void setHorizontalAlignment(HorizontalAlignmentConstant alignment) {
			getElement().getStyle().setProperty("textAlign", alignment.getTextAlignString());
		}

		/**
		 * Set the vertical alignment of the widget.
		 * 
		 * @param alignment
		 *            the alignment
		 */
		public void setVerticalAlignment(VerticalAlignmentConstant alignment) {
			getElement().getStyle().setProperty("verticalAlign", alignment.getVerticalAlignString());
		}

		/**
		 * Refresh the current cell.
		 * 
		 * @param data
		 *            the data displayed in the row
		 */
		public void refresh(T data) {
			m_data = data;
			// Null row data clears the cell. Non-null data is only stored here, and subclasses
			// create or update the widget.
			if (m_data == null)
				setWidget(null);
		}

		/**
		 * Get Data the cell is displaying.
		 * 
		 * @return data
		 */
		public T getData() {
			return m_data;
		}

		/**
		 * Column headers and rows are not focusable.
		 * 
		 * @see Focusable#getTabIndex()
		 */
		@Override
		public int getTabIndex() {
			return 0;
		}

		/**
		 * Column headers and rows are not focusable.
		 * 
		 * @see Focusable#setAccessKey(char)
		 */
		@Override
		public void setAccessKey(char key) {
			// Column headers and rows are not focusable.
		}

		/**
		 * Column headers and rows are not focusable.
		 * 
		 * @see Focusable#setTabIndex(int)
		 */
		@Override
		public void setTabIndex(int index) {
			// Column headers and rows are not focusable.
		}

		@Override
		public HandlerRegistration addBlurHandler(BlurHandler handler) {
			return addDomHandler(handler, BlurEvent.getType());
		}

		@Override
		public HandlerRegistration addFocusHandler(FocusHandler handler) {
			return addDomHandler(handler, FocusEvent.getType());
		}
	}

	/**
	 * The list order is the order in which modifiers wrap each cell widget. For example, with
	 * modifiers A then B, the panel shows B(A(w)).
	 */
	private final List<ColumnModifier<T>> m_modifiers = new ArrayList<ColumnModifier<T>>();

	/**
	 * DataCell reads these alignments in its constructor, so set them before any cells are
	 * created.
	 */
	private HorizontalAlignmentConstant m_horzAlignment = HasHorizontalAlignment.ALIGN_LOCALE_START;

	private VerticalAlignmentConstant m_vertAlignment = HasVerticalAlignment.ALIGN_MIDDLE;

	private String m_name = null;

	private String m_displayName = null;

	/**
	 * Adds a column modifier to this column.
	 * 
	 * @param modifier
	 *            the modifier to add
	 */
	public void addModifier(ColumnModifier<T> modifier) {
		m_modifiers.add(modifier);
	}

	/**
	 * Inserts a column modifier at the specified index.
	 * 
	 * @param index
	 *            the index of the modifier
	 * @param modifier
	 *            the modifier to add
	 */
	public void insertModifier(int index, ColumnModifier<T> modifier) {
		// The index must lie between 0 and the current modifier count; otherwise ArrayList throws
		// IndexOutOfBoundsException.
		m_modifiers.add(index, modifier);
	}

	/**
	 * Removes a column modifier from this column's chain.
	 * 
	 * @param modifier
	 *            the modifier to remove
	 */
	public void removeModifier(ColumnModifier<T> modifier) {
		// This removes the first equal modifier and does nothing if the modifier is absent.
		m_modifiers.remove(modifier);
	}

	/**
	 * Create a data cell to display cell data.
	 * 
	 * @param row
	 *            the zero based row index
	 * @return a new data cell for the column
	 */
	public abstract DataCell<T> createDataCell(int row);

	/**
	 * Create a footer widget.
	 * 
	 * @param data
	 *            the data in the column
	 * @return the widget
	 */
	public abstract Widget createFooterWidget(Collection<T> data);

	/**
	 * Get the horizontal alignment.
	 * 
	 * @return the alignment
	 */
	public HorizontalAlignmentConstant getHorizontalAlignment() {
		return m_horzAlignment;
	}

	/**
	 * Set the horizontal alignment for the column.
	 * 
	 * @param align
	 *            the horizontal alignment
	 */
	@Override
	public void setHorizontalAlignment(HorizontalAlignmentConstant align) {
		m_horzAlignment = align;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public VerticalAlignmentConstant getVerticalAlignment() {
		return m_vertAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setVerticalAlignment(VerticalAlignmentConstant align) {
		m_vertAlignment = align;
	}

	/**
	 * Get name of column.
	 * 
	 * @return name of the column
	 */
	public final String getName() {
		return m_name;
	}

	/**
	 * Set name of column.
	 * 
	 * @param name
	 *            name of the column
	 */
	public void setName(String name) {
		m_name = name;
	}

	/**
	 * Get the name shown for the column, in its header and in the column personalization popup.
	 * 
	 * @return the display name, or <code>null</code> to show the name
	 */
	public String getDisplayName() {
		return m_displayName;
	}

	/**
	 * Set the name shown for the column.
	 * 
	 * @param displayName
	 *            the display name
	 */
	public void setDisplayName(String displayName) {
		m_displayName = displayName;
	}

	/**
	 * Get the horizontal alignment of the column header, the same as that of the column's cells.
	 * 
	 * @return the alignment
	 */
	public HorizontalAlignmentConstant getHeaderHorizontalAlignment() {
		return m_horzAlignment;
	}
}
