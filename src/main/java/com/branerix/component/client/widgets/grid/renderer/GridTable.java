package com.branerix.component.client.widgets.grid.renderer;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.DragEnterEvent;
import com.google.gwt.event.dom.client.DragLeaveEvent;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.utils.SingleShotCommand;
import com.branerix.component.client.utils.StringUtils;
import com.branerix.component.client.utils.dnd.DragData;
import com.branerix.component.client.utils.dnd.DragDropHandler;
import com.branerix.component.client.utils.dnd.DragSource;
import com.branerix.component.client.utils.dnd.DropTarget;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.grid.DataGridRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements the table used to render the grid in a scrollable container. Manages rows and columns,
 * column widths are automatically calculated.
 * 
 */
abstract class GridTable<T extends GridFlexTable> extends ScrollPanel implements HasId {

  public interface RowHeightChangeListener {

    /**
     * changedRows holds data row indexes (0 and up) and/or the negative pseudo indexes ROW_HEADER,
     * ROW_FILTER and ROW_TOTALS. checkRowHeight lists them as header, filter, data rows ascending,
     * then totals, while setRowHeight passes a single entry.
     */
    void onRowHeightChanged(GridTable<?> grid, List<Integer> changedRows);
  }

  public interface TableWidthChangeListener {
    void onTableWidthChanged(GridTable<?> grid);
  }

  /**
   * Stores the width settings of a column on the grid table.
   * 
   */
  private static final class ColumnData {

    /** Actual width of the column, in pixels. */
    private int m_width;
    /** True to adjust the column width with page resize. */
    private boolean m_autoWidth;

    /** Constructs a new column data. */
    public ColumnData(final int width, final boolean autoWidth) {
      m_width = width;
      m_autoWidth = autoWidth;
    }

    /** @return the actual column width in pixels */
    public int getWidth() {
      return m_width;
    }

    /** @param width the width to set, in pixels */
    public void setWidth(final int width) {
      m_width = width;
    }

    /** @return true to adjust the column width with page resize */
    public boolean isAutoWidth() {
      return m_autoWidth;
    }
  }

  /**
   * Stores data about a single grid row. Includes the row height, required to calculate
   * space required for the grid display.
   * 
   */
  private final class RowData implements DragSource, DropTarget {

    /** Grid row index. */
    private int m_index;
    /** Actual row height (from the last update). */
    private int m_height;

    /**
     * Constructs a new empty row data.
     * 
     * @param index zero based row index
     */
    public RowData(final int index) {
      // The index is fixed at creation. It stays equal to the row's position because setRowCount
      // adds and removes rows only at the end of the list.
      m_index = index;
      m_height = 0;
    }

    /** Registers as drag&drop source and target if drag&dropping is enabled */
    public void registerDragDrop() {
      if (m_dragListener != null) {
        DragDropHandler.getInstance().registerDragSource(this);
      }

      if (m_dropListener != null) {
        DragDropHandler.getInstance().registerDropTarget(this);
      }
    }

    /** Unregisters as drag&drop source and target if drag&dropping is currently enabled. */
    public void unregisterDragDrop() {
      if (m_dragListener != null) {
        DragDropHandler.getInstance().unregisterDragSource(this);
      }

      if (m_dropListener != null) {
        DragDropHandler.getInstance().unregisterDropTarget(this);
      }
    }

    /** @return current row height, if already known */
    public int getHeight() {
      return m_height;
    }

    /** @param height new row height */
    public void setHeight(final int height) {
      m_height = height;
    }

    // ---------------------------------------------------------------------------
    // DragSource
    // ---------------------------------------------------------------------------

    @Override
    public Widget getDragWidget() {
      return m_table.getRow(SECTION_DATA, m_index);
    }

    @Override
    public Element getDragElement() {
      return null;
    }

    /**
     * These callbacks call the listener without a null check. In this class a row is registered
     * with the handler only while the matching listener is non-null.
     */
    @Override
    public DragData<?> onDragStart(final NativeEvent target) {
      return m_dragListener.onDragStart(m_index);
    }

    // ---------------------------------------------------------------------------
    // DropTarget
    // ---------------------------------------------------------------------------

    @Override
    public boolean isDropAllowed(final String type) {
      return m_dropListener.canDrop(type, m_index);
    }

    @Override
    public Widget getDropWidget() {
      return m_table.getRow(SECTION_DATA, m_index);
    }

    @Override
    public void showDropHint(final String type, final boolean show) {
    }

    @Override
    public void onDragEnter(final DragEnterEvent event, final DragData<?> data) {
    }

    @Override
    public void onDragOver(final DragOverEvent event, final DragData<?> data) {
    }

    @Override
    public void onDragLeave(final DragLeaveEvent event, final DragData<?> data) {
    }

    @Override
    public void onDrop(final DropEvent event, final DragData<?> data) {
      m_dropListener.onDrop(data, m_index);
    }

    @Override
    public void onDragEnd() {
    }
  }

  /** Drop target for operations targeted on the grid not rows. */
  private final class GridDropTarget implements DropTarget {

