/*
 * Builds an SVG group with one entry, a series pip and its name, for each chart series, and lays
 * the entries out within a maximum width and height. refresh rebuilds the entries from the chart
 * data and then runs updateLayout, which measures them with getBBox and does nothing until
 * setAttached(true) has been called. Entries flow in a single row or column when they fit.
 * Otherwise they wrap into a grid, or, when the pager is on, are split into pages by
 * getPageMapping, and the Pager's buttons change the page and call refresh again.
 */
package com.branerix.component.client.widgets.chart;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.branerix.component.client.utils.SVGUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.vectomatic.dom.svg.OMSVGGElement;
import org.vectomatic.dom.svg.OMSVGPathElement;
import org.vectomatic.dom.svg.OMSVGRect;
import org.vectomatic.dom.svg.OMSVGSVGElement;
import org.vectomatic.dom.svg.OMSVGTextElement;

/**
 * Chart legend listing the series of a chart.
 */
class Legend extends OMSVGGElement {
    
    private static final String STYLENAME = "Legend";
    
    /** Line height factor applied to entry heights. */
    private static final double LINE_HEIGHT = 1.1;
    
    /**
     * Horizontal gap added after each entry in a row and to each column width.
     */
    private static final int COLUMN_PADDING = 10;
    
    /**
     * Direction in which the legend entries are laid out.
     */
    public static enum LayoutDirection {

        HORIZONTAL, 
        
        VERTICAL;
    }
    
    /**
     * A single legend entry: the series pip and its name.
     */
    private final class Entry extends OMSVGSVGElement {
        
        /**
         * Null when the chart supplies no legend element for the series; the entry then shows only
         * the text.
         */
        private final OMSVGSVGElement m_pip;
        
        private final OMSVGTextElement m_text;
        
        public Entry(Series<?, ?> series) {
            m_pip = m_chart.getLegendElement(series);
            if (m_pip != null) {
                // The pip is sized in em so it scales with the font; the text starts at 1.8em,
                // just right of the 1.65em-wide pip.
                m_pip.setAttribute("y", "0.2em");
                m_pip.setAttribute("width", "1.65em");
                m_pip.setAttribute("height", "0.8em");
                appendChild(m_pip);
            }
            m_text = new OMSVGTextElement();
            m_text.setAttribute("x", "1.8em");
            m_text.setAttribute("y", "1em");
            SVGUtils.setElementText(m_text, series.getName());
            appendChild(m_text);
        }        
    }

    /**
     * Page navigation shown when the entries do not fit.
     */
    private class Pager extends OMSVGSVGElement {
                
        private final OMSVGPathElement m_prevButton = new OMSVGPathElement();
        
        private final OMSVGPathElement m_nextButton = new OMSVGPathElement();

        private final OMSVGTextElement m_indexDisplay = new OMSVGTextElement();
        
        /** Current page, starting at 1. */
        private int m_page = 1;
        
        /**
         * Total page count, taken from the size of the page mapping; m_page is kept within
         * 1..m_pages.
         */
        private int m_pages = 1;
        
