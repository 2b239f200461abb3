/*
 * Builds a footer strip with one column that holds a grid-specific widget, a filter widget and,
 * optionally, a scroll widget. Setting a scroll widget wraps it in an absolutely positioned 18px
 * panel placed in cell (0,0). While that panel exists, setRowCount keeps at least one row and
 * setAlwaysShowScrollBars hides the native horizontal scrollbar. Removing the widget takes the
 * panel out again and restores auto or scrolling overflow. Column-width and row-height checks are
 * switched off, and resizes are passed on to the scroll widget when it can take them.
 */
package com.branerix.component.client.widgets.grid.renderer;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.widgets.grid.GridMenuButton;

/**
 * Implementation of the GridTable specifically for the footer table.
 * <p>
 * This table must not be scrollable vertically and its row height must be fixed.
 * </p>
 */
@SuppressWarnings("deprecation")
class VerticalFooterTable extends VerticalGridTable
{
    /**
     * The widget last passed to setScrollWidget; null when none is shown.
     */
    private Widget m_scrollWidget = null;
    /**
     * Absolutely positioned wrapper for m_scrollWidget, set while a scroll widget is shown and
     * null otherwise; setAlwaysShowScrollBars and setRowCount test it to pick their behaviour.
     */
    private SimplePanel m_scrollWidgetContainer = null;
    
    public VerticalFooterTable()
    {
        super(new VerticalGridFlexTable());

        addStyleName("FooterTable");
        // Creates the single column whose header and filter slots at index 0 carry the widgets
        // passed to the two setters below.
        insertColumn(0, null, -1, false, false);
    }
    
    public void setGridSpecificWidget(Widget widget) {
        setHeaderWidget(0, widget);
    }
    
    public void setFilterSpecificWidget(Widget widget) {
        setFilterWidget(0, widget);
    }
    
    /**
     * Opens the filter menu by simulating a click, but only when the filter slot holds a
     * GridMenuButton; any other widget, or none, is ignored.
     */
    public void openFilterMenu() {
        Widget widget = getFilterWidget(0);
        if (widget != null && widget instanceof GridMenuButton) {
            GridMenuButton filterButton = (GridMenuButton) widget;
            filterButton.onClick();
        }
    }
    
    @Override
    public void setAlwaysShowScrollBars(boolean alwaysShow)
    {
        // Vertical overflow is always hidden. While the scroll widget container exists, horizontal
        // overflow is hidden too, because the container occupies the bottom strip; otherwise
        // alwaysShow chooses between a permanent and an automatic scrollbar.
        Style style = getScrollableElement().getStyle();
        style.setOverflowY(Style.Overflow.HIDDEN);
        if (m_scrollWidgetContainer != null) {
            style.setOverflowX(Style.Overflow.HIDDEN);
        } else {
            if (alwaysShow) {
                style.setOverflowX(Style.Overflow.SCROLL);
            } else {
                style.setOverflowX(Style.Overflow.AUTO);
            }
        }
    }
    
    @Override
    public int getDesiredRowHeight(int row) {
        return 0; // this avoids flex-heights while adding rows
    }
    
    public int getMinimalHeight()
    {
        // Matches the 18px height given to the scroll widget container in
        // createScrollWidgetContainer.
        return 18;
    }
    
    @SuppressWarnings("deprecation")
    public void setScrollWidget(Widget widget) {
        // Passing the current widget again does nothing. A new non-null widget replaces the
        // content of an existing container, or creates the container when there is none; null
        // removes it. m_scrollWidget is updated last because destroyScrollWidgetContainer still
        // needs the old widget.
        if (m_scrollWidget != widget) {
            if (widget != null) {
                if (m_scrollWidgetContainer != null) {
                    m_scrollWidgetContainer.setWidget(widget);
                }
                createScrollWidgetContainer(widget);
            }
            else {
                destroyScrollWidgetContainer();
            }
            m_scrollWidget = widget;
        }
    }
    
    public Widget getScrollWidget() {
        return m_scrollWidget;
    }
    
    @Override
    protected void checkColumnWidth() {
        // no column width check is needed in the footer table
    }
    
    @Override
    protected void checkRowHeight() {
        //the row height is fixed in the footer table so the checkRow call in the parent class would not be needed
    }
    
    @Override
    public void setRowCount(int rows) {
        // Without this floor, shrinking the footer to zero rows would drop the row that holds the
        // container in cell (0,0).
        if (m_scrollWidgetContainer != null) {
            // The footer row must always exist to hold the scrollcontainer!
            rows = Math.max(1, rows);
        }
        
        super.setRowCount(rows);
    }
    
    @SuppressWarnings("deprecation")
    private void createScrollWidgetContainer(Widget widget) {
        if (m_scrollWidgetContainer == null) {
            m_scrollWidgetContainer = new SimplePanel(widget);
            
            Style style = m_scrollWidgetContainer.getElement().getStyle();
            style.setPosition(Style.Position.ABSOLUTE);
            style.setBottom(0.0, Style.Unit.PX);
            style.setHeight(18.0, Style.Unit.PX);
            style.setLeft(0.0, Style.Unit.PX);
            style.setRight(0.0, Style.Unit.PX);
            style.setZIndex(1);
            
            // The container field is assigned before this call, so the overridden setRowCount
            // keeps at least one row and cell (0,0) exists before the container is put there.
            setRowCount(getRowCount());
            setDataWidget(0, 0, m_scrollWidgetContainer);
            // Re-evaluates overflow now that the container exists, which hides the native
            // horizontal scrollbar.
            setAlwaysShowScrollBars(false);
        }
    }
    
    @SuppressWarnings("deprecation")
    private void destroyScrollWidgetContainer() {
        if (m_scrollWidgetContainer != null) {
            // Detaches the container from cell (0,0), then the old widget from the container; this
            // relies on setScrollWidget not having cleared m_scrollWidget yet.
            setDataWidget(0, 0, null);
            m_scrollWidgetContainer.remove(m_scrollWidget);
            m_scrollWidgetContainer = null;
            setAlwaysShowScrollBars(false);
        }
    }
    
    @Override
    public void onResize()
    {
        super.onResize();
        // Only a widget implementing RequiresResize is notified; null fails the instanceof test
        // and is skipped.
        if (m_scrollWidget instanceof RequiresResize) {
            ((RequiresResize)m_scrollWidget).onResize();
        }
    }
}
