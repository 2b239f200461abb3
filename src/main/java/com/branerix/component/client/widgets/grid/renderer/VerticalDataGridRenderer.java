/*
 * Renders a transposed data grid as four linked tables stacked top to bottom in a layout panel: a
 * row header, a frozen data table, a scrollable data table inside a vertically scrolling panel,
 * and a row footer, with a status panel below and a zero-size hidden panel. Most grid-level calls
 * are sent on to all four tables, and listeners keep their horizontal scroll positions and row
 * heights in step. Layout and row-height passes are coalesced through single-shot commands, and
 * makeRowVisible waits in a post-update queue until no update is pending. Browser events are
 * mapped to grid-level indices, with frozen columns first, scrollable columns next, the footer
 * after them and header columns negative, and are turned into selection, navigation, column-move
 * and row-count events.
 */
package com.branerix.component.client.widgets.grid.renderer;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style.Overflow;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.ScrollEvent;
import com.google.gwt.event.dom.client.ScrollHandler;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.utils.SingleShotCommand;
import com.branerix.component.client.widgets.events.ColumnMoveEvent;
import com.branerix.component.client.widgets.events.RecordNavigationEvent;
import com.branerix.component.client.widgets.events.RowCountChangeEvent;
import com.branerix.component.client.widgets.events.RowHeaderClickEvent;
import com.branerix.component.client.widgets.events.RowSelectionEvent;
import com.branerix.component.client.widgets.grid.DataGridRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VerticalDataGridRenderer extends DataGridRenderer {

  /**
   * NONE while idle; MOVE from a left press on a scrollable column header, when moving is allowed,
   * until the next mouse up.
   */
  private static enum DragType {
    NONE,
    MOVE
  }

  /**
   * Root panel; all children are positioned in pixels, provisionally by the constructor and then
   * by updateTableLayout.
   */
  private final LayoutPanel m_panel = new LayoutPanel();
  /**
   * Zero-size container at the origin that holds widgets added through addHiddenWidget.
   */
  private final FlowPanel m_hiddenPanel = new FlowPanel();
  private final VerticalHeaderTable m_rowHeader = new VerticalHeaderTable();
  private final VerticalDataTable m_frozen = new VerticalDataTable();
  private final VerticalDataTable m_scrollable = new VerticalDataTable();
  private final VerticalFooterTable m_rowFooter = new VerticalFooterTable();
  private final SimplePanel m_scrollablePanel = new SimplePanel();
  private final SimplePanel m_statusPanel = new SimplePanel();
  private ContextMenuCallback m_contextMenuCallback = null;
  private boolean m_columnMoveAllowed = false;
  private DragType m_dragType = DragType.NONE;
  /**
   * Grid-level index of the column being dragged, or -1 when no drag is active; moveColumn updates
   * it so it follows the moved column.
   */
  private int m_dragColumn = -1;
  /**
   * From and count are recorded on the first effective move of a drag and To on every move; mouse
   * up fires a ColumnMoveEvent only if From and To differ, then resets all three.
   */
  private int m_moveColumnFrom = -1, m_moveColumnCount = 0, m_moveColumnTo = -1;
  /**
   * Last value reported through RowCountChangeEvent, so the event fires only on change.
   */
  private int m_visibleRowCount = 0;
  /**
   * Rows reported by any table since the last updateRowHeights pass; the set drops duplicates.
   */
  private Set<Integer> m_changedRows = new HashSet<Integer>();
  /**
   * Commands that must wait until no layout or table update is pending; drained in FIFO order.
   */
  private final List<Command> m_postUpdateCommands = new ArrayList<Command>();
  /**
   * Layout requests go through scheduleTableLayout; isUpdatesScheduled checks this command's
   * scheduled state.
   */
  private SingleShotCommand m_layout = new SingleShotCommand(new Scheduler.ScheduledCommand() {
    @Override
    public void execute() {
      updateTableLayout();
    }
  });
  /**
   * Scheduled by the shared row-height listener; several notifications before it runs lead to a
   * single updateRowHeights pass.
   */
  private SingleShotCommand m_updateRowHeights = new SingleShotCommand(new Scheduler.ScheduledCommand() {
    @Override
    public void execute() {
      updateRowHeights();
    }
  });

  public VerticalDataGridRenderer() {
    // attach widgets
    m_panel.add(m_hiddenPanel);
    m_panel.add(m_statusPanel);
    m_panel.add(m_rowFooter);
    m_panel.add(m_scrollablePanel);
    m_panel.add(m_frozen);
    m_panel.add(m_rowHeader);
    initWidget(m_panel);
    addStyleName("VerticalDataGrid");
    // Vertical overflow scrolls the scrollable table; horizontal overflow is hidden because the
    // tables' own horizontal positions are linked below.
    m_scrollablePanel.getElement().getStyle().setOverflowY(Overflow.AUTO);
    m_scrollablePanel.getElement().getStyle().setOverflowX(Overflow.HIDDEN);
    m_scrollablePanel.add(m_scrollable);
    m_statusPanel.addStyleName("Status");
    m_frozen.addStyleName("Frozen");

    // link tables
    linkHScrollElements(m_rowHeader, m_scrollable, m_frozen, m_rowFooter);
    linkRowHeights(m_rowHeader, m_scrollable, m_frozen, m_rowFooter);
    // The frozen and scrollable tables' widths are their heights in this stacked layout, so a
    // width change must redo the layout.
    GridTable.TableWidthChangeListener tableWidthChangeListener = new GridTable.TableWidthChangeListener() {
      @Override
      public void onTableWidthChanged(GridTable<?> source) {
        scheduleTableLayout();
      }
    };
    m_scrollable.setTableWidthChangeListener(tableWidthChangeListener);
    m_frozen.setTableWidthChangeListener(tableWidthChangeListener);

    // listen to events
    sinkEvents(Event.ONCLICK | Event.ONDBLCLICK | Event.MOUSEEVENTS | Event.ONKEYDOWN | Event.ONCONTEXTMENU);

    // compute layout parameters
    int header_width = m_rowHeader.getWidth();

    // position widgets
    m_hiddenPanel.setSize("0", "0");
    // The hidden panel is pinned at 0x0 at the origin.
    m_panel.setWidgetLeftWidth(m_hiddenPanel, 0.0, Unit.PX, 0.0, Unit.PX);
    m_panel.setWidgetTopHeight(m_hiddenPanel, 0.0, Unit.PX, 0.0, Unit.PX);
    m_panel.setWidgetLeftRight(m_statusPanel, 0.0, Unit.PX, 0.0, Unit.PX);
    m_panel.setWidgetTopBottom(m_rowFooter, 0.0, Unit.PX, 0.0, Unit.PX);
    m_panel.setWidgetTopHeight(m_rowHeader, 0.0, Unit.PX, header_width, Unit.PX);
    m_panel.setWidgetLeftRight(m_rowHeader, 0.0, Unit.PX, 0.0, Unit.PX);
    m_panel.setWidgetLeftRight(m_frozen, 0.0, Unit.PX, 0.0, Unit.PX);
    m_panel.setWidgetLeftRight(m_scrollablePanel, 0.0, Unit.PX, 0.0, Unit.PX);
    m_panel.setWidgetLeftRight(m_rowFooter, 0.0, Unit.PX, 0.0, Unit.PX);

    // The first real layout runs from the scheduled command once the widget has a client size.
    scheduleTableLayout();
  }

  /**
   * One listener instance is shared by all given tables; it only records the rows and schedules a
   * single pass, so updates from several tables in the same cycle are merged.
   */
  private void linkRowHeights(final GridTable<?>... tables) {
    // create a simple listener on all of the given tables
    GridTable.RowHeightChangeListener rowHeightChangeListener = new GridTable.RowHeightChangeListener() {
      @Override
      public void onRowHeightChanged(GridTable<?> source, List<Integer> rows) {
        m_changedRows.addAll(rows);
        m_updateRowHeights.schedule();
      }
    };

    // add the listener to all of the given tables
    for( GridTable<?> table: tables ) {
      table.setRowHeightChangeListener(rowHeightChangeListener);
    }
  }

  /**
   * For each changed row, takes the largest desired height across all four tables and applies it
   * to all of them so the row lines up in every section. Example: desired heights 20, 35, -1 and
   * 28 give 35 for every table.
   */
  private void updateRowHeights() {
    GridTable<?>[] tables = new GridTable<?>[] {
        m_rowHeader,
        m_scrollable,
        m_frozen,
        m_rowFooter
    };

    // get the desired height for each row
    Map<Integer,Integer> heights = new HashMap<Integer,Integer>();
    for( int row: m_changedRows ) {
      // Starting at -1 means a row for which no table reports a positive height is skipped below.
      int height = -1;
      for( GridTable<?> table: tables ) {
        height = Math.max(height, table.getDesiredRowHeight(row));
      }
      heights.put(row, height);
    }
    // The set is cleared before heights are applied, and the loop below iterates the copied map,
    // so rows reported while setting heights land in a fresh set for the next pass.
    m_changedRows.clear();

    // set the given heights for each row
    for( Map.Entry<Integer,Integer> entry: heights.entrySet() ) {
      int row = entry.getKey();
      int height = entry.getValue();
      if( height > 0 ) {
        for( GridTable<?> table: tables ) {
          table.setRowHeight(row, height, false);
        }
      }
    }
  }

  /**
   * Any scroll of one panel copies its horizontal position to all other panels; the source itself
   * is skipped.
   */
  private static void linkHScrollElements(final ScrollPanel... panels) {
    ScrollHandler handler = new ScrollHandler() {
      @Override
      public void onScroll(ScrollEvent event) {
        ScrollPanel source = (ScrollPanel)event.getSource();
        for( ScrollPanel panel: panels ) {
          if( panel != source ) {
            panel.setHorizontalScrollPosition(source.getHorizontalScrollPosition());
          }
        }
      }
    };
    for( ScrollPanel panel: panels ) {
      panel.addScrollHandler(handler);
    }
  }

  private void setVisibleRowCount(int rowCount) {
    // validate
    rowCount = Math.max(0, rowCount);

    // set
    if( m_visibleRowCount != rowCount ) {
      m_visibleRowCount = rowCount;
      fireEvent(new RowCountChangeEvent(m_visibleRowCount));
    }
  }

  @Override
  public void insertFrozenColumn(int index, Widget header, int width, boolean autoWidth) {
    // Frozen columns never auto-size: autoWidth is passed as false.
    m_frozen.insertColumn(index, header, width, false, false);
    scheduleTableLayout();
  }

  @Override
  public void removeFrozenColumn(int index) {
    m_frozen.removeColumn(index);
    scheduleTableLayout();
  }

  @Override
  public void insertScrollableColumn(int index, Widget header, int width, boolean autoWidth) {
    m_scrollable.insertColumn(index, header, width, autoWidth, false);
    scheduleTableLayout();
  }

  @Override
  public void removeScrollableColumn(int index) {
    m_scrollable.removeColumn(index);
    scheduleTableLayout();
  }

  @Override
  public void insertHeaderColumn(int index, Widget header, int width) {
    // Header columns change the header's extent and thus the stacking, so layout is rescheduled;
    // the data widget setters below leave layout to the width and row-height listeners.
    m_rowHeader.insertColumn(index, header, width, false, false);
    scheduleTableLayout();
  }

  @Override
  public void removeHeaderColumn(int index) {
    m_rowHeader.removeColumn(index);
    scheduleTableLayout();
  }

  @Override
  public void setHeaderDataWidget(int row, int column, Widget widget) {
    m_rowHeader.setDataWidget(row, column, widget);
    scheduleTableLayout();
  }

  @Override
  public void setScrollableDataWidget(int row, int column, Widget widget) {
    m_scrollable.setDataWidget(row, column, widget);
  }

  @Override
  public void setScrollableFooterWidget(int column, Widget widget) {
    m_scrollable.setFooterWidget(column, widget);
  }

  @Override
  public void setScrollableFilterWidget(int column, Widget widget) {
    m_scrollable.setFilterWidget(column, widget);
  }

  @Override
  public void setFrozenDataWidget(int row, int column, Widget widget) {
    m_frozen.setDataWidget(row, column, widget);
  }

  @Override
  public void setFrozenFooterWidget(int column, Widget widget) {
    m_frozen.setFooterWidget(column, widget);
  }

  @Override
  public void setFrozenFilterWidget(int column, Widget widget) {
    m_frozen.setFilterWidget(column, widget);
  }

  @Override
  public void setRowSelected(int rowIndex, boolean selected) {
    // Section 1 is the data section, the same section that click, hover and context-menu handling
    // treat as rows.
    m_rowHeader.setRowSelected(1, rowIndex, selected);
    m_frozen.setRowSelected(1, rowIndex, selected);
    m_scrollable.setRowSelected(1, rowIndex, selected);
    m_rowFooter.setRowSelected(1, rowIndex, selected);
  }

  @Override
  public void setRowColor(int rowIndex, String color) {
    m_rowHeader.setRowColor(1, rowIndex, color);
    m_frozen.setRowColor(1, rowIndex, color);
    m_scrollable.setRowColor(1, rowIndex, color);
    m_rowFooter.setRowColor(1, rowIndex, color);
  }

  @Override
  public void setRowHeaderFocused(int rowIndex, boolean focused) {
    // Focus is shown only on the row header.
    m_rowHeader.setRowFocused(1, rowIndex, focused);
  }

  @Override
  public void setGridSpecificWidget(Widget widget) {
    m_rowFooter.setGridSpecificWidget(widget);
  }

  @Override
  public void setFilterSpecificWidget(Widget widget) {
    m_rowFooter.setFilterSpecificWidget(widget);
  }

  @Override
  public void setFilterVisible(boolean visible) {
    m_rowHeader.setFilterVisible(visible);
    m_frozen.setFilterVisible(visible);
    m_scrollable.setFilterVisible(visible);
    m_rowFooter.setFilterVisible(visible);
  }

  /**
   * Read from the footer alone; setFilterVisible keeps all four tables in the same state.
   */
  @Override
  public boolean isFilterVisible() {
    return m_rowFooter.isFilterVisible();
  }

  @Override
  public void setFooterVisible(boolean visible) {
    m_rowHeader.setFooterVisible(visible);
    m_frozen.setFooterVisible(visible);
    m_scrollable.setFooterVisible(visible);
    m_rowFooter.setFooterVisible(visible);
  }

  @Override
  public boolean isFooterVisible() {
    // Read from the footer alone; setFooterVisible keeps all four tables in the same state.
    return m_rowFooter.isFooterVisible();
  }

  @Override
  public void setRowCount(int count) {
    m_rowHeader.setRowCount(count);
    m_frozen.setRowCount(count);
    m_scrollable.setRowCount(count);
    m_rowFooter.setRowCount(count);
  }

  @Override
  public void onResize() {
    scheduleTableLayout();
  }

  private void scheduleTableLayout() {
    m_layout.schedule();
  }

  /**
   * Runs in two phases: it first stacks the sections vertically from current sizes, then a
   * deferred command measures the scrollbar, sets horizontal margins, notifies the tables and
   * derives the visible row count.
   */
  private void updateTableLayout() {

    // get the lay out area and status widget
    final int view_width = getElement().getClientWidth();
    final int view_height = getElement().getClientHeight();
    // A zero or negative client height leaves the layout untouched and skips the deferred phase,
    // so the visible row count stays as it was.
    if( view_height <= 0 ) {
      return;
    }
    Widget status_widget = getStatusWidget();
    final int status_height = status_widget != null ? status_widget.getOffsetHeight() : 0;

    // compute realistic table sizes for the 3 data sections
    int header_height = m_rowHeader.getWidth();
    int frozen_height = m_frozen.getWidth();
    final int footer_height = m_rowFooter.getMinimalHeight();
    // The scrollable section gets its natural height, capped by the space left over. Example:
    // height 600, status 20, header 40, frozen 60, footer 30 leave 450; a natural height of 300
    // gives 300, 800 gives 450, and a negative remainder gives 0.
    int scrollable_height = Math.max(0, Math.min( m_scrollable.getWidth(), view_height - status_height - header_height - frozen_height - footer_height));

    // position widgets
    m_panel.setWidgetTopHeight(m_rowHeader, 0.0, Unit.PX, header_height, Unit.PX);
    m_panel.setWidgetTopHeight(m_frozen, header_height, Unit.PX, frozen_height, Unit.PX);
    m_panel.setWidgetTopHeight(m_scrollablePanel, header_height + frozen_height, Unit.PX, scrollable_height, Unit.PX);
    // The footer spans from the top down to the status panel.
    m_panel.setWidgetTopBottom(m_rowFooter, 0.0, Unit.PX, status_height, Unit.PX);
    m_panel.setWidgetBottomHeight(m_statusPanel, 0.0, Unit.PX, status_height, Unit.PX);

    // Deferred so that the heights just set are applied before the client width of the scrollable
    // table is measured.
    Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
      @Override
      public void execute() {
        // The difference between view width and client width is the vertical scrollbar's width,
        // counted only when there are scrollable columns and the footer's minimum height is less
        // than the view. Example: 800 minus 783 gives 17.
        int scrollbar_width = (m_scrollable.getColumnCount() > 0) && (footer_height < view_height) ? (view_width - m_scrollable.getElement().getClientWidth()) : 0;

        // position widgets
        if( LocaleInfo.getCurrentLocale().isRTL() ) {
          m_panel.setWidgetLeftRight(m_rowHeader, scrollbar_width, Unit.PX, 0.0, Unit.PX);
          m_panel.setWidgetLeftRight(m_frozen, scrollbar_width, Unit.PX, 0.0, Unit.PX);
          m_panel.setWidgetLeftRight(m_rowFooter, scrollbar_width, Unit.PX, 0.0, Unit.PX);
        } else {
          m_panel.setWidgetLeftRight(m_rowHeader, 0.0, Unit.PX, scrollbar_width, Unit.PX);
          m_panel.setWidgetLeftRight(m_frozen, 0.0, Unit.PX, scrollbar_width, Unit.PX);
          m_panel.setWidgetLeftRight(m_rowFooter, 0.0, Unit.PX, scrollbar_width, Unit.PX);
        }

        // notify resize
        m_rowHeader.onResize();
        m_frozen.onResize();
        m_rowFooter.onResize();
        m_scrollable.onResize();

        // determine how to compute the visible row count
        int rowWidth = m_rowHeader.getRowWidth();
        int width = view_width - scrollbar_width;
        width -= m_rowHeader.getSectionElement(0).getOffsetWidth();
        width -= m_rowHeader.getSectionElement(3).getOffsetWidth();
        if( rowWidth > 0 && width > 0 ) {
          setVisibleRowCount(width / rowWidth);
        }
      }
    });
  }

  @Override
  public void onBrowserEvent(Event event) {
    // The target is resolved once into a grid-level cell, or null when it lies outside all four
    // tables.
    Element target = event.getEventTarget().cast();
    GridFlexTable.Cell targetCell = getCell(target);

    switch( event.getTypeInt() ) {
    case Event.ONCLICK:
      // Only left clicks in the data section count, and only when the target is the row or cell
      // element itself or lies inside a cell element.
      if( targetCell != null && event.getButton() == Event.BUTTON_LEFT && targetCell.getSection() == 1 && (isCellElement(targetCell, target) || (!targetCell.isRow() && getCellElement(targetCell).isOrHasChild(target))) ) {
        // Negative columns come from the row header, as getCell maps them.
        if( targetCell.getColumn() < 0 ) {
          fireEvent(new RowHeaderClickEvent(targetCell.getRow()));
          event.preventDefault();
          event.stopPropagation();
        } else {
          RowSelectionEvent.SelectionType selectionType = null;
          // Ctrl alone toggles, Shift alone selects a range, and no modifier selects one row;
          // Meta, Alt or Ctrl+Shift fire nothing and leave the default action.
          if( !event.getMetaKey() && !event.getAltKey() ) {
            if( event.getCtrlKey() && !event.getShiftKey() ) {
              selectionType = RowSelectionEvent.SelectionType.TOGGLE;
            } else if( !event.getCtrlKey() && event.getShiftKey() ) {
              selectionType = RowSelectionEvent.SelectionType.RANGE;
            } else if( !event.getCtrlKey() && !event.getShiftKey() ) {
              selectionType = RowSelectionEvent.SelectionType.SINGLE;
            }
          }
          if( selectionType != null ) {
            fireEvent(new RowSelectionEvent(targetCell.getRow(), selectionType));
            event.preventDefault();
            event.stopPropagation();
          }
        }
      }
      break;
    case Event.ONMOUSEDOWN:
      // start moving a scrollable column when its header is pressed
      if( targetCell != null && event.getButton() == Event.BUTTON_LEFT && targetCell.getSection() == 0 && isDataColumn(targetCell.getColumn()) && !isFrozenColumn(targetCell.getColumn()) && targetCell.getRow() == 0 ) {
        if( m_columnMoveAllowed ) {
          m_dragType = DragType.MOVE;
          m_dragColumn = targetCell.getColumn();
        }
        event.preventDefault();
        event.stopPropagation();
      }
      break;
    case Event.ONMOUSEMOVE:
      // Without a drag, hovering a data-section cell highlights its row, and anything else passes
      // -1.
      if( m_dragType == DragType.NONE ) {
        int row = -1;
        if( targetCell != null && targetCell.getSection() == 1 ) {
          row = targetCell.getRow();
        }
        onRowHover(row);
      } else if( m_dragType == DragType.MOVE && targetCell != null && !targetCell.isRow() ) {

        // determine target column
        int column = targetCell.getColumn();

        // do not allow moving a column to frozen columns or from an origin column to another origin column
        if( column != m_dragColumn && column >= m_frozen.getColumnCount() ) {

          // get the top and the height of the current target header widget
          int top = getColumnClientY(column);
          int height = getColumnHeaderHeight(column);

          // move when the mouse is within 2/3 of the header height (upper) or beyond a third of the header height (lower)
          if( column < m_dragColumn ) {
            if( event.getClientY() - top < (height*2)/3 ) {
              moveColumn(m_dragColumn, column);
            }
          } else if( column > m_dragColumn ) {
            if( event.getClientY() - top > height/3 ) {
              moveColumn(m_dragColumn, column + getColumnSpan(column));
            }
          }
        }

        // suppress further drag & drop activities
        event.preventDefault();
        event.stopPropagation();
      }
      break;
    case Event.ONMOUSEUP:
      // Mouse up always ends the drag state, even when no drag was active.
      if( m_dragType == DragType.MOVE ) {
        if( m_moveColumnFrom != m_moveColumnTo ) {
          fireEvent(new ColumnMoveEvent(m_moveColumnFrom, m_moveColumnCount, m_moveColumnTo));
        }
      }
      m_dragType = DragType.NONE;
      m_dragColumn = -1;
      m_moveColumnFrom = -1;
      m_moveColumnTo = -1;
      m_moveColumnCount = 0;
      break;
    case Event.ONKEYDOWN:
      // the grid is transposed, so the arrow keys navigate along the other axis
      if( !event.getAltKey() && !event.getCtrlKey() && !event.getShiftKey() && !event.getMetaKey() ) {
        switch( event.getKeyCode() ) {
        case KeyCodes.KEY_LEFT:
          fireEvent(new RecordNavigationEvent(RecordNavigationEvent.Direction.UP));
          event.stopPropagation();
          break;
        case KeyCodes.KEY_UP:
          fireEvent(new RecordNavigationEvent(RecordNavigationEvent.Direction.LEFT));
          event.stopPropagation();
          break;
        case KeyCodes.KEY_RIGHT:
          fireEvent(new RecordNavigationEvent(RecordNavigationEvent.Direction.DOWN));
          event.stopPropagation();
          break;
        case KeyCodes.KEY_DOWN:
          fireEvent(new RecordNavigationEvent(RecordNavigationEvent.Direction.RIGHT));
          event.stopPropagation();
          break;
        }
      }
      break;
    case Event.ONCONTEXTMENU:
      // Only data-section targets reach the callback, and the browser menu is suppressed only when
      // the callback returns true.
      if( targetCell != null && m_contextMenuCallback != null ) {
        if( targetCell.getSection() == 1 && m_contextMenuCallback.onContextMenu(event.getClientX(), event.getClientY(), targetCell.getRow(), targetCell.getColumn()) ) {
          event.preventDefault();
          event.stopPropagation();
        }
      }
      break;
    }

    super.onBrowserEvent(event);
  }

  private void onRowHover(int row) {
    m_rowHeader.onRowHover(row);
    m_scrollable.onRowHover(row);
    m_frozen.onRowHover(row);
    m_rowFooter.onRowHover(row);
  }

  /**
   * Returns the client top of a grid-level column by summing the heights of the preceding columns
   * in its table and adding the table's absolute top. Example: with 2 frozen columns, column 5 is
   * scrollable column 3, and heights 20, 25 and 30 give top + 75.
   */
  private int getColumnClientY(int column) {
    // get the top of the given column
    VerticalDataTable table = m_frozen;
    if( !isFrozenColumn(column) ) {
      column -= m_frozen.getColumnCount();
      table = m_scrollable;
    }
    int offset = 0;
    for( int i=0; i<column; ++i ) {
      offset += table.getColumnHeight(i);
    }
    return offset + table.getAbsoluteTop();
  }

  /**
   * Sums the heights of consecutive columns that share the header widget of the given column,
   * counting from that column onward; the result is a height despite the local name.
   */
  private int getColumnHeaderHeight(int column) {
    VerticalDataTable table = m_frozen;
    if( !isFrozenColumn(column) ) {
      column -= m_frozen.getColumnCount();
      table = m_scrollable;
    }
    Widget header = table.getHeaderWidget(column);
    int width = 0;
    while( column < table.getColumnCount() && table.getHeaderWidget(column) == header ) {
      width += table.getColumnHeight(column);
      ++column;
    }
    return width;
  }

  /**
   * Tables are checked in the order frozen, scrollable, footer, header; row-level cells are
   * returned unchanged, while column cells are converted to grid indices.
   */
  private GridFlexTable.Cell getCell(Element td) {
    // check the individual grid sections
    GridFlexTable.Cell cell = m_frozen.getCell(td);
    if( cell != null ) {
      return cell;
    }

    cell = m_scrollable.getCell(td);
    if( cell != null ) {
      if( cell.isRow() ) {
        return cell;
      }
      // Scrollable columns follow the frozen ones: local 0 with 2 frozen columns becomes 2.
      return GridFlexTable.Cell.identifyCell(cell.getSection(), cell.getRow(), cell.getColumn() + m_frozen.getColumnCount());
    }

    cell = m_rowFooter.getCell(td);
    if( cell != null ) {
      if( cell.isRow() ) {
        return cell;
      }
      // Every footer cell maps to the single index just past all data columns, whatever its local
      // column.
      return GridFlexTable.Cell.identifyCell(cell.getSection(), cell.getRow(), m_frozen.getColumnCount() + m_scrollable.getColumnCount());
    }

    cell = m_rowHeader.getCell(td);
    if( cell != null ) {
      if( cell.isRow() ) {
        return cell;
      }
      // Header columns become negative: local 0 becomes -1 and local 1 becomes -2.
      return GridFlexTable.Cell.identifyCell(cell.getSection(), cell.getRow(), -cell.getColumn() - 1);
    }

    return null;
  }

  private boolean isDataColumn(int column) {
    return column >= 0 && column < m_frozen.getColumnCount() + m_scrollable.getColumnCount();
  }

  private boolean isFrozenColumn(int column) {
    return column < m_frozen.getColumnCount();
  }

  /**
   * For row-level cells, a match with the row element of the section in any of the four tables
   * counts; column cells must be the exact cell element.
   */
  private boolean isCellElement(GridFlexTable.Cell cell, Element element) {
    int section = cell.getSection();
    int row = cell.getRow();
    if( cell.isRow() ) {
      if( m_rowFooter.getRowElement(section, row) == element ) {
        return true;
      }
      if( m_scrollable.getRowElement(section, row) == element ) {
        return true;
      }
      if( m_frozen.getRowElement(section, row) == element ) {
        return true;
      }
      if( m_rowHeader.getRowElement(section, row) == element ) {
        return true;
      }
      return false;
    }
    return getCellElement(cell) == element;
  }

  /**
   * Reverses getCell's index mapping. Example: with 2 frozen and 5 scrollable columns, indices 7
   * and above go to the footer at column - 7, 2 to 6 go to the scrollable table at column - 2, 0
   * and 1 go to the frozen table, and negatives go to the header at -column - 1.
   */
  private Element getCellElement(GridFlexTable.Cell cell) {
    assert !cell.isRow();
    int section = cell.getSection();
    int row = cell.getRow();
    int column = cell.getColumn();
    int offset = m_frozen.getColumnCount() + m_scrollable.getColumnCount();
    if( column >= offset ) {
      return m_rowFooter.getCellElement(section, row, column - offset);
    }
    offset -= m_scrollable.getColumnCount();
    if( column >= offset ) {
      return m_scrollable.getCellElement(section, row, column - offset);
    }
    offset -= m_frozen.getColumnCount();
    if( column >= offset ) {
      return m_frozen.getCellElement(section, row, column - offset);
    }
    return m_rowHeader.getCellElement(section, row,  -column - 1);
  }

  /**
   * Snapshot of one scrollable column taken before it is removed; the header is kept once per
   * group by moveColumn because all columns of a group share it.
   */
  private static class ColumnBackup {
    public int width;
    public Widget filter;
    public Widget[] data;
  }

  /**
   * Returns the first grid index of the header group (consecutive columns sharing one header
   * widget) that contains the column, and clamps indices at or past the end to the total column
   * count. Example: 2 frozen and scrollable headers A, A, B map index 3 to 2.
   */
  private int alignColumnIndex(int column) {
    if( column >= m_frozen.getColumnCount() + m_scrollable.getColumnCount() ) {
      return m_frozen.getColumnCount() + m_scrollable.getColumnCount();
    }
    VerticalDataTable table = m_frozen;
    int offset = 0;
    if( !isFrozenColumn(column) ) {
      offset = m_frozen.getColumnCount();
      table = m_scrollable;
    }
    column -= offset;
    Widget header = table.getHeaderWidget(column);
    while( column > 0 && table.getHeaderWidget(column-1) == header ) {
      --column;
    }
    return column+offset;
  }

  /**
   * Returns the length of the header group containing the column. Example: with headers A, A, B
   * after 2 frozen columns, column 3 starts at local 0, extends to local 1 and gives 2.
   */
  private int getColumnSpan(int column) {
    // get start column index of origin
    int start = alignColumnIndex(column);

    // get end column index of origin
    VerticalDataTable table = m_frozen;
    if( !isFrozenColumn(start) ) {
      start -= m_frozen.getColumnCount();
      column -= m_frozen.getColumnCount();
      table = m_scrollable;
    }
    Widget header = table.getHeaderWidget(start);
    int end = column;
    while( end+1 < table.getColumnCount() && table.getHeaderWidget(end+1) == header ) {
      ++end;
    }

    // the result is the length of the whole origin
    return end-start+1;
  }

  /**
   * Moves a whole header group of scrollable columns to a new grid index by removing its columns
   * and reinserting them with their widths, filters and data widgets; frozen positions are
   * rejected with an exception.
   */
  private void moveColumn(int column, int newIndex) {
    assert m_columnMoveAllowed;

    // get the origin and target origin columns
    if( column < m_frozen.getColumnCount() ) {
      throw new IllegalArgumentException("Cannot move a frozen column");
    }
    if( newIndex < m_frozen.getColumnCount() ) {
      throw new IllegalArgumentException("Cannot move a column in between frozen columns");
    }

    // get the references to the origin column header widget
    Widget header = m_scrollable.getHeaderWidget(column-m_frozen.getColumnCount());
    int count = getColumnSpan(column);

    // notify about the original location of the column, if not already done
    if( m_moveColumnFrom == -1 ) {
      m_moveColumnFrom = column;
      m_moveColumnCount = count;
    }
    m_moveColumnTo = newIndex;

    // compute the column index ranges
    int fromStart = alignColumnIndex(column) - m_frozen.getColumnCount();
    int fromEnd = fromStart + count - 1;
    int toStart = alignColumnIndex(newIndex) - m_frozen.getColumnCount();

    // if the new location is inside the original location, do nothing
    if( toStart >= fromStart && toStart <= fromEnd ) {
      return;
    }

    // backup the origin column from the scrollable data table
    ColumnBackup[] backups = new ColumnBackup[count];
    // Each removal shifts the following columns left, so every column of the group is read and
    // removed at the same index fromStart.
    for( int i=0; i<count; ++i ) {
      // backup the column
      ColumnBackup backup = new ColumnBackup();
      backup.width = m_scrollable.getColumnWidth(fromStart);
      backup.filter = m_scrollable.getFilterWidget(fromStart);
      backup.data = new Widget[m_scrollable.getRowCount()];
      for( int j=0; j<backup.data.length; ++j ) {
        backup.data[j] = m_scrollable.getDataWidget(j, fromStart);
      }
      backups[i] = backup;

      // remove the column from the scrollable data table
      m_scrollable.removeColumn(fromStart);
    }

    // adapt index for version _after_ the origin column was removed
    if( toStart > fromStart ) {
      toStart -= count;
    }

    // re-insert the backup
    for( int i=0; i<count; ++i ) {
      ColumnBackup backup = backups[i];

      // insert the column at the new location with the new header
      m_scrollable.insertColumn(toStart+i, header, backup.width, false, false);
      m_scrollable.setFilterWidget(toStart+i, backup.filter);

      // set the data widget for each row
      for( int j=0; j<backup.data.length; ++j ) {
        m_scrollable.setDataWidget(j, toStart+i, backup.data[j]);
      }
    }

    // update the drag target so successive drag locations always have a good reference (do NOT update the from column of the event, this must be matched to a previous start event)
    if( m_dragColumn >= column && m_dragColumn < column+count ) {
      m_dragColumn = m_dragColumn - fromStart + toStart;
    }
  }

  @Override
  public void setScrollWidget(Widget widget) {
    m_rowFooter.setScrollWidget(widget);
  }

  @Override
  public Widget getScrollWidget() {
    return m_rowFooter.getScrollWidget();
  }

  @Override
  public void setContextMenuCallback(ContextMenuCallback callback) {
    m_contextMenuCallback = callback;
  }

  /**
   * Only the move flag is stored; mouse down reads it and moveColumn asserts it.
   */
  @Override
  public void setPersonalizationAllowed(boolean columnMoveAllowed, boolean columnResizeAllowed) {
    m_columnMoveAllowed = columnMoveAllowed;
  }

  @Override
  public void addHiddenWidget(Widget widget) {
    m_hiddenPanel.add(widget);
  }

  @Override
  public void removeHiddenWidget(Widget widget) {
    m_hiddenPanel.remove(widget);
  }

  @Override
  public void setDragListener(DragListener listener) {
    m_rowHeader.setDragListener(listener);
    m_frozen.setDragListener(listener);
    m_scrollable.setDragListener(listener);
    m_rowFooter.setDragListener(listener);
  }

  @Override
  public void setDropListener(DropListener listener) {
    m_rowHeader.setDropListener(listener);
    m_frozen.setDropListener(listener);
    m_scrollable.setDropListener(listener);
    m_rowFooter.setDropListener(listener);
  }

  @Override
  public void setFrozenColumnWidth(int index, int width) {
    m_frozen.setColumnWidth(index, width);
    scheduleTableLayout();
  }

  @Override
  public void setScrollableColumnWidth(int index, int width) {
    m_scrollable.setColumnWidth(index, width);
    scheduleTableLayout();
  }

  @Override
  public void setStatusWidget(Widget widget) {
    // Status height is part of the stacking, so layout is redone only when the widget actually
    // changes.
    if( widget != m_statusPanel.getWidget() ) {
      m_statusPanel.setWidget(widget);
      scheduleTableLayout();
    }
  }

  @Override
  public Widget getStatusWidget() {
    return m_statusPanel.getWidget();
  }


  /**
   * Scrolling waits until pending layout and table updates have finished, so it works on final
   * positions.
   */
  @Override
  public void makeRowVisible(final int row) {
    queuePostUpdateCommand(new Command() {
      @Override
      public void execute() {
        m_rowFooter.makeRowVisible(row);
      }
    });
  }

  /**
   * The poller runs at once: if any update is pending it defers itself again each cycle, otherwise
   * it drains the queue in FIFO order. Each call adds a poller; one that finds the queue already
   * drained does nothing, and commands queued during a drain run in the same loop.
   */
  private void queuePostUpdateCommand(Command command) {
    assert command != null;

    // add the command to the post update queue
    m_postUpdateCommands.add(command);

    // schedule the queue execution
    new Scheduler.ScheduledCommand() {
      @Override
      public void execute() {

        // if any update is still outstanding, re-schedule this command
        if( isUpdatesScheduled() ) {
          Scheduler.get().scheduleDeferred(this);
          return;
        }

        // there are no scheduled updates, execute the commands
        while( !m_postUpdateCommands.isEmpty() ) {
          Command cmd = m_postUpdateCommands.get(0);
          m_postUpdateCommands.remove(0);
          cmd.execute();
        }
      }
    }.execute();
  }

  /**
   * True while this renderer's own layout or row-height pass, or any of the four tables' own
   * updates, is still pending.
   */
  private boolean isUpdatesScheduled() {
    return m_updateRowHeights.isScheduled() || m_layout.isScheduled() || m_rowHeader.isUpdatesScheduled() || m_frozen.isUpdatesScheduled() || m_scrollable.isUpdatesScheduled() || m_rowFooter.isUpdatesScheduled();
  }

  @Override
  public int getFrozenColumnAutoWidth(int column) {
    // The reported auto width is the frozen table's current width for that column.
    return m_frozen.getColumnWidth(column);
  }

  @Override
  public int getScrollableColumnAutoWidth(int column) {
    // The reported auto width is the scrollable table's current width for that column.
    return m_scrollable.getColumnWidth(column);
  }
}