    /** Registers as drop target if dropping is enabled */
    public void registerDragDrop() {
      if (m_dropListener != null) {
        DragDropHandler.getInstance().registerDropTarget(this);
      }
    }

    /** Unregisters as drop target if dropping is enabled */
    public void unregisterDragDrop() {
      if (m_dropListener != null) {
        DragDropHandler.getInstance().unregisterDropTarget(this);
      }
    }

    // ---------------------------------------------------------------------------
    // DropTarget
    // ---------------------------------------------------------------------------

    @Override
    public boolean isDropAllowed(final String type) {
      // Row index -1 tells the drop listener that the operation targets the grid as a whole rather
      // than a data row.
      return m_dropListener.canDrop(type, -1);
    }

    @Override
    public Widget getDropWidget() {
      return m_table;
    }

    @Override
    public void showDropHint(final String type, final boolean show) {
    }

    @Override
    public void onDragEnter(final DragEnterEvent event, final DragData<?> data) {
    }

    @Override
    public void onDragOver(final DragOverEvent event, final DragData<?> data) {
    }

    @Override
    public void onDragLeave(final DragLeaveEvent event, final DragData<?> data) {
    }

    @Override
    public void onDrop(final DropEvent event, final DragData<?> data) {
      m_dropListener.onDrop(data, -1);
    }
  }

  /**
   * This target is registered and unregistered together with the rows, and only while a drop
   * listener is set.
   */
  private final GridDropTarget m_dropTarget = new GridDropTarget();

  /** Table row section used to display the headers. */
  protected static final int SECTION_HEADER = 0;
  /** Table row section used to display the data. */
  protected static final int SECTION_DATA = 1;
  /** Table row section where the space below rows is rendered. */
  protected static final int SECTION_FILLER = 2;
  /** Table row section used to display footers. */
  protected static final int SECTION_FOOTER = 3;

  /** Pseudo row index used to specify the actual column header row. */
  protected static final int ROW_HEADER = -1;
  /** Pseudo row index used to specify the filter row. */
  protected static final int ROW_FILTER = -2;
  /** Pseudo row index used to specify the footer totals row. */
  protected static final int ROW_TOTALS = -3;

  /** Table widget used to display grid data. */
  private final T m_table;

  /** Index of the grid row where the mouse is hovering, if any. */
  private int m_hoveringRow = -1;
  /** Index of the grid column header where the mouse is hovering, if any. */
  private int m_hoveringColumnHeader = -1;
  /** Filter row may be hidden or visible. */
  private boolean m_filterVisible = true;
  /** Footer row may be hidden or visible. */
  private boolean m_footerVisible = true;

  /** Collects data about the actual grid rows. Size and order matches displayed rows. */
  private List<RowData> m_rows = new ArrayList<RowData>();
  /** Collects data about the actual pre-rendered columns. Size and order matches table. */
  private List<ColumnData> m_columns = new ArrayList<ColumnData>();
  /** Actual grid width, according to all columns actual width. */
  private int m_width = 0;

  /** Effective row height of the header row. */
  private int m_headerRowHeight = 0;
  /** Effective row height of the filter row. */
  private int m_filterRowHeight = 0;
  /** Effective row height of the totals row. */
  private int m_totalsRowHeight = 0;
  /** Effective row height of a filler row, calculated dividing the available space. */
  private int m_fillerRowHeight = 0;
  /** Collects the total height of actual grid data rows. */
  private int m_dataRowHeight = 0;

  /**
   * All four start as null. A null listener turns off the matching notification or drag and drop.
   */
  private TableWidthChangeListener m_tableWidthChangeListener = null;
  private RowHeightChangeListener m_rowHeightChangeListener = null;
  private DataGridRenderer.DragListener m_dragListener = null;
  private DataGridRenderer.DropListener m_dropListener = null;

  /** Schedules re-calculation of the grid table layout. */
  private final SingleShotCommand m_layoutUpdateCmd = new SingleShotCommand(
                                                                            new Scheduler.ScheduledCommand() {
                                                                              @Override
                                                                              public void execute() {
                                                                                updateLayout();
                                                                              }
                                                                            });
  /** Schedules re-calculation of the grid table space filler. */
  private final SingleShotCommand m_fillerUpdateCmd = new SingleShotCommand(
                                                                            new Scheduler.ScheduledCommand() {
                                                                              @Override
                                                                              public void execute() {
                                                                                updateFiller();
                                                                              }
                                                                            });
  /** Schedules re-calculation of the grid table column width. */
  private final SingleShotCommand m_columnWidthCheckCmd = new SingleShotCommand(
                                                                                new Scheduler.ScheduledCommand() {
                                                                                  @Override
                                                                                  public void execute() {
                                                                                    checkColumnWidth();
                                                                                  }
                                                                                });
  /** Schedules re-calculation of the grid table row height. */
  private final SingleShotCommand m_rowHeightCheckCmd = new SingleShotCommand(
                                                                              new Scheduler.ScheduledCommand() {
                                                                                @Override
                                                                                public void execute() {
                                                                                  checkRowHeight();
                                                                                }
                                                                              });

