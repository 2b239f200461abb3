package com.branerix.component.client.widgets.grid.renderer;

import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.widgets.grid.DataGrid;

/**
 * Implementation of the GridTable specifically for the header table.
 * <p>
 * This table must not be scrollable horizontally.
 * </p>
 */
@SuppressWarnings("deprecation")
class HorizontalHeaderTable extends HorizontalGridTable
{
    public HorizontalHeaderTable()
    {
        super(new HorizontalGridFlexTable(true));
        
        addStyleName("HeaderTable");
        setHeaderWidget(0, null);
        setFilterWidget(0, null);

        Style styleData = getScrollableElement().getStyle();
        // In right-to-left locales the left offset is cleared and the right one kept; otherwise
        // the right offset is cleared.
        if (LocaleInfo.getCurrentLocale().isRTL()) {
            styleData.clearLeft();
        } else {
            styleData.clearRight();
        }
        // The header must never scroll horizontally, while the vertical scrollbar is always shown.
        styleData.setOverflowX(Style.Overflow.HIDDEN);
        styleData.setOverflowY(Style.Overflow.SCROLL);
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
        // Note: the header table is never autosized!
        super.insertColumn(index, header, width, false, false);
        // The table width is set again after every insert so it follows the current widget width.
        updateTableWidth();
    }
    
    private final void updateTableWidth() {
        setTableWidth(getWidth());
    }
    
    public int getRowHeight()
    {
        // If no rows exist, just return the minimum row height, so the row can be rendered
        if (getRowCount() > 0) {
            // The height is measured from row 0 of section 1.
            return getRowHeight(1, 0);
        }
        
        return DataGrid.getMinimumRowHeight();
    }

    private int getRowHeight(int section, int row)
    {
        GridFlexTable table = getTable();
        assert (table instanceof HorizontalGridFlexTable);
        return ((HorizontalGridFlexTable)table).getPhysicalRowHeight(section, row);
    }
}
