package com.branerix.component.client.widgets.grid.renderer;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.DOM;

/**
 * A base class for horizontal (ie wrapping) grids. This handles the sizing and
 * layout for the table.
 */
abstract class HorizontalGridTable extends GridTable<HorizontalGridFlexTable>
{
///////////////////////////////////////////////////////////////////////////////
//
// Members
//
///////////////////////////////////////////////////////////////////////////////

  /** If set then all data rows after the first have this height. */
  private int m_fixedRowHeight = -1;

///////////////////////////////////////////////////////////////////////////////
//
// Constants
//
///////////////////////////////////////////////////////////////////////////////

  /**
   * The minimum column width for horizontal grids.
   */
  private static final int MIN_COLUMN_WIDTH = 50;

///////////////////////////////////////////////////////////////////////////////
//
// Construction/Destruction
//
///////////////////////////////////////////////////////////////////////////////

  /**
   * Create a new grid table object to display the contents of a horizontal
   * grid.
   *
   * @param table the table to display the grid contents
   */
  public HorizontalGridTable(HorizontalGridFlexTable table)
  {
    // The sections read below exist because the flex table creates all four in its constructor.
    super(table);

    // set up the different sections to get their vertical position
    Style styleHeader = table.getSectionElement(0).getStyle();
    Style styleData = table.getSectionElement(1).getStyle();
    Style styleFiller = table.getSectionElement(2).getStyle();
    Style styleFooter = table.getSectionElement(3).getStyle();

    // header
    styleHeader.setPosition(Style.Position.ABSOLUTE);
    // All four sections are absolutely positioned and span the full width; the header is pinned to
    // the top and the footer to the bottom, while the data top and bottom are set in updateLayout.
    styleHeader.setTop(0, Style.Unit.PX);
    styleHeader.setRight(0, Style.Unit.PX);
    styleHeader.setLeft(0, Style.Unit.PX);

    // data
    styleData.setPosition(Style.Position.ABSOLUTE);
    styleData.setRight(0, Style.Unit.PX);
    styleData.setLeft(0, Style.Unit.PX);

    // filler
    styleFiller.setPosition(Style.Position.ABSOLUTE);
    styleFiller.setRight(0, Style.Unit.PX);
    styleFiller.setLeft(0, Style.Unit.PX);

    // footer
    styleFooter.setPosition(Style.Position.ABSOLUTE);
    styleFooter.setRight(0, Style.Unit.PX);
    styleFooter.setLeft(0, Style.Unit.PX);
    styleFooter.setBottom(0, Style.Unit.PX);

    // NB: The filler position is yet to be determined. This is done in
    // updateFiller.
  }

///////////////////////////////////////////////////////////////////////////////
//
// Methods
//
///////////////////////////////////////////////////////////////////////////////

  /**
   * Set whether rows have a fixed height. If set to a value other than
   * <code>-1</code> then the data rows after the first have this height.
   * If set to <code>-1</code> then rows have a height based on their contents.
   *
   * @param rowHeight the fixed row height, or <code>-1</code> for rows with a
   *                  height based on their contents
   */
  public void setFixedRowHeight(int rowHeight)
  {
    // -1 turns fixed heights off; the header, filter, footer and first data row are always
    // measured.
    m_fixedRowHeight = rowHeight;
  }

