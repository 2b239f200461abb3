package com.branerix.component.client.widgets.grid.renderer;

import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts between the columns of a grid flex table and the cells of its rows. Every column has
 * its own data cell (data cell index = column index), while adjacent columns that share one
 * header widget share one header cell, which spans them. A column with a <code>null</code> header
 * gets a header cell of its own. For example, headers [A, B, B, C] give header cells 0 (column 0),
 * 1 (columns 1 and 2) and 2 (column 3).
 * <p>
 * An index is immutable; the tables build a new one whenever a column is inserted or removed.
 * </p>
 */
final class ColumnIndex
{
  /**
   * The per-column information the index is built from. The tables extend it with their own column
   * settings.
   */
  static class ColumnInfo
  {
    private final Widget m_header;

    public ColumnInfo(Widget header)
    {
      m_header = header;
    }

    /**
     * @return the header widget of the column, or <code>null</code> if it has none
     */
    public Widget getHeader()
    {
      return m_header;
    }
  }

  /** The header cell of each column. */
  private final int[] m_headerCells;

  /** The first column of each header cell. */
  private final List<Integer> m_headerColumns = new ArrayList<Integer>();

  public ColumnIndex(List<? extends ColumnInfo> columns)
  {
    m_headerCells = new int[columns.size()];
    for (int column = 0; column < columns.size(); ++column)
    {
      Widget header = columns.get(column).getHeader();
      if (column == 0 || header == null || header != columns.get(column - 1).getHeader())
      {
        m_headerColumns.add(column);
      }
      m_headerCells[column] = m_headerColumns.size() - 1;
    }
  }

  /**
   * @return the number of cells in the header row
   */
  public int getNumHeaderCells()
  {
    return m_headerColumns.size();
  }

  /**
   * @return the number of cells in every other row
   */
  public int getNumDataCells()
  {
    return m_headerCells.length;
  }

  /**
   * @return the header cell holding the column, or -1 for an unknown column
   */
  public int getHeaderCellIndex(int column)
  {
    return column >= 0 && column < m_headerCells.length ? m_headerCells[column] : -1;
  }

  /**
   * @return the data cell of the column, or -1 for an unknown column
   */
  public int getDataCellIndex(int column)
  {
    return column >= 0 && column < m_headerCells.length ? column : -1;
  }

  /**
   * @return the first column spanned by the header cell, or -1 for an unknown cell
   */
  public int getColumnFromHeaderCell(int cell)
  {
    return cell >= 0 && cell < m_headerColumns.size() ? m_headerColumns.get(cell) : -1;
  }

  /**
   * @return the column of the data cell, or -1 for an unknown cell
   */
  public int getColumnFromDataCell(int cell)
  {
    return getDataCellIndex(cell);
  }
}