  /**
   * Constructs a new scrollable grid table with the given table.
   * 
   */
  public GridTable(final T table) {
    // The table element is both root and container. Only the data section element is passed as the
    // scrollable element.
    super(table.getElement(), table.getSectionElement(SECTION_DATA), // data section is scrollable
        table.getElement());
    m_table = table;

    m_table.setSize("100%", "100%");

    // initialize header section:
    m_table.setSectionStyleName(SECTION_HEADER, "HeaderSection", true);
    // Header row 0 holds the column headers and row 1 the filters. ROW_HEADER and ROW_FILTER map
    // to these rows in setRowHeight.
    m_table.setRowCount(SECTION_HEADER, 2);
    m_table.setRowStyleName(SECTION_HEADER, 0, "ColumnHeaderRow", true);
    m_table.setRowStyleName(SECTION_HEADER, 1, "FilterHeaderRow", true);
    m_table.setWidget(SECTION_HEADER, 0, 0, null); // required to sub calls to
    m_table.setWidget(SECTION_HEADER, 1, 0, null); // getWidget(section, row, column)

    m_table.setSectionStyleName(SECTION_DATA, "DataSection", true);
    m_table.setSectionStyleName(SECTION_FILLER, "FillerSection", true);
    // The filler section starts with no rows. setFillerSpace adds them later.
    m_table.setRowCount(SECTION_FILLER, 0);

    m_table.setSectionStyleName(SECTION_FOOTER, "FooterSection", true);
    // The single footer row is the totals row targeted by ROW_TOTALS.
    m_table.setRowCount(SECTION_FOOTER, 1);

    // use relative position for the table:
    m_table.getElement().getStyle().setPosition(Style.Position.RELATIVE);

    sinkEvents(Event.ONMOUSEMOVE);

    // track mouse hover on column header:
    m_table.addDomHandler(new MouseOutHandler() {
      @Override
      public void onMouseOut(final MouseOutEvent event) {
        final EventTarget target = event.getRelatedTarget();
        // The related target is where the pointer went. Hover is cleared only when the pointer
        // left this grid's element, or when the related target is not an element at all.
        if (!Element.is(target) || !getElement().isOrHasChild(Element.as(target))) {
          setColumnHeaderHover(-1);
        }
      }
    }, MouseOutEvent.getType());

    m_table.addDomHandler(new MouseMoveHandler() {
      @Override
      public void onMouseMove(final MouseMoveEvent event) {
        final EventTarget target = event.getNativeEvent().getEventTarget();
        if (Element.is(target)) {
          // Only cells of header row 0 (column headers) and row 1 (filters) within the column
          // range count. Row-level hits and cells of other sections clear the hover.
          final GridFlexTable.Cell cell = getCell(target.<Element> cast());
          if (cell != null && !cell.isRow() && cell.getSection() == SECTION_HEADER
              && (cell.getRow() == 0 || cell.getRow() == 1) && cell.getColumn() >= 0
              && cell.getColumn() < getColumnCount()) {
            if (cell.getRow() == 0) {
              // only the column headers are considered (they may be widgets):
              setColumnHeaderHover(cell.getColumn());
            }
            else {
              // resolve filter widgets to column headers:
              final Widget w = getHeaderWidget(cell.getColumn());
              if (w != null) {
                // The hover goes to the column of the cell holding the header widget. This can
                // differ from the filter's column when one header spans several columns.
                final GridFlexTable.Cell c = getCell(w.getElement());
                if (c != null) {
                  setColumnHeaderHover(c.getColumn());
                }
              }
            }
          }
          else {
            // not hovering a column header:
            setColumnHeaderHover(-1);
          }
        }
      }
    }, MouseMoveEvent.getType());

    // footer row is hidden initially:
    setFooterVisible(false);

    // The initial layout update and row height check run deferred, after construction finishes.
    scheduleLayoutUpdate();
    scheduleRowHeightCheck();
  }

  @Override
  public void setId(final String id) {
    getElement().setId(id);
    // Row ids are derived from the grid id, so every existing row gets a new id.
    for (int i = 0; i < m_rows.size(); ++i) {
      updateRowId(i);
    }
  }

  @Override
  public String getId() {
    return getElement().getId();
  }

  /**
   * Registers the given listener, to be informed when the table width changes.
   * 
   * @param tableWidthChangeListener registered listener, may be null to clear it
   */
  public void setTableWidthChangeListener(final TableWidthChangeListener tableWidthChangeListener) {
    m_tableWidthChangeListener = tableWidthChangeListener;
  }

  /**
   * Registers the given listener, to be informed when a row height changed.
   * 
   * @param rowHeightChangeListener registered listener, may be null to clear it
   */
  public void setRowHeightChangeListener(final RowHeightChangeListener rowHeightChangeListener) {
    m_rowHeightChangeListener = rowHeightChangeListener;
  }

  // -----------------------------------------------------------------------------------------------
  // Column header hover styling
  // -----------------------------------------------------------------------------------------------