  /**
   * Update the width of the table.
   *
   * @param width the width, in pixels
   */
  protected final void setTableWidth(int width)
  {
    getTable().setWidth(String.valueOf(width) + "px");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected int getDesiredColumnWidth(int column)
  {
    // Auto-width columns are measured from their contents; others use the stored width.
    if (isColumnAutoWidth(column))
    {
      return getColumnAutoWidth(column);
    }
    return getColumnWidth(column);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getDesiredRowHeight(int row)
  {
    // if a fixed row height is set, use it for the data rows after the first
    if (m_fixedRowHeight != -1 && row > 0)
    {
      return m_fixedRowHeight;
    }

    // Negative row numbers select the non-data rows: -3 footer, -2 filter (section 0 row 1), -1
    // header. Data row n is row n of section 1.
    int rowHeight = -1;
    int section;
    switch (row)
    {
      case -3: // footer
        section = 3;
        row = 0;
        break;
      case -2: // filter
        section = 0;
        row = 1;
        break;
      case -1: // header
        section = 0;
        row = 0;
        break;
      default: // data
        section = 1;
        break;
    }

    for (int col = 0; col < getColumnCount(); ++col)
    {
      Element cell = getTable().getCellElement(section, row, col);
      if (cell != null)
      {
        // Cells have an inner element that wraps the contents
        Element contents = DOM.getFirstChild(cell);
        if (contents != null)
        {
          // The tallest content element wins; -1 is returned when no cell has content.
          rowHeight = Math.max(rowHeight, contents.getOffsetHeight());
        }
      }
    }
    return rowHeight;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void updateLayout()
  {
    Element header = getTable().getSectionElement(0);
    Element footer = getTable().getSectionElement(3);
    Style dataStyle = getTable().getSectionElement(1).getStyle();

    // If the header isn't yet visible, schedule another layout update and
    // skip this one.
    if (header.getOffsetHeight() == 0)
    {
      // A zero header height means the table is not rendered yet, so the offsets below would be
      // wrong.
      scheduleLayoutUpdate();
      return;
    }

    // Update the data area's top and bottom margins
    dataStyle.setTop(header.getOffsetHeight(), Style.Unit.PX);
    // Data fills the gap between header and footer: with a 30px header and a 20px footer it gets
    // top 30px and bottom 20px.
    dataStyle.setBottom(footer.getOffsetHeight(), Style.Unit.PX);

    // Make sure the background fill area is in the right place
    updateFiller();
  }

  /**
   * Update the filler area location and size to fill in the rest of the
   * vertical scroll area when the scroll area is not big enough to fill the
   * table.
   */
  @Override
  protected void updateFiller()
  {
    // Calculate the position of the filler area
    int headerHeight = getTable().getSectionElement(0).getOffsetHeight();
    int footerHeight = getTable().getSectionElement(3).getOffsetHeight();
    Style fillerStyle = getTable().getSectionElement(2).getStyle();
    // The row container's height is that of the rows themselves, not of the scrolling section.
    int dataHeight = getTable().getContainerElement(1).getOffsetHeight();
    fillerStyle.setTop(headerHeight + dataHeight, Style.Unit.PX);
    fillerStyle.setBottom(footerHeight, Style.Unit.PX);
    // Example: a 400px table with a 30px header, 250px of data rows and a 20px footer puts the
    // filler at top 280px with 100px of space; the space turns negative when the rows overflow.
    setFillerSpace(getOffsetHeight() - dataHeight - headerHeight - footerHeight);
  }

  /**
   * Return the automatic width required for the specified column, taking into
   * account the header, the footer and all the data cells in the column.
   *
   * @param column the column number
   * @return the column width, in pixels
   */
  @Override
  public int getColumnAutoWidth(int column)
  {
    // Example: header content of 30px gives 40 and data cells up to 45px give 45, so the result is
    // raised to the 50px minimum.
    int width = 0;

    // Check the header text (add a little extra to ensure the sorting arrows
    // fit)
    width = Math.max(width, getTable().getCellContentWidth(0, 0, column) + 10);

    // Check the footer text (note that this can be wide enough to hold buttons,
    // so don't add any extra)
    width = Math.max(width, getTable().getCellContentWidth(3, 0, column));

    // And check all the cells in the column.
    for (int i = 0; i < getRowCount(); ++i)
    {
      // Data rows are read from section 1 for rows 0 to getRowCount() - 1.
      width = Math.max(width,
      getTable().getCellContentWidth(1, i, column));
    }

    // Finished. Make sure the width is at least the minimum column width.
    return Math.max(width, MIN_COLUMN_WIDTH);
  }
}
