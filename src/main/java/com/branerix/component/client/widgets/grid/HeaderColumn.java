package com.branerix.component.client.widgets.grid;

import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Widget;

/**
 * A class which contains information for an individual header column in a
 * data grid.
 */
public abstract class HeaderColumn<T> implements HasVerticalAlignment {

	/**
	 * Cells are vertically centred unless a different alignment is set.
	 */
	private VerticalAlignmentConstant m_vertAlignment = ALIGN_MIDDLE;
	/**
	 * Null until setDebugName is called; used to build id attributes.
	 */
	private String m_debugName;

	/**
	 * Method that returns a new widget for a header.
	 * 
	 * @return the header widget
	 */
	public abstract Widget createWidget();

	/**
	 * Method that returns the header widget.
	 * 
	 * @return the header widget
	 */
	public abstract Widget getHeaderWidget();

	/**
	 * Method that dictates that configuration of a widget when a value must be
	 * provided the header.
	 * 
	 * @param data
	 *            the dataset of the grid
	 * @param widget
	 *            the header column to configure
	 */
	public abstract void setValue(T data, Widget widget);

	/**
	 * @return the shortcut key array
	 */
	public abstract String[] getShortcuts();

	/**
	 * Returns the tooltip for the column. By default this returns null and
	 * must be overridden and set to any non-null string to display a tooltip.
	 * The UI tooltip relates to the column - not the data on the row.
	 * 
	 * @param data
	 *            the data set
	 * @return the tooltip string
	 */
	public String getTooltip(T data) {
		// Returning null means no tooltip. The argument is the whole data set, not one row.
		return null;
	}

	/**
	 * Handle a shortcut if it is mapped to this column.
	 * 
	 * @param shortcut
	 *            the shortcut string
	 * @param widget
	 *            the header widget
	 * @return true if key handled - false other wise
	 */
	public abstract boolean onShortcut(String shortcut, Widget widget);

	/**
	 * @return the simple name of the column
	 */
	public final String getDebugName() {
		return m_debugName;
	}

	/**
	 * Set the simple name of the column used to create an id attribute.
	 * 
	 * @param name
	 *            the simple name
	 */
	public void setDebugName(String name) {
		m_debugName = name;
	}

	/**
	 * @return the vertical alignment
	 */
	@Override
	public VerticalAlignmentConstant getVerticalAlignment() {
		return m_vertAlignment;
	}

	/**
	 * Set the cell contents vertical alignment.
	 * 
	 * @param align
	 *            vertical alignment constant
	 */
	@Override
	public void setVerticalAlignment(VerticalAlignmentConstant align) {
		// Only stores the value; no widget is updated here.
		m_vertAlignment = align;
	}
}
