package com.branerix.component.client.widgets.grid.renderer;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An extension to {@link GridFlexTable} to support row-major (horizontal or
 * wrapping) grids. Unlike a table, this uses "div" elements for rows and cells,
 * so the contents of the columns are free to wrap vertically.
 */
public final class HorizontalGridFlexTable extends GridFlexTable
{

///////////////////////////////////////////////////////////////////////////////
//
// Constants
//
///////////////////////////////////////////////////////////////////////////////

  /**
   * The style name defined for {@link HorizontalGridFlexTable}.
   */
  private static final String STYLENAME = "HorizontalGridFlexTable";

///////////////////////////////////////////////////////////////////////////////
//
// Types
//
///////////////////////////////////////////////////////////////////////////////

  /**
   * Wrapper class needed to add a style to the container <div> of all the grid
   * rows.
   */
  private static class Section extends Composite
  {

    ///////////////////////////////////////////////////////////////////////////
    //
    // Members
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The container of the rows. It happens to be a {@link FlowPanel}
     * for all the convenience handling of widgets.
     */
    FlowPanel m_container = new FlowPanel();

    ///////////////////////////////////////////////////////////////////////////
    //
    // Methods
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Add a row to the container.
     *
     * @param w the row widget
     */
    public void add(Widget w)
    {
      m_container.add(w);
    }

    /**
     * Return the number of rows in the container.
     *
     * @return the number of rows
     */
    public int getWidgetCount()
    {
      return m_container.getWidgetCount();
    }

    /**
     * Return the row at the given index.
     *
     * @param index the row index
     * @return the row widget
     */
    public Widget getWidget(int index)
    {
      return m_container.getWidget(index);
    }

    /**
     * Remove the row at the given index.
     *
     * @param index the row index
     */
    public void remove(int index)
    {
      m_container.remove(index);
    }