        public Pager() {
            // The index text starts at x 7, just right of the previous arrow, which spans 0..6.
            m_indexDisplay.setAttribute("x", "7");
            m_indexDisplay.setAttribute("y", "9");
            appendChild(m_indexDisplay);
            
            m_prevButton.setAttribute("d", "M 6 0 L 6 8 L 0 4 L 6 0");
            // This next-arrow path is replaced by updateDisplay, which moves the arrow behind the
            // index text.
            m_nextButton.setAttribute("d", "M 26 0 L 26 8 L 32 4 L 26 0");

            appendChild(m_prevButton);
            appendChild(m_nextButton);

            updateDisplay();

            m_prevButton.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent a_event) {
                    // Clamped so that clicks on the first page stay at 1; refresh then rebuilds
                    // the entries and shows the selected page.
                    m_page = Math.max(m_page - 1, 1);
                    updateDisplay();
                    Legend.this.refresh();
                }
            });
            m_nextButton.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent a_event) {
                    // Clamped to the last page; refresh then shows that page's entries.
                    m_page = Math.min(m_page + 1, m_pages);
                    updateDisplay();
                    Legend.this.refresh();
                }
            });
        }

        private void updateDisplay() {
            // Both classes are reset first, so that a disabled class from an earlier page does not
            // linger.
            m_nextButton.setClassNameBaseVal("PagerButtonNext");
            m_prevButton.setClassNameBaseVal("PagerButtonPrev");
            if (m_page == 1) {
                m_prevButton.setClassNameBaseVal("PagerButtonPrevDisabled");
            } else if (m_page == m_pages) {
                m_nextButton.setClassNameBaseVal("PagerButtonNextDisabled");
            }
            SVGUtils.setElementText(m_indexDisplay, m_page + "/" + m_pages);
            // The next arrow goes 2 units right of the index text; it is measured only once
            // attached and falls back to 0 if measurement throws.
            int x = 0;
            if (m_attached) {
                try {
                    x = (int) m_indexDisplay.getBBox().getMaxX() + 2;

                } catch (Exception e) {
                    // keep the default position
                }
            }
            // A right-pointing triangle from (x,0) down to (x,8) with its tip at (x+6,4).
            m_nextButton.setAttribute("d", "M " + (x) + " 0 L " + (x) + " 8 L " + (x + 6) + " 4 L " + (x) + " 0");
        }

        private void setTotalPages(int a_pages) {
            m_pages = a_pages;
            // The current page is pulled back when the page count shrinks, for example from 3/3 to
            // 2/2.
            if (m_page > m_pages) {
                m_page = m_pages;
            }
            
            updateDisplay();
        }
    }
    
    private final Chart<?> m_chart;
    
    /**
     * Starts as null; updateLayout only tests for VERTICAL, so null lays out like HORIZONTAL.
     */
    private LayoutDirection m_direction;
    
    /**
     * Layout and pager measurement happen only while this is true.
     */
    private boolean m_attached;

    /**
     * Stays 0 until setMaximumSize is called.
     */
    private int m_maxWidth;
    
    private int m_maxHeight;
    
    /**
     * Entries in chart data order, rebuilt on every refresh.
     */
    final List<Entry> m_entries = new ArrayList<>();
    
    private Pager m_pager = new Pager();
    
    private boolean m_showPager = false;
    
    public Legend(Chart<?> chart) {
        m_chart = chart;
        
        setClassNameBaseVal(STYLENAME);
        // Builds the entries now; the positions follow only after attachment and a later refresh.
        refresh();
    }
    
    public void setAttached(boolean attached) {
        // Only records the flag; the layout runs at the next refresh or at a setter call that
        // changes a value.
        m_attached = attached;
    }

    public void setLayoutDirection(LayoutDirection direction) {
        if (m_direction != direction) {
            m_direction = direction;
            refresh();
        }
    }

    public void setMaximumSize(int width, int height) {
        if (m_maxWidth != width || m_maxHeight != height) {
            m_maxWidth = width;
            m_maxHeight = height;
            refresh();
        }
    }

    /**
     * Rebuilds the entries from the chart data and lays them out.
     */
    public void refresh() {

        // Removing every child also takes the pager out.
        while (hasChildNodes()) {
            removeChild(getFirstChild());
        }
        m_entries.clear();
        
        for (Series<?, ?> series : m_chart.getData()) {
            Entry entry = new Entry(series);
            m_entries.add(entry);
            appendChild(entry);
        }
        
        updateLayout();
    }
    
    private void updateLayout() {
        if (!m_attached) {
            return;
        }
        if (m_entries.isEmpty()) {
            return;
        }
        if (m_pager.getNode().getParentNode() != null) {
            removeChild(m_pager);
        }
        int maxEntryWidth = 0;
        int maxEntryHeight = 0;
        int totalEntryWidth = 0;
        int totalEntryHeight = 0;
        for (int i = 0; i < m_entries.size(); i++) {
            
            // Determine size
            OMSVGRect bounds = m_entries.get(i).getBBox();
            // Sizes are rounded up, and heights are scaled by LINE_HEIGHT; a 80 by 14.2 box gives
            // width 80 and height ceil(15.62) = 16.
            int entryWidth = (int) Math.ceil(bounds.getWidth());
            int entryHeight = (int) Math.ceil(bounds.getHeight() * LINE_HEIGHT);
            maxEntryWidth = Math.max(maxEntryWidth, entryWidth);
            maxEntryHeight = Math.max(maxEntryHeight, entryHeight);
            totalEntryWidth += entryWidth + COLUMN_PADDING;
            totalEntryHeight += entryHeight;
        }
        // The widest entry now includes padding, and columnWidth adds padding once more.
        maxEntryWidth += COLUMN_PADDING;

        // -1 means the entries are placed one after another in that direction
        int numRows = 1;
        int numCols = 1;

        if (m_direction == LayoutDirection.VERTICAL) {
            // Everything fits in the height, so the entries stack in one column.
            if (totalEntryHeight < m_maxHeight) {
                numRows = -1;
            } else {
                if (m_showPager) {
                    positionWithPager();
                    return;
                } else {
                    // Rows that fit the height decide the column count, then the rows are
                    // rebalanced; 5 entries with room for 4 rows give 2 columns of 3 rows rather
                    // than 4 plus 1.
                    int maxRows = Math.max(m_maxHeight / maxEntryHeight, 1);
                    numCols = (m_entries.size() + maxRows - 1) / maxRows;
                    numRows = (m_entries.size() + numCols - 1) / numCols;
                }
            }
        } else {
            if (totalEntryWidth < m_maxWidth) {
                numCols = -1;
            } else {
                if (m_showPager) { 
                    positionWithPager();
                    return;
                } else {
                    // Same rebalancing across the width, using the widest padded entry.
                    int maxCols = Math.max(m_maxWidth / maxEntryWidth, 1);
                    numRows = (m_entries.size() + maxCols - 1) / maxCols;
                    numCols = (m_entries.size() + numRows - 1) / numRows;
                }
            }
        }
        
        // Computed even for flow layouts, where the count is -1, but only the grid branch uses it.
        int columnWidth = Math.min(m_maxWidth / numCols, maxEntryWidth + COLUMN_PADDING);
        int floatPosition = 0;
        for (int i = 0; i < m_entries.size(); i++) {
            Entry entry = m_entries.get(i);
            int x = 0;
            int y = 0;
            // Resets the display, since paging may have hidden entries earlier.
            entry.getStyle().setDisplay(Style.Display.INLINE);
            
            if (numCols == -1) {
                x = floatPosition;
                // The flow advances by each entry's own width plus padding, unlike the uniform
                // columns of the grid.
                floatPosition += entry.getBBox().getWidth() + COLUMN_PADDING;
            } else if (numRows == -1) {
                y = floatPosition;
                floatPosition = (int) (floatPosition + entry.getBBox().getHeight() * LINE_HEIGHT);
            } else {
                // The grid fills column by column; with 3 rows, index 4 lands in column 1, row 1.
                x = (i / numRows) * columnWidth;
                
                y = (i % numRows) * maxEntryHeight;
            }
            
            entry.setAttribute("x", String.valueOf(x));
            entry.setAttribute("y", String.valueOf(y));
            
        }
            
    }
    
    /**
     * Shows only the entries of the current page and positions the pager.
     */
    private void positionWithPager() {        
        // The pager is re-added and shown here; it is hidden again below if there is only one
        // page.
        appendChild(m_pager);
        m_pager.getStyle().setVisibility(Style.Visibility.VISIBLE);
        Map<Integer, List<Entry>> pagemap = getPageMapping();
        m_pager.setTotalPages(pagemap.size());
        int x = 0;
        int y = 0;
        int position = 0;
        for (Map.Entry<Integer, List<Entry>> i : pagemap.entrySet()) {
            for (Entry e : i.getValue()) {
                e.getStyle().setDisplay(Style.Display.INLINE);
                // Page keys are zero-based while m_page starts at 1; entries on other pages are
                // hidden.
                if (i.getKey() != m_pager.m_page - 1) {
                    e.getStyle().setDisplay(Style.Display.NONE);
                } else {
                    if (m_direction == LayoutDirection.VERTICAL) {
                        y = position;
                        position = (int) (position + e.getBBox().getHeight() * LINE_HEIGHT);
                    } else {
                        x = position;
                        position += e.getBBox().getWidth() + COLUMN_PADDING;
                    }
                }
                e.setAttribute("x", String.valueOf(x));
                e.setAttribute("y", String.valueOf(y));
            }
        }

        // Horizontally the pager is placed at the right end, 3 units down; vertically it is placed
        // at the bottom.
        if (m_pager.m_pages > 1) {
            if (m_direction == LayoutDirection.HORIZONTAL) {
                m_pager.setAttribute("x", String.valueOf(m_maxWidth - m_pager.getBBox().getWidth()));
                m_pager.setAttribute("y", "3");
            } else {
                m_pager.setAttribute("x", "0");
                m_pager.setAttribute("y", String.valueOf(m_maxHeight - m_pager.getBBox().getHeight()));
            }
        } else {
            m_pager.getStyle().setVisibility(Style.Visibility.HIDDEN);
        }
    }

    /**
     * Splits the entries into pages that fit next to the pager.
     * 
     * @return	The entries of each page, keyed by zero-based page index.
     */
    public Map<Integer, List<Entry>> getPageMapping() {
        Map<Integer, List<Entry>> map = new HashMap<>();
        // The pager's size is taken off both dimensions, whatever the direction.
        int maxWidth = (int) (m_maxWidth - m_pager.getBBox().getWidth());
        int maxHeight = (int) (m_maxHeight - m_pager.getBBox().getHeight());
        int currentPage = 0;
        map.put(currentPage, new ArrayList<Entry>());
        int current = 0;
        for (int i = 0; i < m_entries.size(); i++) {
            if (m_direction == LayoutDirection.VERTICAL) {    
                // Greedy fill: extents add up until the limit is passed, and then a new page
                // starts with that entry; heights 16, 16, 16 against 40 put two entries on page 0
                // and the third on page 1.
                current = (int) (current + m_entries.get(i).getBBox().getHeight() * LINE_HEIGHT);
                if (current <= maxHeight) {
                    map.get(currentPage).add(m_entries.get(i));
                } else {
                    current = (int) (m_entries.get(i).getBBox().getHeight() * LINE_HEIGHT);
                    currentPage++;
                    map.put(currentPage, new ArrayList<Entry>());
                    map.get(currentPage).add(m_entries.get(i));
                }
            } else {
                // Horizontal extents include the padding, matching the spacing used in
                // positionWithPager.
                current = (int) (current + (m_entries.get(i).getBBox().getWidth() + COLUMN_PADDING));
                if (current <= maxWidth) {
                    map.get(currentPage).add(m_entries.get(i));
                } else {
                    current = (int) (m_entries.get(i).getBBox().getWidth() + COLUMN_PADDING);
                    currentPage++;
                    map.put(currentPage, new ArrayList<Entry>());
                    map.get(currentPage).add(m_entries.get(i));
                }
            }
        }
        return map;
    }
    
    public void setShowPager(boolean a_usePager) {
        // Refreshes even when the value is unchanged.
        m_showPager = a_usePager;
        refresh();
    }
    
    public boolean isShowPager() {
        return m_showPager;
    }
}
