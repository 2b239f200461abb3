/*
 * Shows one colored swatch and description per schedule legend. When the legends are wider than
 * the widget, it splits them into pages that a back/next pager steps through. handleLegend does
 * the layout and runs at construction, on load, after each deferred resize, when the hidden set
 * changes and when the pager's page changes. It measures the item widths against the widget width.
 * It then either pages the items through getLegendMapping or simply hides the indices in
 * m_hiddenLegends.
 */
package com.branerix.component.client.widgets.gantt;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.SimplePanel;
import com.branerix.component.client.utils.Pattern;
import com.branerix.component.client.widgets.Label;
import com.branerix.component.shared.Schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Legend extends Composite implements RequiresResize {
	
	private static final String STYLENAME = "Legend";
	
	/**
	 * Builds a panel holding a swatch, styled with the pattern parsed from the legend color,
	 * followed by the legend's description.
	 */
	static class Item extends Composite {
		
		private static final String STYLENAME = "Item";
	
		public Item(Schedule.Legend legend) {
			
			FlowPanel panel = new FlowPanel();
			SimplePanel color = new SimplePanel();
			
			Label label = new Label(legend.getDescription());
			
			Pattern pattern = Pattern.parse(legend.getColor());
			Pattern.setPatternOnElement(pattern, color.getElement());
			
			panel.add(color);
			panel.add(label);
			initWidget(panel);
			setStylePrimaryName(STYLENAME);
		}
	}
	
	/**
	 * Tracks a 1-based current page and a page total. Back and next clicks clamp the page into
	 * 1..total, so clicking at either end changes nothing.
	 */
	private class Pager extends Composite {
		
		private  static final String STYLENAME = "Pager";
		private static final String STYLENAME_BACKBTN = "PagerBack";
		private static final String STYLENAME_NEXTBTN = "PagerNext";
		
		SimplePanel m_back = new SimplePanel();
		SimplePanel m_next = new SimplePanel();
		private Label m_label = new Label();
		
		private int m_currentPage = 1;
		private int m_totalPages = 1;
		
		public Pager() {

			FlowPanel panel = new FlowPanel();
			initWidget(panel);
			setStylePrimaryName(STYLENAME);
			
			m_back.setStylePrimaryName(STYLENAME_BACKBTN);
			m_back.addDomHandler(new ClickHandler() {
			
				@Override
				public void onClick(ClickEvent event) {
					setCurrentPage(Math.max(m_currentPage - 1, 1));
				}
			}, ClickEvent.getType());
			
			m_next.setStylePrimaryName(STYLENAME_NEXTBTN);
			m_next.addDomHandler(new ClickHandler() {
			
				@Override
				public void onClick(ClickEvent event) {
					setCurrentPage(Math.min(m_currentPage + 1, m_totalPages));
				}
			}, ClickEvent.getType());
			
			panel.add(m_back);
			panel.add(m_label);
			panel.add(m_next);
		}
		
		/**
		 * Only a real change redraws the pager and reruns the outer handleLegend, so a clamped
		 * click on the first or last page does no relayout.
		 */
		public void setCurrentPage(int current) {
			
			if (m_currentPage != current) {
				m_currentPage = current;
				updateDisplay();
				handleLegend();
			}
		}
		
		/**
		 * Only redraws the pager and never calls handleLegend, which matters because handleLegend
		 * itself calls this method.
		 */
		public void setTotalPages(int total) {
			if (m_totalPages != total) {
				m_totalPages = total;
				// keep the current page within the new page count
				if (m_currentPage > total) {
					m_currentPage = total;
				}
				updateDisplay();
			}
		}
		
		public int getCurrentPage() {
			return m_currentPage;
		}
		
		private void updateDisplay() {
			m_label.setText(m_currentPage + "/" + m_totalPages);
			// The Disabled style marks an end button; with a single page both buttons are
			// disabled.
			m_back.setStyleName("Disabled", m_currentPage == 1);
			m_next.setStyleName("Disabled", m_currentPage == m_totalPages);
		}
	}
	
	private final FlowPanel m_panel;
	/**
	 * Indices into m_items to keep hidden; null until setHiddenLegends is first called.
	 */
	private int[] m_hiddenLegends = null;
	private final Item[] m_items;
	private final Pager m_pager;
	
	public Legend(String id, Schedule.Legend[] legends) {
		
		SimplePanel panel = new SimplePanel();
		initWidget(panel);
		setStylePrimaryName(STYLENAME);
		
		m_panel = new FlowPanel();
		panel.add(m_panel);
		
		m_pager = new Pager();
		m_pager.setVisible(false);
		m_panel.add(m_pager);
		
		m_items = new Item[legends.length];
		for (int i = 0; i < legends.length; i++) {
			final Item item = new Item(legends[i]);
			// Inserting at index i places every item before the pager, which was added first and
			// so ends up last.
			m_panel.insert(item, i);
			m_items[i] = item; 
		}
		
		handleLegend();
	}
	
	/**
	 * A call with no arguments stores an empty array, which clears the hidden set just as null
	 * does.
	 */
	public void setHiddenLegends(int ... legends) {
		
		m_hiddenLegends = legends;
		handleLegend();
	}
	
	protected void handleLegend() {
		
		// Items are made visible first so that getOffsetWidth reports their real widths, since
		// hidden widgets measure zero.
		for (Item i : m_items) {
			i.setVisible(true);
		}
		
		int maxWidth = getOffsetWidth();
		int requiredWidth = calculateLegendsWidth();
		
		// maxWidth is zero while the widget is not laid out; paging is then skipped and only the
		// hidden set applies.
		if (maxWidth > 0 && requiredWidth > maxWidth) {
			
			m_pager.setVisible(true);
			
			Map<Integer, List<Integer>> items = getLegendMapping();
			m_pager.setTotalPages(items.size());
			
			// Pages are numbered consecutively from 1, and setTotalPages has just clamped the
			// current page, so this lookup finds a list.
			List<Integer> toShow = items.get(m_pager.getCurrentPage());
			
			for (int i = 0; i < m_items.length; i++) {
				// Hidden legends are never added to any page list, so they also stay hidden while
				// paging.
				m_items[i].setVisible(toShow.contains(i));
			}
		} else {
			
			m_pager.setVisible(false);
			
			if (m_hiddenLegends != null) {
				for (int i : m_hiddenLegends) {
					m_items[i].setVisible(false);
				}
			}	
		}
	}
	
	/**
	 * A null or empty hidden set means no index is hidden; otherwise the indices are scanned in
	 * order.
	 */
	private boolean isHiddenLegend(int index) {
		
		if (m_hiddenLegends == null || m_hiddenLegends.length == 0) {
			
			return false;
		}
		
		for (int i : m_hiddenLegends) {
			if (index == i) {
				return true;
			}
		}
		
		return false;
	}
	
	private int calculateLegendsWidth() {
		int width = 0;
		for (int i = 0; i < m_items.length; i++) {
			if (!isHiddenLegend(i)) {
				width += m_items[i].getOffsetWidth();
			}
		}
		return width;
	}
	
	/**
	 * Packs the non-hidden items into pages from 1 upward within the width left beside the pager.
	 * For example, with 260px free and items of 100, 100 and 100: page 1 is [0, 1] and page 2 is
	 * [2]. The comparison is strict, so an item that exactly fills the space starts a new page,
	 * unless the page is still empty.
	 */
	private Map<Integer, List<Integer>> getLegendMapping() {
		
		Map<Integer, List<Integer>> mapping = new HashMap<Integer, List<Integer>>();
		
		// The space left for items after reserving the pager's own width; the pager has just been
		// made visible, so its width is measured.
		int maxWidth = getOffsetWidth() - m_pager.getOffsetWidth();
		
		int page = 1;
		int width = 0;
		mapping.put(page, new ArrayList<Integer>());
		
		for (int i = 0; i < m_items.length; i++) {
			if (!isHiddenLegend(i)) {
				
				width += m_items[i].getOffsetWidth();
				if (width < maxWidth || mapping.get(page).isEmpty()) {
					mapping.get(page).add(i);
				} else {
					// The item that overflowed opens the new page, so the running width restarts
					// at that item's width alone.
					width = m_items[i].getOffsetWidth();
					page++;
					mapping.put(page, new ArrayList<Integer>());
					mapping.get(page).add(i);
				}
			}
		}
		
		return mapping;
	}

	@Override
	public void onLoad() {
		doResize();
	}
	
	private void doResize() {
		
		handleLegend();
	}
	
	@Override
	public void onResize() {
		// Deferred so that the resized layout is in place before handleLegend measures widths.
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
			
			@Override
			public void execute() {
				doResize();
			}
		});
	}
}
