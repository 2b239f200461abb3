package com.branerix.component.client.widgets.grid.renderer;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Widget;

/**
 * The table used to display the data columns (frozen or scrollable) in a vertical (transposed)
 * grid. Vertical counterpart of the {@link HorizontalDataTable}: the records run along the
 * horizontal axis, so this table scrolls horizontally and never vertically.
 */
final class VerticalDataTable extends VerticalGridTable
{
    public VerticalDataTable()
    {
        super(new VerticalGridFlexTable());
        addStyleName("DataTable");

        Style styleData = getScrollableElement().getStyle();
        // The bottom offset is cleared so the data section takes the height of its columns.
        styleData.clearBottom();
        // Horizontal scrolling is always shown and vertical never, which is why
        // setAlwaysShowScrollBars ignores its argument here.
        styleData.setOverflowY(Style.Overflow.HIDDEN);
        styleData.setOverflowX(Style.Overflow.SCROLL);
    }

    @Override
    public void setAlwaysShowScrollBars(boolean alwaysShow)
    {
        // Ignore this request. Our scrollbars are hidden (except the horizontal).
    }

    @Override
    protected void insertColumn(int index, Widget header, int width, boolean autoWidth, boolean resizable)
    {
        super.insertColumn(index, header, width, autoWidth, resizable);
        updateTableWidth();
    }

    @Override
    protected void removeColumn(int index)
    {
        super.removeColumn(index);
        updateTableWidth();
    }

    @Override
    protected void setColumnWidth(int column, int pxWidth)
    {
        super.setColumnWidth(column, pxWidth);
        updateTableWidth();
    }

    /**
     * Pushes the summed column widths down to the flex table, where they become its height.
     */
    private void updateTableWidth()
    {
        getTable().setWidth(getWidth());
    }
}