    /**
     * Return the container element.
     *
     * @return the container element
     */
    public Element getContainerElement()
    {
      return m_container.getElement();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWidth(String cssWidth)
    {
      // Only the inner row container is sized, not the outer section element.
      m_container.setWidth(cssWidth);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Construction/Destruction
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Create a new section.
     */
    public Section()
    {
      // The extra SimplePanel makes each section two divs deep: the section element and, inside
      // it, the "RowContainer" element holding the rows. getCell(Element) and getContainerElement
      // rely on this nesting, with the rows in the section's first child.
      SimplePanel panel = new SimplePanel(m_container);
      initWidget(panel);
      m_container.setStyleName("RowContainer");
      setStyleName("Section");
    }
  }

  /**
   * Wrapper class needed to add a style to the <div> of each grid row.
   */
  private static class Row extends FlowPanel
  {

    ///////////////////////////////////////////////////////////////////////////
    //
    // Construction/Destruction
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Create a new row.
     */
    public Row()
    {
      setStyleName("Row");
    }
  }

  /**
   * Wrapper class to add information to the {@link ColumnIndex} structure
   * used by the {@link HorizontalGridFlexTable}.
   */
  private static final class ColumnInfo extends ColumnIndex.ColumnInfo
  {

    ///////////////////////////////////////////////////////////////////////////
    //
    // Members
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The width of the column, in pixels. This may be <code>-1</code> if
     * the column width was not explicitly set, in which case the cell width is
     * cleared to allow the browser to determine the width automatically.
     */
    private int m_width;

    /**
     * If <code>true</code> then the column is sized automatically.
     */
    private boolean m_autoWidth;

    /**
     * If <code>true</code> then the column is resizable.
     */
    private boolean m_resizable;

    ///////////////////////////////////////////////////////////////////////////
    //
    // Methods
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Return the width of the column.
     *
     * @return the width of the column, or <code>-1</code> if set to automatic
     */
    public int getWidth()
    {
      return m_width;
    }

    /**
     * Set the width of the column.
     *
     * @param width the width of the column, or <code>-1</code> to set to
     *              automatic width
     */
    public void setWidth(int width)
    {
      m_width = width;
    }

    /**
     * Check if the column is set to be sized automatically.
     *
     * @return <code>true</code> if the column is set to be sized automatically
     */
    public boolean isAutoWidth()
    {
      return m_autoWidth;
    }

    /**
     * Check if the column is set to resize.
     *
     * @return <code>true</code> if the column can be resized
     */
    public boolean isResizable()
    {
      return m_resizable;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Construction/Destruction
    //
    ///////////////////////////////////////////////////////////////////////////

    public ColumnInfo(Widget headerWidget, int width, boolean autoWidth,
      boolean resizable)
    {
      super(headerWidget);
      m_width = width;
      m_autoWidth = autoWidth;
      m_resizable = resizable;
    }
  }

///////////////////////////////////////////////////////////////////////////////
//
// Members
//
///////////////////////////////////////////////////////////////////////////////

  /**
   * The table sections.
   */
  private final FlowPanel m_sections = new FlowPanel();

  /**
   * If set <code>true</code> then the scroll bars are hidden.
   */
  private final boolean m_hideScrollbar;

  /**
   * The list of information about each column.
   */
  private final List<ColumnInfo> m_columns = new ArrayList<ColumnInfo>();

  /**
   * A helper for converting between columns and header/data cell indices.
   * This is rebuilt each time a column is inserted or removed.
   */
  private ColumnIndex m_index;

///////////////////////////////////////////////////////////////////////////////
//
// Construction/Destruction
//
///////////////////////////////////////////////////////////////////////////////

  /**
   * Create a new table.
   *
   * @param hideScrollbar <code>true</code> to hide the scroll bars
   */
  public HorizontalGridFlexTable(boolean hideScrollbar)
  {
    // The sections FlowPanel is the table element, so section divs are its direct children.
    initWidget(m_sections);
    setStyleName(STYLENAME);
    m_hideScrollbar = hideScrollbar;
    // The index must exist before setRowCount below, which reads the data-cell count from it.
    m_index = new ColumnIndex(m_columns);
    if (m_hideScrollbar)
    {
      getElement().getStyle().setOverflow(Style.Overflow.HIDDEN);
    }
    // Four sections: 0 header (row 0 header, row 1 filter), 1 data, 2 filler, 3 footer, in the
    // order HorizontalGridTable positions them.
    setSectionCount(4);
    setRowCount(0, 0);
  }

///////////////////////////////////////////////////////////////////////////////
//
// Methods
//
///////////////////////////////////////////////////////////////////////////////

  /**
   * {@inheritDoc}
   */
  @Override
  public void insertColumn(
    int index, Widget header, boolean autoWidth, boolean resizable)
  {
    // New columns always start with automatic width (-1); a width is only set later through
    // setColumnWidth.
    m_columns.add(index, new ColumnInfo(header, -1, autoWidth, resizable));
    // Must run before the loop: insertCell looks up the new column's width through the rebuilt
    // index.
    onColumnCountChanged();

    for (int s = 0; s < m_sections.getWidgetCount(); ++s)
    {
      Section section = (Section)m_sections.getWidget(s);

      // The header row is handled by onColumnCountChanged, so skip it.
      int start = isHeaderRow(s, 0) ? 1 : 0;

      for (int r = start; r < section.getWidgetCount(); ++r)
      {
        // Non-header rows get the new cell at the column position itself.
        insertCell(s, r, index);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeColumn(int index)
  {
    m_columns.remove(index);
    // The index is rebuilt before cells are removed, and the header row is resized from it rather
    // than by position.
    onColumnCountChanged();

    for (int s = 0; s < m_sections.getWidgetCount(); ++s)
    {
      Section section = (Section)m_sections.getWidget(s);

      // The header row is handled by onColumnCountChanged, so skip it.
      int start = isHeaderRow(s, 0) ? 1 : 0;

      for (int r = start; r < section.getWidgetCount(); ++r)
      {
        removeCell(s, r, index);
      }
    }
  }

  /**
   * Call this method whenever a column is inserted or removed. This is
   * responsible for recreating {@link #m_index} with the new state of the
   * columns. The first row is also the header row, so make sure it has all
   * the header information up to date and the correct width, if set.
   */
  private void onColumnCountChanged()
  {
    // Header cells can span several columns, so the header row is sized and filled by header-cell
    // count, not column count.
    m_index = new ColumnIndex(m_columns);

    // Set the cell count for the header row.
    setRowCellCount(0, 0, m_index.getNumHeaderCells());

    // And set the contents for each header cell.
    for (int th = 0; th < m_index.getNumHeaderCells(); ++th)
    {
      int column = m_index.getColumnFromHeaderCell(th);
      setWidget(0, 0, column, m_columns.get(column).getHeader());

      // update the cell width as we might have hidden columns now.
      int headerWidth = getHeaderWidth(column);
      // -1 leaves the width the cell was given when it was created.
      if (headerWidth != -1)
      {
        getCell(0, 0, m_index.getHeaderCellIndex(column))
          .setWidth(String.valueOf(headerWidth) + "px");
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getColumnCount()
  {
    return m_columns.size();
  }

  /**
   * Set the number of sections.
   *
   * @param count the number of sections
   */
  private void setSectionCount(int count)
  {
    assert count >= 1;

    // Sections beyond count are removed from the end; missing ones are appended.
    while (count < m_sections.getWidgetCount())
    {
      m_sections.remove(count);
    }

    for (int i = m_sections.getWidgetCount(); i < count; ++i)
    {
      m_sections.add(new Section());
    }
  }

  /**
   * Policy note: {@link #setRowCount(int, int)} sets the number of cells in a
   * row based on {@link #m_index}, the column index helper.
   *
   * {@inheritDoc}
   */
  @Override
  public void setRowCount(int section, int count)
  {
    assert count >= 0;

    // An unknown section index is ignored.
    Section s = getSection(section);
    if (s != null)
    {
      while (count < s.getWidgetCount())
      {
        s.remove(count);
      }

      for (int i = s.getWidgetCount(); i < count; ++i)
      {
        s.add(new Row());
        // Row 0 of section 0 gets the header-cell count; all other new rows get the data-cell
        // count.
        setRowCellCount(section, i, isHeaderRow(section, i) ?
          m_index.getNumHeaderCells() : m_index.getNumDataCells());
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setRowHeight(int section, int rowIndex, int height)
  {
    Row row = getRow(section, rowIndex);
    if (row != null)
    {
      // A line height equal to the row height keeps single-line content vertically centred; the
      // footer (section 3) only gets the height.
      row.setHeight(height + "px");
      // line height for all sections except the footer
      if (section != 3)
      {
        row.getElement().getStyle().setLineHeight(height, Style.Unit.PX);
      }
    }
  }

  /**
   * Check if a given section and row refer to the header row, which is the
   * first row of the first section. The header row cell indexing is different
   * from the rest of the cells.
   *
   * @return <code>true</code> if this section and row are for the header
   */
  private static boolean isHeaderRow(int section, int row)
  {
    // Row 1 of section 0 (the filter row) uses data-cell indexing like the data rows.
    return section == 0 && row == 0;
  }

  /**
   * Given a column and a row, determine cell index. The column index is used
   * to calculate the cellIndex based on {@link #m_index}, which contains a
   * helper to convert between indices and columns.
   *
   * @param section the table section
   * @param row the row number
   * @param column the column number, in grid coordinates
   */
  private int getCellIndex(int section, int row, int column)
  {
    // Either index may be -1 for a column without a cell; getCell treats that as out of range.
    return isHeaderRow(section, row) ?
      m_index.getHeaderCellIndex(column) : m_index.getDataCellIndex(column);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setWidget(int section, int row, int column, Widget widget)
  {
    int td = getCellIndex(section, row, column);
    if (td != -1)
    {
      SimplePanel cell = getCell(section, row, td);
      if (cell != null)
      {
        cell.setWidget(widget);
        // The Resizable dependent style goes on every section-0 cell, header and filter row alike.
        if (section == 0)
        {
          cell.setStyleDependentName("Resizable", isResizableColumn(column));
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Widget getWidget(int section, int row, int column)
  {
    assert section >= 0;
    assert row >= 0;

    // An unknown section, row or column yields null.
    int td = getCellIndex(section, row, column);
    SimplePanel cell = getCell(section, row, td);
    return cell != null ? cell.getWidget() : null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getRowCount(int section)
  {
    Section s = getSection(section);
    // -1 distinguishes an unknown section from an empty one (0).
    return s != null ? s.getWidgetCount() : -1;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setSectionStyleName(int section, String styleName, boolean add)
  {
    Section s = getSection(section);
    if (s != null)
    {
      s.setStyleName(styleName, add);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setRowStyleName(int section, int row, String styleName, boolean add)
  {
    Row r = getRow(section, row);
    if (r != null)
    {
      r.setStyleName(styleName, add);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setSectionColumnStyleName(
    int sectionIndex, int column, String styleName, boolean add)
  {
    int td = m_index.getDataCellIndex(column);
    // In section 0 the header row is styled through its header-cell index; every other row uses
    // the data-cell index.
    if (sectionIndex == 0)
    {
      int th = m_index.getHeaderCellIndex(column);
      if (th != -1)
      {
        setCellStyleName(0, 0, th, styleName, add);
      }
    }
    // A column with no data cell only has its header styled.
    if (td != -1)
    {
      Section section = (Section)m_sections.getWidget(sectionIndex);

      // The header row was handled above, so we need to skip it
      int start = isHeaderRow(sectionIndex, 0) ? 1 : 0;

      for (int j = start; j < section.getWidgetCount(); ++j)
      {
        setCellStyleName(sectionIndex, j, td, styleName, add);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setColumnStyleName(int column, String styleName, boolean add)
  {
    for (int i = 0; i < m_sections.getWidgetCount(); ++i)
    {
      setSectionColumnStyleName(i, column, styleName, add);
    }
  }

  /**
   * Set the CSS style name of a given cell.
   *
   * @param section the table section
   * @param row the row number
   * @param column the column number
   * @param styleName the CSS dependent style name (without prefixing with the
   *                  default class name)
   * @param add <code>true</code> if the style is being added to the widget
   */
  private void setCellStyleName(
    int section, int row, int column, String styleName, boolean add)
  {
    SimplePanel cell = getCell(section, row, column);
    if (cell != null)
    {
      cell.setStyleName(styleName, add);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Element getSectionElement(int section)
  {
    Section s = getSection(section);
    return (s != null) ? s.getElement() : null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Element getContainerElement(int section)
  {
    Section s = getSection(section);
    return (s != null) ? s.getContainerElement() : null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Element getCellElement(int section, int row, int column)
  {
    int td = getCellIndex(section, row, column);
    SimplePanel cell = getCell(section, row, td);
    return (cell != null) ? cell.getElement() : null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Cell getCell(Element element)
  {
    // Walk up from the element to the table, then identify the cell or row
    // from the section, row and cell elements found on the way.
    List<Element> elements = new ArrayList<Element>();
    while (element != null)
    {
      elements.add(element);

      if (element != getElement())
      {
        // Move up one level in the hierarchy and try again
        element = DOM.getParent(element);
        continue;
      }

      // We hit the table; check the section/row/cell elements below it
      if (elements.size() >= 5)
      {
        // Below the table the DOM path is section, row container, row, cell, content. Counting
        // back from the table element (last in the list), -2 is the section, -3 its row container,
        // -4 the row and -5 the cell.
        Element ts = elements.get(elements.size() - 2);
        Element tr = elements.get(elements.size() - 4);
        Element td = elements.get(elements.size() - 5);
        int ts_index = DOM.getChildIndex(getElement(), ts);
        int tr_index = DOM.getChildIndex(DOM.getChild(ts, 0), tr);
        int td_index = DOM.getChildIndex(tr, td);

        SimplePanel cell = getCell(ts_index, tr_index, td_index);
        // Comparing elements makes sure the path really ends at a cell of this table; a mismatch
        // returns null without trying the row match.
        if (cell != null && cell.getElement() == td)
        {
          // A header cell index converts to its column through the header mapping; all other cells
          // through the data mapping.
          int column = isHeaderRow(ts_index, tr_index) ?
            m_index.getColumnFromHeaderCell(td_index) :
            m_index.getColumnFromDataCell(td_index);
          return Cell.identifyCell(ts_index, tr_index, column);
        }
      }
      else if (elements.size() >= 4)
      {
        // Exactly four entries means the element is a row div itself rather than anything inside a
        // cell.
        Element ts = elements.get(elements.size() - 2);
        Element tr = elements.get(elements.size() - 4);
        int ts_index = DOM.getChildIndex(getElement(), ts);
        int tr_index = DOM.getChildIndex(DOM.getChild(ts, 0), tr);
        Row row = getRow(ts_index, tr_index);
        if (row != null && row.getElement() == tr)
        {
          return Cell.identifyRow(ts_index, tr_index);
        }
      }
      break;
    }
    // Reached when the element is outside this table, or when the walk hits the table from a
    // section or row-container element.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clearRow(int sectionIndex, int rowIndex)
  {
    // Cells are kept; only their contents are cleared.
    for (Iterator<Widget> it = getRow(sectionIndex, rowIndex).iterator(); it.hasNext();)
    {
      ((SimplePanel)it.next()).clear();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setColumnWidth(int column, int pxWidth)
  {
    // Out-of-range columns are ignored.
    if (column >= 0 && column < m_columns.size())
    {
      m_columns.get(column).setWidth(pxWidth);
      int td = m_index.getDataCellIndex(column);

      for (int i = 0; i < m_sections.getWidgetCount(); ++i)
      {
        Section section = (Section)m_sections.getWidget(i);

        // The header row is updated separately below, so skip it.
        int start = isHeaderRow(i, 0) ? 1 : 0;
        for (int j = start; j < section.getWidgetCount(); ++j)
        {
          Row row = getRow(i, j);
          // A column without a data cell (-1) changes no data cells; the filter row in section 0
          // is updated here as a data row.
          if (td >= 0 && td < row.getWidgetCount())
          {
            row.getWidget(td).setWidth(pxWidth >= 0 ? String.valueOf(pxWidth) + "px" : "");
          }
        }
      }

      // update the header cell
      SimplePanel headerCell = getCell(0, 0, m_index.getHeaderCellIndex(column));
      if (headerCell != null)
      {
        int headerWidth = getHeaderWidth(column);
        // The header cell may span several columns, so it gets the sum of their widths rather than
        // pxWidth. Example: a header spanning columns of 80px and 120px gets 200px.
        headerCell.setWidth(headerWidth >= 0 ? String.valueOf(headerWidth) + "px" : "");
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getColumnWidth(int column)
  {
    if (column >= 0 && column < m_columns.size())
    {
      // -1 means automatic width; 0 is returned only for an unknown column.
      return m_columns.get(column).getWidth();
    }
    return 0;
  }

  /**
   * Return the width that the Header Cell should be for a given column. It is
   * the width of all the spanned columns. If no columns spread in then just
   * get the same column
   *
   * @param column the leftmost column contained in this span
   * @return the width of the Header Cell
   */
  private int getHeaderWidth(int column)
  {
    // column need not be the first in the span; first is recomputed from the header cell. The span
    // ends before the first column of the next header cell, or at the last column when there is
    // none (-1).
    int th = m_index.getHeaderCellIndex(column);
    int first = m_index.getColumnFromHeaderCell(th);
    int next = m_index.getColumnFromHeaderCell(th + 1);
    int end = (next != -1) ? next : m_columns.size(); // exclusive
    int width = 0;
    for (int i = first; i < end; ++i)
    {
      int columnWidth = m_columns.get(i).getWidth();
      if (columnWidth < 0)
      {
        return -1;
      }
      width += columnWidth;
    }
    // Any automatic column in the span makes the header width automatic (-1).
    return width < 0 ? -1 : width;
  }

  /**
   * Return the actual pixel height of a given row.
   *
   * @param section the section
   * @param row the row number
   * @return the height, in pixels, of the specified row
   */
  public int getPhysicalRowHeight(int section, int row)
  {
    // Offset height is 0 while the row is not rendered.
    return getRow(section, row).getElement().getOffsetHeight();
  }

  ////////////////
  // Protected
  ////////////////

  /**
   * Set the number of cells in a row.
   *
   * @param sectionIndex the section number
   * @param rowIndex the row number
   * @param num the number of cells required in the row
   */
  protected final void setRowCellCount(int sectionIndex, int rowIndex, int num)
  {
    Row row = getRow(sectionIndex, rowIndex);
    if (row != null)
    {
      // Excess cells are removed from the end; missing ones are appended through insertCell so
      // they pick up column widths.
      while (num < row.getWidgetCount())
      {
        row.remove(num);
      }
      for (int i = row.getWidgetCount(); i < num; ++i)
      {
        insertCell(sectionIndex, rowIndex, i);
      }
    }
  }

  /**
   * Insert a new cell in a row.
   *
   * @param sectionIndex the section number
   * @param rowIndex the row number
   * @param cellIndex the cell number (cell index in the row)
   */
  private void insertCell(int sectionIndex, int rowIndex, int cellIndex)
  {
    Row row = getRow(sectionIndex, rowIndex);
    if (row != null)
    {
      // All cells are divs
      SimplePanel cell = new SimplePanel();
      cell.setStyleName("Cell");
      // Needs m_index to reflect the current columns; header cells take the width of their whole
      // span.
      int width = isHeaderRow(sectionIndex, rowIndex) ?
        getHeaderWidth(m_index.getColumnFromHeaderCell(cellIndex)) :
        m_columns.get(m_index.getColumnFromDataCell(cellIndex)).getWidth();

      // A negative width clears the CSS width so the browser sizes the cell.
      if (width >= 0)
      {
        cell.setWidth(String.valueOf(width) + "px");
      }
      else
      {
        cell.setWidth("");
      }

      row.insert(cell, cellIndex);
    }
  }

  /**
   * Check if the column can be resized to a different width because the column
   * is non automatic width and the resizable property is set on the column.
   *
   * @param column the column index into {@link #m_columns}
   * @return true if the column can be resized
   */
  private boolean isResizableColumn(int column)
  {
    assert column >= 0 && column < m_columns.size();
    // Auto-width columns are never resizable, even when flagged resizable.
    return m_columns.get(column).isResizable() && !m_columns.get(column).isAutoWidth();
  }

  /**
   * Remove a cell from a row.
   *
   * @param sectionIndex the section number
   * @param rowIndex the row number
   * @param cellIndex the cell number (cell index in the row)
   */
  private void removeCell(int sectionIndex, int rowIndex, int cellIndex)
  {
    Row row = getRow(sectionIndex, rowIndex);
    if (row != null)
    {
      row.remove(cellIndex);
    }
  }

  /**
   * Return the specified cell, or <code>null</code> if it cannot be retrieved.
   *
   * @param section the section
   * @param tr the row
   * @param td the cell
   * @return the cell
   */
  private SimplePanel getCell(int section, int tr, int td)
  {
    Row r = getRow(section, tr);
    // Null for any out-of-range index, including -1 from the column index.
    return ((r != null) && (td >= 0) && (td < r.getWidgetCount())) ?
      (SimplePanel)r.getWidget(td) : null;
  }

  /**
   * Return the specified row, or <code>null</code> if it cannot be retrieved.
   *
   * @param section the section
   * @param rowIndex the row
   * @return the row
   */
  @Override
  public Row getRow(int section, int rowIndex)
  {
    Section s = getSection(section);
    return ((s != null) && (rowIndex >= 0) && (rowIndex < s.getWidgetCount())) ?
      (Row)s.getWidget(rowIndex) : null;
  }

  /**
   * Return the specified section, or <code>null</code> if it cannot be
   * retrieved.
   *
   * @param section the section
   * @return the section
   */
  private Section getSection(int section)
  {
    return ((section >= 0) && (section < m_sections.getWidgetCount())) ?
      (Section)m_sections.getWidget(section) : null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setWidth(int pxWidth)
  {
    setWidth(pxWidth + "px");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setWidth(String cssWidth)
  {
    super.setWidth(cssWidth); // set the table style width
    // With hidden scroll bars the data section's row container (section 1) also gets the table
    // width.
    if (m_hideScrollbar)
    {
      // set the data container width
      Section data = getSection(1);
      if (data != null)
      {
        data.getContainerElement().getStyle().setProperty("width", cssWidth);
      }
    }
  }

  ////////////////
  // Accessibility
  ////////////////

  /**
   * {@inheritDoc}
   */
  @Override
  public void setRowId(int section, int rowIndex, String id)
  {
    Row row = getRow(section, rowIndex);
    if (row != null)
    {
      row.getElement().setId(id);
    }
  }

  @Override
  public int getCellContentWidth(int section, int row, int column)
  {
    // getWidget returns the cell's content widget, so the width measured is that of its first
    // child element; 0 when there is no widget or child.
    Widget cell = getWidget(section, row, column);

    if (cell != null)
    {
      // Get the element that contains the cell's content.
      Element dataCell = DOM.getFirstChild(cell.getElement());
      if (dataCell != null)
      {
        return dataCell.getOffsetWidth();
      }
    }
    return 0;
  }
}
