package com.branerix.component.client.widgets.grid;

import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.widgets.HasId;

import java.util.Collection;

/**
 * A simple class that wraps a widget for each footer cell. The footer widget
 * is created by the owning column.
 */
class FooterCell<T> extends SimplePanel implements HasId {

	private static final String STYLENAME = "FooterCell";

	private final Column<T> m_column;
	private Widget m_footerWidget = null;

	/**
	 * Construct a footer cell.
	 * 
	 * @param column
	 *            the owning column
	 */
	public FooterCell(Column<T> column) {
		m_column = column;

		setStylePrimaryName(STYLENAME);
		// Alignment is copied from the column here; call reset again after the column's alignment
		// changes.
		reset();
	}

	/**
	 * Reset the cell.
	 */
	public void reset() {
		setHorizontalAlignment(m_column.getHorizontalAlignment());
		setVerticalAlignment(m_column.getVerticalAlignment());
	}

	@Override
	public void setId(String id) {
		getElement().setId(id);
	}

	@Override
	public String getId() {
		return getElement().getId();
	}

	public void setHorizontalAlignment(HasHorizontalAlignment.HorizontalAlignmentConstant align) {
		// Written as an inline style, so it takes precedence over stylesheet rules.
		getElement().getStyle().setProperty("textAlign",
				align.getTextAlignString());
	}

	public void setVerticalAlignment(HasVerticalAlignment.VerticalAlignmentConstant align) {
		getElement().getStyle().setProperty("verticalAlign",
				align.getVerticalAlignString());
	}

	/**
	 * Refresh the footer.
	 * 
	 * @param data
	 *            the data to the footer properties
	 */
	public void refresh(Collection<T> data) {
		// The column builds a new widget on every refresh, which replaces the previous one.
		m_footerWidget = m_column.createFooterWidget(data);
		setWidget(m_footerWidget);
	}
}