  /**
   * Updates the hover style of the grid column headers.
   * 
   * @param column column index of hovering header, or -1 if mouse is not hovering
   */
  private void setColumnHeaderHover(final int column) {
    if (m_hoveringColumnHeader != column) {
      if (m_hoveringColumnHeader != -1) {
        setColumnHeaderStylename(m_hoveringColumnHeader, "hover", false);
      }

      m_hoveringColumnHeader = column;

      if (m_hoveringColumnHeader != -1) {
        setColumnHeaderStylename(m_hoveringColumnHeader, "hover", true);
      }
    }
  }

  /**
   * Adds or removes the given stylename to the header element of the given column. Supports
   * headers spanning multiple columns.
   * 
   * @param column column index
   * @param stylename CSS stylename
   * @param set true to add the stylename, false to remove it
   */
  private void setColumnHeaderStylename(final int column, final String stylename, final boolean set) {
    // Columns sharing one header widget are treated as one spanning header. Only columns from the
    // given index onward are scanned.
    assert column >= 0 && column < getColumnCount();

    final Widget header = getHeaderWidget(column);
    for (int i = column; i < getColumnCount(); ++i) {
      if (getHeaderWidget(i) == header) {
        m_table.setSectionColumnStyleName(SECTION_HEADER, i, stylename, set);
      }
    }
  }

  // -----------------------------------------------------------------------------------------------
  // Widget implementation
  // -----------------------------------------------------------------------------------------------

  @Override
  protected void doAttachChildren() {
    m_table.onAttach();
  }

  @Override
  protected void doDetachChildren() {
    m_table.onDetach();
  }

  @Override
  public void setAlwaysShowScrollBars(final boolean alwaysShow) {
    getScrollableElement().getStyle().setOverflow(Style.Overflow.HIDDEN);
  }

  // -----------------------------------------------------------------------------------------------
  // Columns
  // -----------------------------------------------------------------------------------------------

  /**
   * Adds a new pre-rendered column to the grid.
   * 
   * @param index column index
   * @param header pre-rendered header widget
   * @param width preferred column width (pixels)
   * @param autoWidth true to adjust the column width with page resize
   * @param resizable true to enable resizing the column by the user
   */
  protected void insertColumn(final int index, final Widget header, final int width,
                              final boolean autoWidth, boolean resizable) {
    // Column statistics are kept index-aligned with the table columns, as getColumnCount asserts.
    m_columns.add(index, new ColumnData(width, autoWidth)); // adds the column to the statistics
    m_table.insertColumn(index, header, autoWidth, resizable);

    // A negative width leaves the table's column width unset here. The statistic still records the
    // given value.
    if (width >= 0) {
      m_table.setColumnWidth(index, width);
    }

    // update hovering index if another column header was inserted:
    if (m_hoveringColumnHeader >= index) {
      // Example: when column 2 is hovered and a column is inserted at 1, the hover moves to 3. A
      // hover of -1 is never shifted by a valid index.
      ++m_hoveringColumnHeader;
    }

    scheduleColumnWidthCheck();
    scheduleRowHeightCheck();
  }

  /**
   * Removes the given column from the grid.
   * 
   * @param index zero based column index
   */
  protected void removeColumn(final int index) {
    // clear hover if the removed column is hovered:
    if (index == m_hoveringColumnHeader) {
      // This must run before the table column is removed, while the hovered column still exists
      // for the style removal and its range assertion.
      setColumnHeaderHover(-1);
    }

    // propagate to cell table:
    m_table.removeColumn(index);
    // The statistic is removed after the table column, so both counts agree again before anything
    // below reads getColumnCount.
    m_columns.remove(index); // removes the column from the statistics

    // update hovering index if another column header was removed:
    if (m_hoveringColumnHeader > index) {
      // Example: when column 4 is hovered and column 2 is removed, the hover moves to 3.
      --m_hoveringColumnHeader;
    }

    scheduleColumnWidthCheck();
    scheduleRowHeightCheck();
  }

  /** @return the actual number of columns (header widget count) */
  public final int getColumnCount() {
    final int count = m_table.getColumnCount();
    // Column statistics and table columns must always have the same size. Every insert and remove
    // updates both.
    assert count == m_columns.size();
    return count;
  }

  /** @return total width of the grid (sum of all column widths) */
  public int getWidth() {
    // This sums the table's current column widths, so it can differ from m_width, which holds the
    // last total set by checkColumnWidth.
    int width = 0;
    for (int i = 0; i < getColumnCount(); ++i) {
      width += m_table.getColumnWidth(i);
    }
    return width;
  }

  /**
   * Returns the effective pixel width to represent the given column.
   * 
   * @param column column index
   * @return column display width, in pixels
   */
  public final int getColumnWidth(final int column) {
    // This returns the stored statistic, not a measured width.
    return m_columns.get(column).getWidth();
  }

  /**
   * Calculates the desired column width to accommodate all data already received.
   * 
   * @param column column index
   * 
   * @return column width, in pixels
   */
  protected abstract int getDesiredColumnWidth(final int column);

