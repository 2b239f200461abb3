package com.branerix.component.client.widgets.grid.renderer;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.widgets.grid.DataGrid;

/**
 * Implementation of the GridTable specifically for the row header table of a vertical
 * (transposed) grid, the counterpart of the {@link HorizontalHeaderTable}.
 * <p>
 * This table must not be scrollable vertically.
 * </p>
 */
class VerticalHeaderTable extends VerticalGridTable
{
    public VerticalHeaderTable()
    {
        super(new VerticalGridFlexTable());

        addStyleName("HeaderTable");
        setHeaderWidget(0, null);
        setFilterWidget(0, null);

        Style styleData = getScrollableElement().getStyle();
        // The header must never scroll vertically, while the horizontal scrollbar is always shown.
        styleData.clearBottom();
        styleData.setOverflowY(Style.Overflow.HIDDEN);
        styleData.setOverflowX(Style.Overflow.SCROLL);
    }

    public final void setRowFocused(int section, int row, boolean selected) {
        getTable().setRowStyleName(section, row, "focused", selected);
    }

    @Override
    public void setAlwaysShowScrollBars(boolean alwaysShow)
    {
        // Note: this is a no-op!
    }

    @Override
    protected void insertColumn(int index, Widget header, int width, boolean autoWidth, boolean resizable) {
        super.insertColumn(index, header, width, false, false);
        // The table width is set again after every insert so it follows the current widget width.
        getTable().setWidth(getWidth());
    }

    /**
     * @return the width of a record (a row lies sideways), measured from the first data row
     */
    public int getRowWidth()
    {
        // If no rows exist, just return the minimum row height, so the row can be rendered
        if (getRowCount() > 0) {
            return getTable().getPhysicalRowHeight(1, 0);
        }

        return DataGrid.getMinimumRowHeight();
    }
}
