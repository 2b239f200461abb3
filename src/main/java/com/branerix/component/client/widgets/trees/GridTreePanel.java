/*
 * Stacks a column header over a grid tree, each inside its own absolutely positioned scroll panel.
 * Horizontal scrolling of the tree is mirrored onto the header, whose own scrollbars are hidden.
 * Any header column resize copies every header width onto the tree's columns so the two stay
 * aligned.
 */
package com.branerix.component.client.widgets.trees;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ScrollEvent;
import com.google.gwt.event.dom.client.ScrollHandler;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.branerix.component.client.widgets.events.ColumnResizeEvent;
import com.branerix.component.client.widgets.gantt.ColumnHeader;

public class GridTreePanel extends FlowPanel {
	
	private ColumnHeader m_header = new ColumnHeader();
	private GridTree 	 m_tree = new GridTree(true);

	/**
	 * Constructor
	 */
	public GridTreePanel() {
		super();
		
		setStyleName("GridTreePanel");
		
		final ScrollPanel headerScroll = new ScrollPanel();
		headerScroll.getElement().getStyle().setPosition(Style.Position.ABSOLUTE);
		headerScroll.setStyleName("HeaderScroll");
		headerScroll.setWidget(m_header);
		headerScroll.getElement().getStyle().setOverflow(Style.Overflow.HIDDEN);/* disable scrollbars */
		add(headerScroll);
		
		final ScrollPanel treeScroll = new ScrollPanel(m_tree);
		treeScroll.getElement().getStyle().setPosition(Style.Position.ABSOLUTE);
		treeScroll.setStyleName("TreeScroll");
		add(treeScroll);
		
		treeScroll.addScrollHandler(new ScrollHandler() {
			/**
			 * {@inheritDoc}
			 * 
			 * @see com.google.gwt.event.dom.client.ScrollHandler#onScroll(com.google.gwt.event.dom.client.ScrollEvent)
			 */
			@Override
			public void onScroll(ScrollEvent event) {
				// Only the horizontal offset is copied; vertical scrolling moves the tree alone.
				final int scroll = treeScroll.getElement().getScrollLeft();
				headerScroll.getElement().setScrollLeft(scroll);
			}
		});
		
		m_header.addColumnResizeHandler(new ColumnResizeEvent.Handler() {
			@Override
			public void onColumnResize(ColumnResizeEvent event) {
				// Every column is resent, not only the one that was resized.
				for (int i = 0; i < m_header.getColumnCount(); ++i) {
					m_tree.setColumnSize(i, m_header.getColumnSize(i));
				}
			}
		});
		
		Roles.getPresentationRole().set(getElement());
		Roles.getPresentationRole().set(treeScroll.getElement());
		Roles.getPresentationRole().set(headerScroll.getElement());
		// The header is hidden from assistive technology, while the tree stays exposed.
		Roles.getPresentationRole().setAriaHiddenState(headerScroll.getElement(), true);
	}
	

	/**
	 * @return the tree
	 */
	public GridTree getTree() {
		return m_tree;
	}

	
	/**
	 * @return the header
	 */
	public ColumnHeader getHeader() {
		return m_header;
	}
	
	/**
	 * The length of widths decides how many tree columns are sized; labels and aligns go only to
	 * the header.
	 */
	public void setColumns(String[] labels, int[] widths, Style.TextAlign[] aligns) {
		for (int i = 0; i < widths.length; ++i) {
			m_tree.setColumnSize(i, widths[i]);
		}
		m_header.setColumns(labels, widths, aligns);
	}
}