  /**
   * Checks all columns to adjust any required resizing to their desired width.
   */
  protected void checkColumnWidth() {
    // This works in two passes: all desired widths are measured first and then applied, so
    // measuring does not interleave with width changes. Example: desired widths of 80 and 120 give
    // a total of 200, which becomes the table width.
    int total = 0;
    final ArrayList<Integer> widths = new ArrayList<Integer>();

    for (int col = 0; col < getColumnCount(); ++col) {
      // measure the current column estimate:
      final int width = getDesiredColumnWidth(col);
      assert width >= 0;

      // the checks and widget layout must be done later, to avoid duplicate reflows:
      widths.add(width);
      total += width;
    }

    for (int col = 0; col < getColumnCount(); ++col) {
      final int width = widths.get(col);
      // change statistics to reflect the new width estimations:
      if (width != getTable().getColumnWidth(col)) {
        // The comparison is against the table's current width. The statistic is written only when
        // the table width changes as well.
        m_columns.get(col).setWidth(width);
        getTable().setColumnWidth(col, width);
      }
    }

    // The listener fires only when the sum of desired widths changes, not when columns merely
    // trade widths between them.
    if (m_width != total) {
      m_width = total;
      getTable().setWidth(m_width);
      if (m_tableWidthChangeListener != null) {
        m_tableWidthChangeListener.onTableWidthChanged(this);
      }
    }
  }

  /**
   * Table methods
   * 
   * @return underlying renderer table
   */
  protected final T getTable() {
    return m_table;
  }

  // -----------------------------------------------------------------------------------------------
  // Widgets
  // -----------------------------------------------------------------------------------------------

  /**
   * Sets a column header widget.
   * 
   * @param column column index
   * @param widget column header widget
   */
  protected void setHeaderWidget(final int column, final Widget widget) {
    m_table.setWidget(SECTION_HEADER, 0, column, widget);
    scheduleColumnWidthCheck();
    scheduleRowHeightCheck();
  }

  /** @return desired header cell content widget */
  protected final Widget getHeaderWidget(final int column) {
    return m_table.getWidget(SECTION_HEADER, 0, column);
  }

  /**
   * Sets a column filter widget.
   * 
   * @param column column index
   * @param widget column filter widget
   */
  protected void setFilterWidget(final int column, final Widget widget) {
    m_table.setWidget(SECTION_HEADER, 1, column, widget);
    scheduleColumnWidthCheck();
    scheduleRowHeightCheck();
  }

  /** @return desired filter cell content widget */
  protected final Widget getFilterWidget(final int column) {
    return m_table.getWidget(SECTION_HEADER, 1, column);
  }

  /**
   * Sets a data cell widget.
   * 
   * @param row row index
   * @param column column index
   * @param widget data cell content widget
   */
  protected void setDataWidget(final int row, final int column, final Widget widget) {
    // Out-of-range rows are ignored, and no check is scheduled for them.
    if (row >= 0 && row < getRowCount()) {
      m_table.setWidget(SECTION_DATA, row, column, widget);
      scheduleColumnWidthCheck();
      scheduleRowHeightCheck();
    }
  }

  /** @return desired data cell content widget */
  protected final Widget getDataWidget(final int row, final int column) {
    // Out-of-range rows give null and never reach the table.
    return row >= 0 && row < getRowCount() ? m_table.getWidget(SECTION_DATA, row, column) : null;
  }

  /**
   * Sets a footer widget.
   * 
   * @param column column index
   * @param widget column footer widget
   */
  protected void setFooterWidget(final int column, final Widget widget) {
    m_table.setWidget(SECTION_FOOTER, 0, column, widget);
    scheduleColumnWidthCheck();
    scheduleRowHeightCheck();
  }

  /** @return desired total cell content widget */
  protected final Widget getFooterWidget(final int column) {
    return m_table.getWidget(SECTION_FOOTER, 0, column);
  }

  // -----------------------------------------------------------------------------------------------
  // Filter row
  // -----------------------------------------------------------------------------------------------

  /** @return true if the filter row is visible */
  protected boolean isFilterVisible() {
    return m_filterVisible;
  }

  /**
   * Changes the visibility state of the filter row. The visibility is set only if there is a
   * change.
   * 
   * @param visible true to display the filter row, false otherwise
   */
  final void setFilterVisible(final boolean visible) {
    if (m_filterVisible != visible) {
      m_filterVisible = visible;
      // Row 1 of the header section is the filter row. It is hidden by a style rather than
      // removed, so its widgets stay in place.
      m_table.setRowStyleName(SECTION_HEADER, 1, "Hidden", !m_filterVisible);
      scheduleLayoutUpdate();
    }
  }

  // -----------------------------------------------------------------------------------------------
  // Footer row
  // -----------------------------------------------------------------------------------------------

  /** @return true if the footer row is visible */
  protected boolean isFooterVisible() {
    return m_footerVisible;
  }

