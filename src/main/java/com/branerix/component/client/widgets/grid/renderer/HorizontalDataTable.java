/*
 * Builds the table that holds a wrapping grid's data rows. Its scroll area is set to scroll only
 * vertically, and the edge offset cleared depends on the locale's text direction. After each
 * column insert, removal or width change, the superclass runs first and then the table width is
 * reset from getWidth().
 */
package com.branerix.component.client.widgets.grid.renderer;

import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.user.client.ui.Widget;

/**
 * The table used to display the data rows in a horizontal (ie wrapping) grid.
 */
final class HorizontalDataTable extends HorizontalGridTable
{

///////////////////////////////////////////////////////////////////////////////
//
// Construction/Destruction
//
///////////////////////////////////////////////////////////////////////////////

  public HorizontalDataTable()
  {
    // Passing true hides the flex table's scroll bars and makes its setWidth also size the data
    // section's row container.
    super(new HorizontalGridFlexTable(true));
    addStyleName("DataTable");
    Style styleData = getScrollableElement().getStyle();
    // Right-to-left locales clear the left offset; all others clear the right one.
    if (LocaleInfo.getCurrentLocale().isRTL())
    {
      styleData.clearLeft();
    }
    else
    {
      styleData.clearRight();
    }
    // Hiding horizontal overflow means only the vertical scroll bar can appear, which is why
    // setAlwaysShowScrollBars is ignored.
    styleData.setOverflowX(Style.Overflow.HIDDEN);
    styleData.setOverflowY(Style.Overflow.SCROLL);
  }

///////////////////////////////////////////////////////////////////////////////
//
// Layout
//
///////////////////////////////////////////////////////////////////////////////

  /**
   * {@inheritDoc}
   */
  @Override
  public void setAlwaysShowScrollBars(boolean alwaysShow)
  {
    // Ignore this request. Our scrollbars are hidden (except the vertical).
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void insertColumn(
    int index, Widget header, int width, boolean autoWidth, boolean resizable)
  {
    super.insertColumn(index, header, width, autoWidth, resizable);
    // This runs after the superclass call so the new width reflects the changed columns.
    updateTableWidth();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void removeColumn(int index)
  {
    super.removeColumn(index);
    updateTableWidth();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void setColumnWidth(int column, int pxWidth)
  {
    super.setColumnWidth(column, pxWidth);
    updateTableWidth();
  }

  /**
   * Update the width of the table.
   */
  private final void updateTableWidth()
  {
    setTableWidth(getWidth());
  }
}