  /**
   * Changes the visibility state of the footer row. The visibility is set only if there is a
   * change.
   * 
   * @param visible true to display the footer row, false otherwise
   */
  final void setFooterVisible(final boolean visible) {
    // The field starts true, so the constructor's call with false is a real change and applies the
    // Hidden style. With an initial false that call would do nothing.
    if (m_footerVisible != visible) {
      m_footerVisible = visible;
      m_table.setRowStyleName(SECTION_FOOTER, 0, "Hidden", !m_footerVisible);
      scheduleLayoutUpdate();
    }
  }

  // -----------------------------------------------------------------------------------------------
  // Data
  // -----------------------------------------------------------------------------------------------

  /**
   * Sets the actual number of rows in the grid. Existing row data is retained. New rows are added
   * at the end.
   * 
   * @param count new row count, must be greater or equal to zero.
   */
  public void setRowCount(final int count) {
    assert count >= 0;

    // clear statistics of rows removed next:
    while (m_rows.size() > count) {
      // Rows are always taken from the end, so index count is the next row to drop. Its height is
      // subtracted so that m_dataRowHeight stays the sum of the remaining rows, and it leaves drag
      // and drop before it is discarded.
      final RowData row = m_rows.get(count);
      m_dataRowHeight -= row.getHeight();
      row.unregisterDragDrop();
      m_rows.remove(count);
    }

    // change number of items:
    m_table.setRowCount(SECTION_DATA, count);

    // rebuild statistics for new rows:
    while (m_rows.size() < count) {
      // This runs after the table row count is raised, so the table row already exists when its id
      // is set.
      final int index = m_rows.size();
      updateRowId(index);

      final RowData row = new RowData(index);
      m_rows.add(row);

      // A detached grid registers its rows later in onAttach, which registers every row.
      if (isAttached()) {
        row.registerDragDrop();
      }
    }

    // re-calculate the space for the filler row:
    scheduleFillerUpdate();
  }

  @Override
  protected void onAttach() {
    super.onAttach();

    // The grid-wide drop target registers before the rows. onDetach unregisters in the reverse
    // order.
    m_dropTarget.registerDragDrop();
    for (RowData row : m_rows) {
      row.registerDragDrop();
    }
  }

  @Override
  protected void onDetach() {
    for (RowData row : m_rows) {
      row.unregisterDragDrop();
    }
    m_dropTarget.unregisterDragDrop();

    super.onDetach();
  }

  /**
   * Updates the row Id attribute, according to the grid Id.
   * 
   * @param index zero based row index
   */
  private void updateRowId(final int index) {
    final String id = getId();
    // Example: grid id "orders" gives row 3 the id "orders-3". Otherwise null is passed as the row
    // id.
    m_table.setRowId(SECTION_DATA, index, StringUtils.isNotEmpty(id) ? id + "-" + index : null);
  }

  // -----------------------------------------------------------------------------------------------
  // Row height
  // -----------------------------------------------------------------------------------------------

  /** @return number of actual rows in the grid */
  public final int getRowCount() {
    return m_rows.size();
  }

  /** Verifies if any row has changed height, and triggers listeners if needed. */
  protected void checkRowHeight() {
    // Without a listener nothing is checked. This method only reports differences and never
    // changes a height itself.
    if (m_rowHeightChangeListener != null) {
      final ArrayList<Integer> changed_rows = new ArrayList<Integer>();

      // check for header row height change:
      if (getDesiredRowHeight(ROW_HEADER) != m_headerRowHeight) {
        changed_rows.add(ROW_HEADER);
      }

      // check for filter row height change:
      if (getDesiredRowHeight(ROW_FILTER) != m_filterRowHeight) {
        changed_rows.add(ROW_FILTER);
      }

      // Stored heights start at 0, so the first check reports every row whose desired height is
      // not 0.
      for (int row = 0; row < getRowCount(); ++row) {
        final int height = getDesiredRowHeight(row);
        if (height != m_rows.get(row).getHeight()) {
          changed_rows.add(row);
        }
      }

      // check for totals row height change:
      if (getDesiredRowHeight(ROW_TOTALS) != m_totalsRowHeight) {
        changed_rows.add(ROW_TOTALS);
      }

      if (!changed_rows.isEmpty()) {
        m_rowHeightChangeListener.onRowHeightChanged(this, changed_rows);
      }
    }
  }

  /**
   * Sets the height of a row.
   * 
   * @param row row source index
   * @param height row height (pixels)
   * @param fireEvents true to fire row change event
   */
  public void setRowHeight(final int row, final int height, final boolean fireEvents) {
    boolean changed = false;

    // update row height (if different):
    if (height >= 0) {
      // Negative heights, and row indexes that are neither pseudo rows nor within the data range,
      // are ignored and change nothing.
      if (row == ROW_HEADER) {
        if (height != m_headerRowHeight) {
          m_headerRowHeight = height;
          m_table.setRowHeight(SECTION_HEADER, 0, height);
          changed = true;
        }
      }
      else if (row == ROW_FILTER) {
        if (height != m_filterRowHeight) {
          m_filterRowHeight = height;
          m_table.setRowHeight(SECTION_HEADER, 1, height);
          changed = true;
        }
      }
      else if (row == ROW_TOTALS) {
        if (height != m_totalsRowHeight) {
          m_totalsRowHeight = height;
          m_table.setRowHeight(SECTION_FOOTER, 0, height);
          changed = true;
        }
      }
      else if (row >= 0 && row < getRowCount()) {
        final int curHeight = m_rows.get(row).getHeight();
        if (height != curHeight) {
          // Example: a row going from 20 to 30 px adds 10 to m_dataRowHeight. This keeps it the
          // sum of all data row heights, which setFillerSpace averages.
          m_dataRowHeight += height - curHeight;
          m_rows.get(row).setHeight(height);
          m_table.setRowHeight(SECTION_DATA, row, height);
          changed = true;
        }
      }
    }

    // The layout update is scheduled on any change, even when fireEvents is false.
    if (changed) {
      // changing a row height fires a layout change:
      scheduleLayoutUpdate();

      if (fireEvents && m_rowHeightChangeListener != null) {
        m_rowHeightChangeListener.onRowHeightChanged(this, Arrays.asList(row));
      }
    }
  }

  /**
   * Handle the state change of the hover row. Changes the hovering state according to the given
   * row.
   * 
   * @param row zero based row index of the hovering row, or -1 if no row is hovering
   */
  final void onRowHover(final int row) {
    // The row is not range checked. A value of -1 means no row is hovered.
    if (m_hoveringRow != row) {
      if (m_hoveringRow != -1) {
        m_table.setRowStyleName(SECTION_DATA, m_hoveringRow, "hover", false);
      }

      m_hoveringRow = row;

      if (m_hoveringRow != -1) {
        m_table.setRowStyleName(SECTION_DATA, m_hoveringRow, "hover", true);
      }
    }
  }

  public final void setRowSelected(final int section, final int row, final boolean selected) {
    m_table.setRowStyleName(section, row, "selected", selected);
  }

  public final void setRowColor(final int section, final int row, final String color) {
    // Missing rows are ignored. A null color clears the background.
    final Element rowElement = getRowElement(section, row);
    if (rowElement != null) {
      if (color != null) {
        rowElement.getStyle().setBackgroundColor(color);
      }
      else {
        rowElement.getStyle().clearBackgroundColor();
      }
    }
  }

  public final GridFlexTable.Cell getCell(final Element td) {
    return m_table.getCell(td);
  }

  public final Element getCellElement(final int section, final int row, final int column) {
    return m_table.getCellElement(section, row, column);
  }

  public final Element getRowElement(final int section, final int rowIndex) {
    final Widget row = m_table.getRow(section, rowIndex);
    return row != null ? row.getElement() : null;
  }

  public final Element getSectionElement(int section) {
    return m_table.getSectionElement(section);
  }

  // -----------------------------------------------------------------------------------------------
  // Column resize
  // -----------------------------------------------------------------------------------------------

  /**
   * Changes the column width (in absolute pixel). The call is propagated to the underlying
   * {@link GridFlexTable}.
   * 
   * @param column zero based column index
   * @param pxWidth new column width, in pixels
   */
  protected void setColumnWidth(final int column, final int pxWidth) {
    // The width is set directly without scheduling a column width check. A later check replaces it
    // whenever the desired width differs.
    m_columns.get(column).setWidth(pxWidth);
    m_table.setColumnWidth(column, pxWidth);
  }

  /**
   * Tells if the column width must be automatically adjusted when the page layout changes.
   * 
   * @param column zero based column index
   * @return true to adjust the column width when the page is resized; false otherwise.
   */
  protected boolean isColumnAutoWidth(final int column) {
    return m_columns.get(column).isAutoWidth();
  }

  // -----------------------------------------------------------------------------------------------
  // CSS Styling
  // -----------------------------------------------------------------------------------------------

  /** Add or removes a stylename on the given column */
  protected final void setColumnStyleName(final int column, final String styleName,
                                          final boolean add) {
    m_table.setColumnStyleName(column, styleName, add);
  }

  // -----------------------------------------------------------------------------------------------
  // Layout
  // -----------------------------------------------------------------------------------------------

  /** Schedules the update of the table layout and styles. */
  protected void scheduleLayoutUpdate() {
    m_layoutUpdateCmd.schedule();
  }

  private void scheduleFillerUpdate() {
    m_fillerUpdateCmd.schedule();
  }

  private void scheduleColumnWidthCheck() {
    m_columnWidthCheckCmd.schedule();
  }

  private void scheduleRowHeightCheck() {
    m_rowHeightCheckCmd.schedule();
  }

  /**
   * Updates the grid display to adopt the current grid position and size.
   * 
   */
  protected abstract void updateLayout();

  /**
   * Moves the filler position and fills the gap between the visible bottom of the scroll port and
   * the actual bottom of the table.
   */
  protected abstract void updateFiller();

  /**
   * Calculates the desired row height.
   * 
   * @param row row source index, or one of the pseudo row indexes {@link #ROW_HEADER},
   *          {@link #ROW_FILTER}, {@link #ROW_TOTALS}
   * @return row height, in pixels
   */
  public abstract int getDesiredRowHeight(final int row);

  /**
   * Calculates the desired auto-width to adopt the column final width in pixel, to better fit
   * contents.
   * 
   * @param column column index
   * @return auto-width, in pixel
   */
  public abstract int getColumnAutoWidth(final int column);

  /**
   * Extends the table filler (used to cover room below the last data row) to cover the given size.
   * 
   * @param size total size
   */
  protected void setFillerSpace(final int size) {
    // use a minimum row height as a base to calculate the number of filler
    // rows, and use the global average row height:
    final int avgRowHeight = (getRowCount() == 0) ? 24 : Math.max(24, m_dataRowHeight / getRowCount());
    // Example: 10 data rows totalling 300 px give an average of 30, so a size of 100 yields 3
    // filler rows. With no data rows, or an average under 24, the base of 24 applies, and 100 / 24
    // truncates to 4 rows covering 96 px.
    final int newRowCount = size / avgRowHeight;

    int oldRowCount = getTable().getRowCount(SECTION_FILLER);
    // A size of minus one average row height or less gives a negative count. That count is
    // skipped, so the current filler rows are kept.
    if (newRowCount >= 0) {
      getTable().setRowCount(SECTION_FILLER, newRowCount);
    }

    // if the filler row height changed, all filler rows are updated:
    if (m_fillerRowHeight != avgRowHeight) {
      // Resetting the start index makes the loop below set the height of every filler row.
      // Otherwise only rows added by this call get a height, since the existing ones already carry
      // the current one.
      oldRowCount = 0;
      m_fillerRowHeight = avgRowHeight;
    }

    // update filler rows:
    final int actualRowCount = getTable().getRowCount(SECTION_FILLER);
    // When the row count shrank or stayed the same and the height is unchanged, this loop does
    // nothing.
    for (int i = oldRowCount; i < actualRowCount; ++i) {
      getTable().setRowHeight(SECTION_FILLER, i, m_fillerRowHeight);
    }
  }

  @Override
  public void onResize() {
    super.onResize();

    // A resize schedules filler, column width and row height checks, but not a layout update.
    scheduleFillerUpdate();
    scheduleColumnWidthCheck();
    scheduleRowHeightCheck();
  }

  /**
   * Changes the drag listener to the new listener. All rows are adapted to reflect the change.
   * 
   * @param listener drag listener, may be null
   */
  public void setDragListener(final DataGridRenderer.DragListener listener) {
    if (m_dragListener != listener) {
      // Registrations change only on a null to non-null or non-null to null transition; swapping
      // one listener for another keeps the existing registrations. While the grid is detached only
      // the field changes, and onAttach registers according to it.
      if (isAttached()) {
        if (m_dragListener == null) {
          // listener set from null to non-null:
          for (RowData row : m_rows) {
            DragDropHandler.getInstance().registerDragSource(row);
          }
        }
        else {
          if (listener == null) {
            // listener set from non-null to null:
            for (RowData row : m_rows) {
              DragDropHandler.getInstance().unregisterDragSource(row);
            }
          }
        }
      }

      // change the listener last:
      m_dragListener = listener;
    }
  }

  /**
   * Changes the drop listener to the new listener. All rows are adapted to reflect the change.
   * 
   * @param listener drop listener, may be null
   */
  public void setDropListener(final DataGridRenderer.DropListener listener) {
    if (m_dropListener != listener) {
      if (isAttached()) {
        if (m_dropListener == null) {
          // listener set from null to non-null:
          DragDropHandler.getInstance().registerDropTarget(m_dropTarget);
          // The grid drop target registers before the rows and unregisters after them, matching
          // onAttach and onDetach.
          for (RowData row : m_rows) {
            DragDropHandler.getInstance().registerDropTarget(row);
          }
        }
        else {
          if (listener == null) {
            // listener set from non-null to null:
            for (RowData row : m_rows) {
              DragDropHandler.getInstance().unregisterDropTarget(row);
            }
            DragDropHandler.getInstance().unregisterDropTarget(m_dropTarget);
          }
        }
      }

      // change the listener last:
      m_dropListener = listener;
    }
  }

  /**
   * Scrolls the table to make <code>row</code> visible.
   * 
   * @param row The source row index.
   */
  public void makeRowVisible(final int row) {
    // Rows missing from the table are ignored.
    final Widget r = getTable().getRow(SECTION_DATA, row);
    if (r != null) {
      r.getElement().scrollIntoView();
    }
  }

  /**
   * @return true if updates are scheduled
   */
  boolean isUpdatesScheduled() {
    // This is true while any of the four deferred updates is still pending.
    return m_layoutUpdateCmd.isScheduled() || m_fillerUpdateCmd.isScheduled()
           || m_columnWidthCheckCmd.isScheduled() || m_rowHeightCheckCmd.isScheduled();
  }
}
