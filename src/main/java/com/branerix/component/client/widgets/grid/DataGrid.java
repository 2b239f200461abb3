package com.branerix.component.client.widgets.grid;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasFocusHandlers;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.MouseWheelEvent;
import com.google.gwt.event.dom.client.MouseWheelHandler;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.ResizeComposite;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.user.client.ui.impl.FocusImpl;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.branerix.component.client.shortcut.ShortcutHandler;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.themes.ColorScheme;
import com.branerix.component.client.themes.ThemeDefault;
import com.branerix.component.client.themes.ThemedResources;
import com.branerix.component.client.utils.ImageUtils;
import com.branerix.component.client.utils.SuccessCallback;
import com.branerix.component.client.utils.dnd.DragData;
import com.branerix.component.client.widgets.Checkbox;
import com.branerix.component.client.widgets.HasFlexibleHeight;
import com.branerix.component.client.widgets.HasFlexibleWidth;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.HasReadOnly;
import com.branerix.component.client.widgets.HasScroll;
import com.branerix.component.client.widgets.Label;
import com.branerix.component.client.widgets.Tooltip;
import com.branerix.component.client.widgets.container.StatusBar;
import com.branerix.component.client.widgets.events.ColumnMoveEvent;
import com.branerix.component.client.widgets.events.ColumnResizeEvent;
import com.branerix.component.client.widgets.events.FilterChangeEvent;
import com.branerix.component.client.widgets.events.RecordNavigationEvent;
import com.branerix.component.client.widgets.events.RowCountChangeEvent;
import com.branerix.component.client.widgets.events.RowHeaderClickEvent;
import com.branerix.component.client.widgets.events.RowSelectionEvent;
import com.branerix.component.client.widgets.events.SortingChangeEvent;
import com.branerix.component.client.widgets.events.ViewDataChangeEvent;
import com.branerix.component.client.widgets.focus.AbstractFocusManager;
import com.branerix.component.client.widgets.focus.ArrayFocusChain;
import com.branerix.component.client.widgets.focus.FocusChain;
import com.branerix.component.client.widgets.focus.SimpleFocusChain;
import com.branerix.component.client.widgets.focus.SimpleFocusManager;
import com.branerix.component.client.widgets.grid.filter.SimpleFilter;
import com.branerix.component.client.widgets.grid.pager.SimplePager;
import com.branerix.component.client.widgets.grid.renderer.HorizontalDataGridRenderer;
import com.branerix.component.client.widgets.grid.sorter.SimpleSorter;
import com.branerix.component.client.widgets.menu.AsyncMenu;
import com.branerix.component.client.widgets.menu.Menu;
import com.branerix.component.client.widgets.menu.SimpleMenuModel;
import com.branerix.component.shared.VisualState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A grid widget combining headers, a dynamic column layout, column filters,
 * column sorting and paging.
 * <p>
 * The actual rendering is done by a {@link DataGridRenderer}, which also
 * supports frozen columns and the filter row.
 * <p>
 * Grid data is stored in 3 collections (T: datatype of the grid):
 * <ul>
 * <li> <code>m_data</code>: the master list of datarows (a List&lt;T&gt;).
 * <li> <code>m_filteredAndSortedData</code>: the rows of <code>m_data</code>
 * that passed filtering, in sorted order.
 * <li> <code>m_viewData</code>: the current page of
 * <code>m_filteredAndSortedData</code>. This is what the DataGridRenderer
 * 'sees'.
 * </ul>
 */
public class DataGrid<T> extends ResizeComposite implements HasId, HasDataRows<T>, SelectionManager.ObjectIndex<T>,
    FocusChain, HasFlexibleWidth, HasFlexibleHeight {
  /**
   * Called when the grid is right clicked. The callback is given the mouse
   * position, the object of the clicked row (or <code>null</code>) and the
   * logical index of the clicked column.
   */
  public interface ContextMenuCallback<T> {
    boolean onContextMenu(int x, int y, T obj, int column);
  }

  /**
   * A callback interface to get notifications about column personalizations
   * done by the end user.
   */
  public interface PersonalizationCallback {
    void onColumnMove(int srcIndex, int numColumns, int destIndex);
    void onColumnResize(int column, int width);
    void onFrozenCountChanged(int count);
    void onColumnsHidden(int firstColumn, int numColumns);
    void onColumnsShown(int firstColumn, int numColumns);
  }

  /**
   * Types of personalizations supported by the DataGrid. See
   * {@link DataGrid#setPersonalizationsAllowed(EnumSet, boolean)}.
   */
  public static enum Personalization {
    COLUMN_RESIZE, COLUMN_MOVE, COLUMN_FREEZE, COLUMN_HIDE
  }

  /**
   * Callback interface for when a user drags an item inside the grid.
   */
  public interface DragListener<T> {
    public DragData<?> onDragStart(T obj);
  }

  /**
   * Callback interface for when a user drags or hovers an item over the grid.
   */
  public interface DropListener<T> {
    public boolean canDrop(String dragId, T dropTarget);
    public void onDrop(DragData<?> data, T dropTarget);
  }

  public interface FocusCallback {
    public void onFocus(int row, int column);
    public void onBlur(int row, int column);
  }

  /**
   * The filter control focus chain.
   */
  private final class FilterControlFocusChain extends ArrayFocusChain {
    /**
     * Indexed by logical column. Hidden and non-filterable columns yield null, so the item count
     * always equals the column count.
     */
    @Override
    public int getItemCount() {
      return m_columns.size();
    }

    @Override
    public FilterControl getItem(int i) {
      ColumnData column = m_columns.get(i);
      return column.isVisible() ? column.getFilterControl() : null;
    }
  }

  /**
   * Focus chain for a single grid row: the row header followed by the cells
   * of the visible columns.
   */
  private final class Row extends ArrayFocusChain {
    /**
     * Hidden focusable standing in for the row header, so focus on the row
     * itself can be tracked.
     */
    private final class RowHeaderFocusable extends FocusWidget implements HasReadOnly {
      /**
       * Hidden from assistive technology; only focus and blur events are sunk.
       */
      public RowHeaderFocusable() {
        super(FocusImpl.getFocusImplForPanel().createFocusable());
        Roles.getPresentationRole().setAriaHiddenState(getElement(), true);
        sinkEvents(Event.ONFOCUS | Event.ONBLUR);
      }

      @Override
      public void onBrowserEvent(Event event) {
        // Focus is reported with a null column, so the row is recorded with column -1.
        switch (event.getTypeInt()) {
          case Event.ONFOCUS:
            onCellFocused(null, m_row, true);
            m_renderer.setRowHeaderFocused(m_row, true);
            if (m_focusManager != null) {
              // Inform the focus manager of the row header having focus.
              m_focusManager.onFocus(this);
            }
            break;

          case Event.ONBLUR:
            onCellFocused(null, m_row, false);
            m_renderer.setRowHeaderFocused(m_row, false);
            break;
        }
        super.onBrowserEvent(event);
      }

      @Override
      public boolean isReadOnly() {
        // Row header only valid 'control' to navigate to on the first row
        return m_row != 0;
      }

      /**
       * Read-only state comes from the row index and cannot be set.
       */
      @Override
      public void setReadOnly(boolean readOnly) {
        assert false;
      }
    }

    private final int m_row;
    private final RowHeaderFocusable m_rowHeader = new RowHeaderFocusable();

    // Note: cell controls can be null
    public Row(int row) {
      m_row = row;
      m_renderer.addHiddenWidget(m_rowHeader);
    }

    @Override
    public int getItemCount() {
      // We increment by one to account for the header cell.
      return m_columns.size() + 1;
    }

    /**
     * Index 0 is the row header; index i maps to logical column i - 1. Hidden columns yield null.
     */
    @Override
    public Focusable getItem(int i) {
      if (i == 0) {
        return m_rowHeader;
      }

      ColumnData column = m_columns.get(i - 1);
      return column.isVisible() ? column.getCell(m_row) : null;
    }

    /**
     * Must be called before a Row is dropped, or the renderer keeps its hidden header widget.
     */
    public void destroy() {
      m_renderer.removeHiddenWidget(m_rowHeader);
    }

    public Focusable getRowHeader() {
      return m_rowHeader;
    }
  }

  /**
   * The default size for columns.
   */
  private static final int DEFAULT_COLUMN_WIDTH = 100;

  /**
   * The CSS stylename for the DataGrid. Use
   * {@link #setStyleName(String)} or {@link #addStyleName(String)} to
   * make global styling changes to the DataGrid.
   */
  private static final String STYLENAME = "DataGrid";

  /**
   * Image resources used by this grid.
   */
  public interface ImageResources extends PageSelector.Resources {
    ImageResource menuGrid();
    ImageResource menuFilter();

    ImageResource sortAscending();
    ImageResource sortDescending();
   }

  public interface Resources extends ImageResources {
    @ThemeDefault(intValue = 20)
    int rowHeight();
  }

  public interface DefaultResources extends Resources, ThemedResources {
  }

  /**
   * Created once and shared by every grid that uses the default resources and by
   * getMinimumRowHeight.
   */
  private static final Resources DEFAULT_RESOURCES = GWT.<DefaultResources> create(DefaultResources.class);

  /**
   * Per-column state: one cell slot per view row, the filter control, the sort state, the width
   * and the visibility.
   */
  final class ColumnData {
    private final class ColumnFilterImpl implements ColumnFilter<T> {
      @Override
      public IsFilterableColumn<T> getColumn() {
        assert m_column instanceof IsFilterableColumn;
        return (IsFilterableColumn<T>) m_column;
      }

      /**
       * Reads the current filter control, so after reset() it reflects the new control.
       */
      @Override
      public FilterOperator getOperator() {
        return m_filterControl.getSelectedOperator();
      }
    }

    private final class ColumnSortingImpl implements ColumnSorting<T> {
      private SortOperator m_operator = SortOperator.NEUTRAL;

      @Override
      public IsSortableColumn<T> getColumn() {
        assert m_column instanceof ValueColumn;
        return (IsSortableColumn<T>) m_column;
      }

      @Override
      public SortOperator getOperator() {
        return m_operator;
      }

      public void setOperator(SortOperator operator) {
        assert operator != null;
        m_operator = operator;
      }
    }

    private final Column<T> m_column;

    /*
     * m_cells contains an element per row
     */
    private final List<Column.DataCell<T>> m_cells = new ArrayList<Column.DataCell<T>>();
    private final ColumnHeader m_header;
    private final FooterCell<T> m_footerCell;
    private FilterControl m_filterControl;
    private final ColumnFilterImpl m_filter;
    private final ColumnSortingImpl m_sorting;
    private String m_id = null;
    private int m_width;
    private boolean m_isVisible = true;

    /**
     * m_filter and m_sorting are fixed for the column's lifetime; either is null when the column
     * lacks that capability.
     */
    public ColumnData(Column<T> column, ColumnHeader header, int rowCount, int width) {
      m_column = column;
      m_header = header;
      m_footerCell = new FooterCell<T>(column);
      m_width = width;
      m_filter = column instanceof IsFilterableColumn ? new ColumnFilterImpl() : null;
      m_sorting = column instanceof IsSortableColumn ? new ColumnSortingImpl() : null;
      reset(rowCount);
    }

    /**
     * All cells are dropped and then padded back with nulls, so every cell is rebuilt on the next
     * refresh. For example, reset(5) on 5 cells gives 5 nulls. A new FilterControl replaces the
     * old one, and its handlers are registered on the new control.
     */
    public void reset(int rowCount) {
      setRowCount(0);

      if (m_column instanceof IsFilterableColumn) {
        assert m_filter != null;

        m_filterControl = new FilterControl((IsFilterableColumn<T>) m_column, m_resources);

        // Updates the filter; the data is only re-filtered right away when
        // instant filtering is enabled.
        m_filterControl.addFilterChangeHandler(new FilterChangeEvent.Handler() {
          @Override
          public void onFilterChange(FilterChangeEvent event) {
            // false: the data is re-filtered right away only with instant filtering.
            DataGrid.this.onFilterChange(false);
          }
        });
        m_filterControl.addFocusHandler(new FocusHandler() {
          @Override
          public void onFocus(FocusEvent event) {
            m_filterFocusManager.onFocus(m_filterControl);
            if (m_focusManager != null) {
              m_focusManager.onFocus(m_filterControl);
            }

            // Focus moved into the filter row, so no grid cell is focused
            // anymore.
            onCellFocused(null, -1, true);
            m_focusedRow = -1;
            m_focusedColumn = -1;
          }
        });
        m_filterControl.addDomHandler(new KeyDownHandler() {
          @Override
          public void onKeyDown(KeyDownEvent event) {
            switch (event.getNativeKeyCode()) {
              case KeyCodes.KEY_TAB:
                // Tab navigation within the filter row.
                m_filterFocusManager.onKeyDown(event);
                break;
              case KeyCodes.KEY_ENTER:
                if (!event.isAnyModifierKeyDown()) {
                  // Enter without modifiers always reruns the filter. stopPropagation keeps the
                  // key from bubbling to the grid's ancestors.
                  onEnterDownFilterField();
                  event.stopPropagation();
                }
                break;
            }
          }
        }, KeyDownEvent.getType());
      } else {
        m_filterControl = null;
      }

      setRowCount(rowCount);
      if (m_footerCell != null) {
        m_footerCell.reset();
      }
      // Ids are rebuilt because the filter control is new.
      updateDebugIds();
    }

    /**
     * Only valid for filterable columns; m_filterControl is null otherwise.
     */
    public void refreshFilter() {
      m_filterControl.refresh();
    }

    public int getWidth() {
      return m_width;
    }

    public ColumnHeader getHeader() {
      return m_header;
    }

    public ColumnFilter<T> getFilter() {
      return m_filter;
    }

    public ColumnSorting<T> getSorting() {
      return m_sorting;
    }

    public Column<T> getColumn() {
      return m_column;
    }

    public void setWidth(int width) {
      m_width = width;
    }

    /**
     * Pads with nulls or truncates from the end; cells are created lazily in refreshRow. For
     * example, 3 cells with count 5 gives [c0,c1,c2,null,null], and count 1 gives [c0].
     */
    public void setRowCount(final int count) {
      while (m_cells.size() > count) {
        m_cells.remove(m_cells.size() - 1);
      }
      while (m_cells.size() < count) {
        m_cells.add(null);
      }
    }

    public void setFocus(int row) {
      assert row >= 0 && row < m_cells.size();
      Column.DataCell<T> cell = m_cells.get(row);
      if (cell != null) {
        cell.setFocus(true);
      }
    }

    /**
     * Cells belong to view row positions, not to data objects, so a cell is reused for whatever
     * object lands in that row. Null data drops the cell. The focus handler captures the row
     * position.
     */
    public void refreshRow(final int row, final T data) {
      assert row >= 0 && row < m_cells.size();

      if (data != null) {
        Column.DataCell<T> cell = m_cells.get(row);
        if (cell == null) {
          final Column.DataCell<T> dataCell = createCell(row);
          if (dataCell != null) {
            dataCell.addFocusHandler(new FocusHandler() {
              @Override
              public void onFocus(FocusEvent event) {
                onCellFocused(m_column, row, true);
                if (m_focusManager != null) {
                  m_focusManager.onFocus(dataCell);
                }
              }
            });
          }
          cell = dataCell;

          m_cells.set(row, cell);
          updateCellDebugId(row);
        }

        cell.refresh(data);
      } else {
        if (m_cells.get(row) != null) {
          m_cells.set(row, null);
        }
      }
    }

    public void refreshFooter(Collection<T> data) {
      if (m_footerCell != null) {
        m_footerCell.refresh(data);
      }
    }

    public Column.DataCell<T> getCell(int row) {
      return m_cells.get(row);
    }

    public FooterCell<T> getFooterCell() {
      return m_footerCell;
    }

    private Column.DataCell<T> createCell(int row) {
      return m_column.createDataCell(row);
    }

    public FilterControl getFilterControl() {
      return m_filterControl;
    }

    /**
     * Non-sortable columns ignore this call; the header indicator is kept in step.
     */
    public void setSortOperator(SortOperator operator) {
      if (m_sorting != null) {
        m_sorting.setOperator(operator);
        m_header.setSortOperator(operator);
      }
    }

    /**
     * Non-sortable columns, which have no m_sorting, are never sorted: NEUTRAL.
     */
    public SortOperator getSortOperator() {
      return m_sorting != null ? m_sorting.getOperator() : SortOperator.NEUTRAL;
    }

    /**
     * The id is "<grid id>-<column name>", or null when either part is missing. For example, grid
     * "orders" and column "qty" give "orders-qty-header", "orders-qty-filter" and "orders-qty-3"
     * for row 3.
     */
    public void updateDebugIds() {
      final String baseId = getId();
      m_id = baseId == null || m_column.getName() == null ? null : baseId + "-" + m_column.getName();

      m_header.setId(m_id == null ? null : m_id + "-header");

      if (m_filterControl != null) {
        m_filterControl.setId(m_id == null ? null : (m_id + "-filter"));
      }

      for (int i = 0; i < m_cells.size(); ++i) {
        updateCellDebugId(i);
      }
    }

    private void updateCellDebugId(int i) {
      Column.DataCell<T> cell = m_cells.get(i);
      if (cell != null) {
        cell.setId(m_id == null ? null : (m_id + "-" + i));
      }
    }

    /**
     * Falls back from display name to name to debug id, and then to "".
     */
    public String getDisplayName() {
      if (m_column.getDisplayName() != null) {
        return m_column.getDisplayName();
      } else if (m_column.getName() != null) {
        return m_column.getName();
      } else if (m_id != null) {
        return m_id;
      }

      return "";
    }

    public boolean isVisible() {
      return m_isVisible;
    }

    public void setVisible(boolean isVisible) {
      m_isVisible = isVisible;
    }

    public boolean isAutoWidth() {
      return getColumn() instanceof HasAutoWidth && ((HasAutoWidth) getColumn()).isAutoWidth();
    }
  }

  /**
   * Reference to a HeaderColumn added to this DataGrid added via
   * {@link DataGrid#insertHeaderColumn(int, HeaderColumn)}.
   *
   */
  private final class HeaderColumnData {
    private final HeaderColumn<T> m_column;
    private final List<Widget> m_widgets = new ArrayList<Widget>();
    private String m_id = null;

    public HeaderColumnData(HeaderColumn<T> column) {
      m_column = column;
      updateDebugIds();
    }

    public void setRowCount(final int count) {
      while (m_widgets.size() > count) {
        m_widgets.remove(m_widgets.size() - 1);
      }
      while (m_widgets.size() < count) {
        m_widgets.add(null);
      }
    }

    /**
     * The widget is created lazily for non-null data; null data drops it. Focusing the widget
     * moves focus to the row header, so row focus tracking applies. The bounds check covers rows
     * removed after the widget was created.
     */
    public void refreshRow(final int row, final T data) {
      assert row >= 0 && row < m_widgets.size();

      if (data != null) {
        Widget widget = m_widgets.get(row);
        if (widget == null) {
          widget = m_column.createWidget();
          if (widget != null) {
            widget.getElement().getStyle().setProperty("verticalAlign", m_column.getVerticalAlignment().getVerticalAlignString());
            if (widget instanceof HasFocusHandlers) {
              ((HasFocusHandlers) widget).addFocusHandler(new FocusHandler() {
                @Override
                public void onFocus(FocusEvent event) {
                  if ((row >= 0) && (row < m_rows.size())) {
                    m_rows.get(row).getRowHeader().setFocus(true);
                  }
                }
              });
            }
          }

          m_widgets.set(row, widget);
          updateWidgetDebugId(row);
        }
        m_column.setValue(data, widget);

        if (widget != null) {
          String tooltip = m_column.getTooltip(data);
          if (tooltip != null) {
            tooltip = tooltip.trim();
          }
          Tooltip.setTooltip(widget, tooltip);
        }
      } else {
        if (m_widgets.get(row) != null) {
          m_widgets.set(row, null);
        }
      }
    }

    public Widget getWidget(int row) {
      return m_widgets.get(row);
    }

    public String[] getShortcuts() {
      return m_column.getShortcuts();
    }

    public HeaderColumn<T> getColumn() {
      return m_column;
    }

    /**
     * Returns false when the row has no widget, so the next column can try.
     */
    public boolean onShortcut(String shortcut, int row) {
      final Widget w = getWidget(row);
      return w != null ? m_column.onShortcut(shortcut, w) : false;
    }

    public void updateDebugIds() {
      final String baseId = getId();
      // Same scheme as ColumnData, but based on the header column's debug name.
      m_id = baseId == null || m_column.getDebugName() == null ? null : baseId + "-" + m_column.getDebugName();

      for (int i = 0; i < m_widgets.size(); ++i) {
        updateWidgetDebugId(i);
      }

      if (m_column.getHeaderWidget() != null) {
        m_column.getHeaderWidget().getElement().setId(m_id == null ? null : m_id + "-header");
      }
    }

    private void updateWidgetDebugId(int i) {
      Widget w = m_widgets.get(i);
      if (w != null) {
        w.getElement().setId(m_id == null ? null : (m_id + "-" + i));
      }
    }
  }

  /**
   * Allows for keyboard shortcuts on generic header columns.
   */
  private final class ShortcutMapper {
    /**
     * One command per shortcut is registered with the handler. Its columns are tried in insertion
     * order, and the first column that handles the shortcut wins.
     */
    private final Map<String, List<HeaderColumnData>> m_shortcuts = new HashMap<String, List<HeaderColumnData>>();

    public void registerColumn(final HeaderColumnData column) {
      for (final String shortcut : column.getShortcuts()) {
        List<HeaderColumnData> columnList = m_shortcuts.get(shortcut);
        if (columnList == null) {
          // The command closes over this list, so it also sees columns added later under the same
          // shortcut.
          final List<HeaderColumnData> columns = new ArrayList<HeaderColumnData>();
          columnList = columns;

          m_shortcuts.put(shortcut, columnList);

          m_shortcutHandler.addCommand(shortcut, new Command() {
            @Override
            public void execute() {
              // A shortcut acts only while a data row is focused.
              if (m_focusedRow >= 0 && m_focusedRow < m_rows.size()) {
                for (final HeaderColumnData col : columns) {
                  if (col.onShortcut(shortcut, m_focusedRow)) {
                    // Stop at the first column that handled the shortcut.
                    break;
                  }
                }
              }
            }
          });
        }

        columnList.add(column);
      }
    }

    public void unregisterColumn(final HeaderColumnData column) {
      final List<String> emptyKeys = new ArrayList<String>();

      for (final Map.Entry<String, List<HeaderColumnData>> entry : m_shortcuts.entrySet()) {
        final List<HeaderColumnData> columns = entry.getValue();
        if (columns.remove(column) && columns.isEmpty()) {
          emptyKeys.add(entry.getKey());
        }
      }

      // We do this in a second pass so we don't end up with modifying the
      // HashMap while iterating it.
      for (final String shortcut : emptyKeys) {
        m_shortcuts.remove(shortcut);
      }
    }
  }

  /**
   * Orders rows by their position in m_data through m_dataIndex; every non-null compared object
   * must be indexed (asserted), and null rows all take the position of the first null row in
   * m_data. The subtraction cannot overflow, because indexes are non-negative and
   * below the list size. For example, indexes 2 and 7 give -5.
   */
  private final Comparator<T> ORIGINAL_ORDER_COMPARATOR = new Comparator<T>() {
    @Override
    public int compare(T o1, T o2) {
      Integer idx1 = o1 != null ? m_dataIndex.get(o1) : Integer.valueOf(m_data.indexOf(null));
      Integer idx2 = o2 != null ? m_dataIndex.get(o2) : Integer.valueOf(m_data.indexOf(null));

      assert idx1 != null;
      assert idx2 != null;

      return idx1 - idx2;
    }
  };

  private final DataGridRenderer m_renderer;
  private final Resources m_resources;

  /**
   * List of ColumnData objects, one per column of the DataGrid.
   */
  private final List<ColumnData> m_columns = new ArrayList<ColumnData>();
  private final List<HeaderColumnData> m_headerColumns = new ArrayList<HeaderColumnData>();

  /**
   * Holds the 'master list' of data rows, as set by the user via
   * {@link #setDataRows(List)}. Will always be larger or equal in size as
   * <code>m_filteredAndSortedData</code>.
   */
  private final List<T> m_data = new ArrayList<T>();

  /**
   * Maps each object in {@link #m_data} to its index (for optimized lookups).
   */
  private final Map<T, Integer> m_dataIndex = new HashMap<T, Integer>();

  /**
   * Holds all data that passed the filtering step, in sorted order. Note
   * that it will never be <code>null</code>.
   * <p>
   * It can always be assumed that <code>m_filteredAndSortedData.size() <=
   * m_data.size()</code>. Without filter and sorter it is the same object as
   * <code>m_data</code>.
   */
  private List<T> m_filteredAndSortedData = m_data;

  /**
   * Will hold the currently visible set of data. Note that it will never be
   * null, and it will be the same object as <code>m_filteredAndSortedData</code>
   * if paging is OFF or if there is no <code>m_pager</code>.
   */
  private List<T> m_viewData = m_filteredAndSortedData;

  private Filter<T> m_filter = null;

  private Sorter<T> m_sorter = null;

  private Pager<T> m_pager = null;

  private GridMenuButton m_gridButton = null;
  private GridMenuButton m_filterButton = null;

  private SimpleMenuModel.MenuItem m_toggleFilterItem = null;

  /**
   * One Row per view row, or the single placeholder row of an empty view.
   */
  private List<Row> m_rows = new ArrayList<Row>();
  /**
   * m_frozenColumnCount counts logical columns, hidden ones included, and frozen columns are
   * always the prefix [0, m_frozenColumnCount). m_frozenVisibleCount counts only the rendered
   * frozen columns. A visible index below m_frozenVisibleCount goes to the frozen area; any other
   * goes to the scrollable area at visibleIndex - m_frozenVisibleCount. For example, with 3 frozen
   * columns of which 1 is hidden, the counts are 3 and 2, and visible index 4 is scrollable index
   * 2.
   */
  private int m_frozenColumnCount = 0;
  private int m_frozenVisibleCount = 0;
  private PageSelector m_pageSelector;
  /**
   * A value <= 0 means paging is off.
   */
  private int m_pageSize = 0;
  private final FocusChain m_filterFocusChain = new FilterControlFocusChain();
  private final SimpleFocusManager m_filterFocusManager = new SimpleFocusManager(m_filterFocusChain);
  private final SimpleFocusChain m_focusChain = new SimpleFocusChain();
  private AbstractFocusManager m_focusManager = null;
  /**
   * -1 means nothing is focused. Column -1 with a row >= 0 means the row header.
   */
  private int m_focusedColumn = -1;
  private int m_focusedRow = -1;

  private final ShortcutHandler m_shortcutHandler;
  private final ShortcutMapper m_shortcutMapper = new ShortcutMapper();

  private PersonalizationCallback m_personalizationCallback = null;
  private EnumSet<Personalization> m_personalizationsAllowed = EnumSet.allOf(Personalization.class);

  /**
   * Status bar showing the display range and the page selector; it is only
   * shown while paging is enabled.
   */
  private final StatusBar m_status;

  private ContextMenuCallback<T> m_contextMenuCallback = null;

  // The SelectionManager - if any - which is associated with this grid
  private SelectionManager<? super T> m_selectionManager = null;

  private HandlerRegistration m_selectionChangeRegistration = null;

  private boolean m_instantFiltering = false;

  private boolean m_dummyRowActive = false;

  private static final int STATUS_SECTION_DISPLAY_RANGE = 1;
  private static final int STATUS_SECTION_PAGESELECTOR = 2;

  private static final int STATUS_SECTION_COUNT = 3;

  public DataGrid() {
    this(DEFAULT_RESOURCES);
  }

  public DataGrid(final DataGridRenderer renderer) {
    this(DEFAULT_RESOURCES, renderer);
  }

  public DataGrid(final Resources resources) {
    this(resources, new HorizontalDataGridRenderer(false));
  }

  public DataGrid(final Resources resources, final DataGridRenderer renderer) {
    assert renderer != null;

    m_resources = resources;
    m_renderer = renderer;
    m_sorter = new SimpleSorter<T>();
    m_filter = new SimpleFilter<T>();
    m_pager = new SimplePager<T>();

    m_status = new StatusBar(STATUS_SECTION_COUNT);
    // The status bar sections have a fixed alignment and width.
    m_status.setSectionAlignment(STATUS_SECTION_PAGESELECTOR, HasHorizontalAlignment.ALIGN_CENTER);
    m_status.setSectionWidth(STATUS_SECTION_PAGESELECTOR, 17);

    m_status.setSectionAlignment(STATUS_SECTION_DISPLAY_RANGE, HasHorizontalAlignment.ALIGN_CENTER);
    m_status.setSectionWidth(STATUS_SECTION_DISPLAY_RANGE, 17);

    initWidget(m_renderer);
    m_renderer.addColumnMoveHandler(new ColumnMoveEvent.Handler() {
      @Override
      public void onColumnMove(ColumnMoveEvent event) {
        // The renderer reports visible indexes. They are converted to logical indexes before the
        // model and the callback are updated.
        assert m_personalizationsAllowed.contains(Personalization.COLUMN_MOVE);

        int columnIndex = getLogicalIndex(event.getColumn());
        // Dropping after the last visible column maps to the column count.
        int newIndex = getLogicalIndex(event.getNewIndex());

        onColumnsMoved(columnIndex, event.getCount(), newIndex);

        if (m_personalizationCallback != null) {
          m_personalizationCallback.onColumnMove(columnIndex, event.getCount(), newIndex);
        }
      }
    });
    m_renderer.addColumnResizeHandler(new ColumnResizeEvent.Handler() {
      @Override
      public void onColumnResize(ColumnResizeEvent event) {
        assert m_personalizationsAllowed.contains(Personalization.COLUMN_RESIZE);

        int columnIndex = getLogicalIndex(event.getColumn());

        // Only the stored width is updated; the renderer has already resized the column.
        ColumnData data = m_columns.get(columnIndex);
        data.setWidth(event.getSize());

        if (m_personalizationCallback != null) {
          m_personalizationCallback.onColumnResize(columnIndex, event.getSize());
        }
      }
    });
    m_renderer.addRowSelectionHandler(new RowSelectionEvent.Handler() {
      @Override
      public void onRowSelection(RowSelectionEvent event) {
        // The renderer's row can be the placeholder row of an empty view, which lies outside
        // m_viewData.
        if (m_selectionManager != null && event.getRow() < m_viewData.size()) {
          final T obj = m_viewData.get(event.getRow());
          if (obj != null) {
            m_selectionManager.setSelection(obj, event.getSelectionType());
          }
        }
      }
    });
    m_renderer.setContextMenuCallback(new DataGridRenderer.ContextMenuCallback() {
      @Override
      public boolean onContextMenu(int x, int y, int row, int column) {
        // Returns false to the renderer when no callback is set.
        if (m_contextMenuCallback == null) {
          return false;
        }

        final int columnIndex = getLogicalIndex(column);

        final T obj;
        // A click outside the data rows passes a null object.
        if ((row >= 0) && (row < m_viewData.size())) {
          obj = m_viewData.get(row);
        } else {
          obj = null;
        }

        return m_contextMenuCallback.onContextMenu(x, y, obj, columnIndex);
      }
    });
    m_renderer.addRecordNavigationHandler(new RecordNavigationEvent.Handler() {
      @Override
      public void onRecordNavigation(final RecordNavigationEvent event) {
        doRecordNavigation(event.getDirection());
      }
    });

    m_renderer.addMouseWheelHandler(new MouseWheelHandler() {

      @Override
      public void onMouseWheel(MouseWheelEvent event) {
        // A zero GWT delta falls back to the native event fields. The result is clamped to [-100,
        // 100]; for example, -250 becomes -100.
        int lines = event.getDeltaY();

        if (lines == 0) {
          lines = workaroundGetDeltaY(event.getNativeEvent());
        }

        // Clamp the scroll distance of a single wheel event.
        final int MAX_SCROLL_VELOCITY = 100;

        lines = lines < 0 ? Math.max(lines, -MAX_SCROLL_VELOCITY) : Math.min(lines, MAX_SCROLL_VELOCITY);

        scroll(lines);
      }

      // Uses detail scaled by 100 when it is set; otherwise uses wheelDelta negated.
      private native int workaroundGetDeltaY(NativeEvent nativeEvent)/*-{
        if (nativeEvent.detail) {
          return nativeEvent.detail * 100;
        } else {
          return -nativeEvent.wheelDelta;
        }
      }-*/;

    });

    m_renderer.addRowHeaderClickHandler(new RowHeaderClickEvent.Handler() {
      @Override
      public void onRowHeaderClick(RowHeaderClickEvent event) {
        final int row = event.getRow();
        if (row >= 0 && row < m_rows.size()) {
          m_rows.get(row).getRowHeader().setFocus(true);
        }
      }
    });

    addStyleName(STYLENAME);
    // Mouse events and the context menu event
    sinkEvents(262268);
    setPersonalizationsAllowed(EnumSet.allOf(Personalization.class), true);

    // This also creates m_toggleFilterItem, which setFilterToggleAllowed relies on.
    setGridMenu(createDefaultGridMenu());

    setPageSize(0);
    m_shortcutHandler = initShortcuts();
  }

  /**
   * m_renderer.setId must come first. getId reads the element id, which belongs to the renderer
   * through initWidget, and every child id below is derived from it.
   */
  @Override
  public final void setId(final String id) {
    m_renderer.setId(id);

    for (final ColumnData column : m_columns) {
      column.updateDebugIds();
    }

    for (final HeaderColumnData column : m_headerColumns) {
      column.updateDebugIds();
    }

    if (m_renderer.getScrollWidget() instanceof HasId) {
      ((HasId) m_renderer.getScrollWidget()).setId(id + "-scroll");
    }

    updateGridButtonDebugId();
    updateFilterButtonDebugId();
  }

  private void updateGridButtonDebugId() {
    if (m_gridButton != null) {
      m_gridButton.setId(getId() + "-grid-menu");
    }
  }

  private void updateFilterButtonDebugId() {
    if (m_filterButton != null) {
      m_filterButton.setId(getId() + "-filter-menu");
    }
  }

  @Override
  public final String getId() {
    return getElement().getId();
  }

  public void setInstantFiltering(final boolean enabled) {
    m_instantFiltering = enabled;
  }

  public boolean isInstantFiltering() {
    return m_instantFiltering;
  }

  private ShortcutHandler initShortcuts() {
    final ShortcutHandler shortcutHandler = new ShortcutHandler(this, false);

    shortcutHandler.addCommand("filter.row", new Command() {
      @Override
      public void execute() {
        setFocusFilterRow();
      }
    });
    shortcutHandler.addCommand("view.next.record", new Command() {
      @Override
      public void execute() {
        moveToNextRow();
      }
    });
    shortcutHandler.addCommand("view.previous.record", new Command() {
      @Override
      public void execute() {
        moveToPrevRow();
      }
    });
    shortcutHandler.setEscapeCommand(new Command() {
      @Override
      public void execute() {
        resetFocus(false);
      }
    });

    return shortcutHandler;
  }

  /**
   * Up and down move between rows. Left and right walk through columns, with -1 meaning the row
   * header, and skip controls that are not valid chain controls. The clamp to [-1, last column]
   * makes the walk stop at either edge: the next column equals prevCol and the method returns. For
   * example, from column 2 with column 1 invalid, moving left checks column 1 and then focuses
   * column 0.
   */
  private void doRecordNavigation(final RecordNavigationEvent.Direction direction) {
    int dx = 0;
    switch (direction) {
      case UP:
        moveToPrevRow();
        return;
      case DOWN:
        moveToNextRow();
        return;
      case LEFT:
        dx = -1;
        break;
      case RIGHT:
        dx = 1;
        break;
      default:
        // ignore any other values
        return;
    }

    if (m_focusedRow >= 0 && m_focusedRow < m_rows.size()) {
      int prevCol = m_focusedColumn;
      while (true) {
        final int col = Math.min(Math.max(prevCol + dx, -1), m_columns.size() - 1);
        if (col == prevCol) {
          return;
        }

        final Focusable control = col == -1 ? m_rows.get(m_focusedRow).getRowHeader() : m_columns.get(col).getCell(m_focusedRow);

        if (AbstractFocusManager.isValidChainControl(control)) {
          setFocus(m_focusedRow, col);
          return;
        }

        prevCol = col;
      }
    }
  }

  /**
   * Starts at the focused row (row 0 when nothing is focused, clamped to the last row) and moves
   * up. With no rows, it falls back to the filter row only when allowFilter is set.
   */
  private void resetFocus(boolean allowFilter) {
    for (int i = Math.min(m_rows.size() - 1, m_focusedRow == -1 ? 0 : m_focusedRow); i >= 0; --i) {
      final Focusable control = m_rows.get(i).getRowHeader();
      if (control != null) {
        control.setFocus(true);
        return;
      }
    }
    
    if (allowFilter && setFocusFilterRow()) {
      return;
    }
  }

  /**
   * With nothing focused, this only sets m_focusedRow to 0 and moves no focus. On the last row it
   * scrolls one line instead. Otherwise it searches downward in the same column, skipping invalid
   * cells; in the row header column any non-null header is taken.
   */
  private void moveToNextRow() {
    if (m_focusedRow == -1) {
      m_focusedRow = 0;
    } else if (m_focusedRow != m_rows.size() - 1) {
      final ColumnData column = m_focusedColumn == -1 ? null : m_columns.get(m_focusedColumn);

      for (int row = m_focusedRow + 1; row < m_rows.size(); ++row) {
        final Focusable f = column != null ? column.getCell(row) : m_rows.get(row).getRowHeader();

        if (f != null && (column == null || AbstractFocusManager.isValidChainControl(f))) {
          f.setFocus(true);
          break;
        }
      }
    } else {
      scroll(1);
    }
  }

  /**
   * Mirrors moveToNextRow. With nothing focused it only records the last row, and on row 0 it
   * scrolls up one line.
   */
  private void moveToPrevRow() {
    if (m_focusedRow == -1) {
      m_focusedRow = m_rows.size() - 1;
    } else if (m_focusedRow != 0) {
      final ColumnData column = m_focusedColumn == -1 ? null : m_columns.get(m_focusedColumn);
      for (int row = m_focusedRow - 1; row >= 0; --row) {
        final Focusable f = column != null ? column.getCell(row) : m_rows.get(row).getRowHeader();
        if (f != null && (column == null || AbstractFocusManager.isValidChainControl(f))) {
          f.setFocus(true);
          break;
        }
      }
    } else {
      scroll(-1);
    }
  }

  /**
   * Does nothing unless the scroll widget implements HasScroll.
   */
  private void scroll(int lines) {
    final Widget scrollWidget = m_renderer.getScrollWidget();
    if (scrollWidget instanceof HasScroll) {
      ((HasScroll) scrollWidget).scroll(lines);
    }
  }

  /**
   * Returns false when the filter row is hidden, there are no columns, or no valid control exists.
   */
  private boolean setFocusFilterRow() {
    if (m_renderer.isFilterVisible() && !m_columns.isEmpty()) {
      final Focusable control = m_filterFocusManager.getFirstValidControl(false);
      if (control != null) {
        control.setFocus(true);
        return true;
      }
    }
    
    return false;
  }

  /*
   * Called internally when a cell, a row header or a filter control received
   * keyboard focus / lost focus. Keeps m_focusedColumn/m_focusedRow up to
   * date.
   */
  private void onCellFocused(final Column<?> column, final int row, final boolean focused) {
    // A null column means the row header or the filter row, recorded as column -1. When focus
    // arrives with row -1, nothing changes here; callers reset the fields themselves. A blur
    // clears the column only if the blurred cell is the recorded one, and keeps the row.
    final int col = column != null ? getColumnIndex(column) : -1;
    if (focused) {
      if ((row != -1) && ((m_focusedRow != row) || (m_focusedColumn != col))) {
        // When user moves focus to a new column/row, we remove the focus highlight to the previously focused cell.
        if (m_focusedRow != -1 && m_focusedColumn != -1) {
          // Drops the highlight on the previously recorded cell before the new position is stored.
          m_columns.get(m_focusedColumn).getCell(m_focusedRow).setFocus(false);
        }
        m_focusedColumn = col;
        m_focusedRow = row;
      }
    } else if ((m_focusedColumn == col) && (m_focusedRow == row)) {
      m_focusedColumn = -1;
      m_focusedRow = row;
    }
  }

  public DataGridRenderer getRenderer() {
    return m_renderer;
  }

  /**
   * Sets a listener which is able to init a drag operation.
   */
  public void setDragListener(final DragListener<T> listener) {
    // The renderer's row is a view row and must lie within m_viewData.
    if (listener == null) {
      m_renderer.setDragListener(null);
    } else {
      m_renderer.setDragListener(new DataGridRenderer.DragListener() {
        @Override
        public DragData<?> onDragStart(int row) {
          return listener.onDragStart(m_viewData.get(row));
        }
      });
    }
  }

  /**
   * Sets a listener which is able to accept a drag operation on a specific
   * row.
   */
  public void setDropListener(final DropListener<T> listener) {
    // Rows outside the view data pass a null drop target.
    if (listener == null) {
      m_renderer.setDropListener(null);
    } else {
      m_renderer.setDropListener(new DataGridRenderer.DropListener() {
        @Override
        public boolean canDrop(String dragType, int row) {
          final T obj = row >= 0 && row < m_viewData.size() ? m_viewData.get(row) : null;
          return listener.canDrop(dragType, obj);
        }

        @Override
        public void onDrop(DragData<?> data, int row) {
          final T obj = row >= 0 && row < m_viewData.size() ? m_viewData.get(row) : null;
          listener.onDrop(data, obj);
        }
      });
    }
  }

  public final int getColumnCount() {
    return m_columns.size();
  }

  public final Column<T> getColumn(int index) {
    return m_columns.get(index).getColumn();
  }

  /**
   * See {@link #insertColumn(int, Column, Widget)}.
   */
  public void addColumn(final Column<T> column) {
    insertColumn(m_columns.size(), column);
  }

  /**
   * See {@link #insertColumn(int, Column, Widget)}.
   */
  public void addColumn(final Column<T> column, final Widget header) {
    insertColumn(m_columns.size(), column, header);
  }

  /**
   * See {@link #insertColumn(int, Column, Widget)}.
   */
  public void addColumn(final Column<T> column, final Widget header, final int width) {
    insertColumn(m_columns.size(), column, header, width);
  }

  /**
   * See {@link #insertColumn(int, Column, Widget)}.
   */
  public void insertColumn(final int index, final Column<T> column, final Widget header) {
    insertColumn(index, column, header, DEFAULT_COLUMN_WIDTH);
  }

  /**
   * See {@link #insertColumn(int, Column, Widget)}.
   */
  public void insertColumn(final int index, final Column<T> column) {
    insertColumn(index, column, DEFAULT_COLUMN_WIDTH);
  }

  /**
   * See {@link #insertColumn(int, Column, Widget)}.
   */
  public void insertColumn(final int index, final Column<T> column, final int width) {
    String title;
    if (column.getDisplayName() != null) {
      title = column.getDisplayName();
    } else if (column.getName() != null) {
      title = column.getName();
    } else {
      title = "";
    }

    insertColumn(index, column, new Label(title), width);
  }

  /**
   * Inserts a column in the data grid at a specific index.
   *
   * @param index
   *          The column index
   * @param column
   *          The type of column.
   * @param header
   *          The widget to use in the header.
   * @param width
   *          The width of the column in pixels.
   */
  public void insertColumn(final int index, final Column<T> column, final Widget header, final int width) {
    // The same Column instance cannot be added twice (identity check). Columns passed the same
    // header widget share one ColumnHeader, forming a span, and must be adjacent.
    assert column != null;

    ColumnHeader columnHeader = null;

    for (final ColumnData data : m_columns) {
      if (data.getColumn() == column) {
        throw new IllegalArgumentException("Column already exists in grid");
      }

      if (data.getHeader().getContent() == header) {
        columnHeader = data.getHeader();
      }
    }

    if (columnHeader == null) {
      columnHeader = new ColumnHeader(m_resources, header);
      columnHeader.setSortable(column instanceof IsSortableColumn);
      columnHeader.setHorizontalAlignment(column.getHeaderHorizontalAlignment());
      columnHeader.setContextMenu(createHeaderContextMenu(column, null));
      columnHeader.addClickHandler(new ClickHandler() {
        @Override
        public void onClick(final ClickEvent event) {
          assert event.getSource() instanceof ColumnHeader;
          onColumnHeaderClicked((ColumnHeader) event.getSource(), event.isShiftKeyDown());
        }
      });
    } else {
      final boolean prevOk = index <= 0 || m_columns.get(index - 1).getHeader().getContent() == header;
      final boolean nextOk = index >= m_columns.size() - 1 || m_columns.get(index).getHeader().getContent() == header;

      if (!prevOk || !nextOk) {
        throw new IllegalArgumentException("The new column shares a header with an existing column but is not adjacent to " + "it");
      }
    }

    // Sized to the current view rows, so refreshColumn can fill every row.
    final ColumnData data = new ColumnData(column, columnHeader, m_viewData.size(), width);
    m_columns.add(index, data);

    // New columns are visible, so getVisibleIndex is defined here.
    insertPhysicalColumn(getVisibleIndex(index), data);
    // The data needs to be updated (column header and data items)
    refreshColumn(index);
  }

  /**
   * Resets all data relevant to a specific column and refreshes the column.
   *
   * @param column
   *          The column to reset.
   * @throws IllegalArgumentException
   *           If this column was never added to this grid.
   */
  public void resetColumn(final Column<?> column) {
    assert column != null;

    int index = getColumnIndex(column);
    if (index == -1) {
      throw new IllegalArgumentException("Column does not exist in grid");
    }

    ColumnData data = m_columns.get(index);
    assert data != null;

    data.reset(m_viewData.size());
    refreshColumn(index);
  }

  /**
   * Takes a visible index. Below m_frozenVisibleCount the column goes into the frozen area and
   * both counts grow. Exactly at m_frozenVisibleCount it becomes scrollable index 0.
   */
  private void insertPhysicalColumn(final int index, final ColumnData data) {
    if (index < m_frozenVisibleCount) {
      m_renderer.insertFrozenColumn(index, data.getHeader(), data.getWidth(), data.isAutoWidth());
      m_frozenColumnCount++;
      m_frozenVisibleCount++;
    } else {
      m_renderer.insertScrollableColumn(index - m_frozenVisibleCount, data.getHeader(), data.getWidth(), data.isAutoWidth());
    }
  }

  /**
   * A span is the run of adjacent columns sharing the same ColumnHeader instance. For example,
   * with headers [A,B,B,B,C], column 3 has first column 1 and last column 3.
   */
  private int getFirstColumnInSpan(int column) {
    assert column >= 0 && column < m_columns.size();

    final ColumnHeader header = m_columns.get(column).getHeader();
    while (((column - 1) >= 0) && (m_columns.get(column - 1).getHeader() == header)) {
      --column;
    }

    return column;
  }

  private int getLastColumnInSpan(int column) {
    assert column >= 0 && column < m_columns.size();

    final ColumnHeader header = m_columns.get(column).getHeader();
    while (((column + 1) < m_columns.size()) && (m_columns.get(column + 1).getHeader() == header)) {
      ++column;
    }

    return column;
  }

  /**
   * Item states are recomputed on every attach, since frozen state and permissions can change
   * after the menu is built. Freeze freezes through the end of the span. Unfreeze sets the count
   * to the span's first column, so this span and every column right of it unfreeze. For example,
   * with 4 frozen columns and span [2..3], unfreeze gives 2.
   */
  private Menu createHeaderContextMenu(final Column<?> column, final SimpleMenuModel customMenu) {
    SimpleMenuModel model = new SimpleMenuModel();

    final SimpleMenuModel.MenuItem m_hideItem;
    final SimpleMenuModel.MenuItem m_freezeItem;
    final SimpleMenuModel.MenuItem m_unfreezeItem;

    final Command cmdHideColumn = new Command() {
      @Override
      public void execute() {
        assert m_personalizationsAllowed.contains(Personalization.COLUMN_HIDE);
        setColumnVisible(column, false);
      }
    };
    final Command cmdFreezeColumn = new Command() {
      @Override
      public void execute() {
        assert m_personalizationsAllowed.contains(Personalization.COLUMN_FREEZE);

        int index = getColumnIndex(column);
        if (index != -1) {
          // Freeze all the columns in this span
          index = getLastColumnInSpan(index);

          setFrozenColumnCount(index + 1);
          if (m_personalizationCallback != null) {
            m_personalizationCallback.onFrozenCountChanged(getFrozenColumnCount());
          }
        }
      }
    };
    final Command cmdUnfreezeColumn = new Command() {
      @Override
      public void execute() {
        assert m_personalizationsAllowed.contains(Personalization.COLUMN_FREEZE);

        int index = getColumnIndex(column);
        if (index != -1) {
          // Unfreeze all columns in this span.
          index = getFirstColumnInSpan(index);

          setFrozenColumnCount(index);
          if (m_personalizationCallback != null) {
            m_personalizationCallback.onFrozenCountChanged(getFrozenColumnCount());
          }
        }
      }
    };

    m_hideItem = model.new MenuItem(null, LabelConstants.INSTANCE.GridMenuHide(), false, null, false, null,
        cmdHideColumn, null);

    m_freezeItem = model.new MenuItem(null, LabelConstants.INSTANCE.GridMenuFreeze(), false, null, false, null,
        cmdFreezeColumn, null);
    m_unfreezeItem = model.new MenuItem(null, LabelConstants.INSTANCE.GridMenuUnfreeze(), false, null, false, null,
        cmdUnfreezeColumn, null);

    model.add(m_hideItem);
    model.add(m_freezeItem);
    model.add(m_unfreezeItem);

    if (customMenu != null) {
      // Custom items are appended after the default hide, freeze and unfreeze items.
      model = model.append(customMenu, true);
    }

    final Menu menu = new Menu("contextMenu", model);
    menu.addAttachHandler(new AttachEvent.Handler() {
      @Override
      public void onAttachOrDetach(AttachEvent event) {
        if (event.isAttached()) {
          final int index = getColumnIndex(column);
          final boolean isFrozen = index < getFrozenColumnCount();
          final boolean canHide = m_personalizationsAllowed.contains(Personalization.COLUMN_HIDE);
          final boolean canFreeze = m_personalizationsAllowed.contains(Personalization.COLUMN_FREEZE);

          m_hideItem.setVisualState(canHide ? VisualState.ENABLED : VisualState.HIDDEN);
          m_freezeItem.setVisualState(canFreeze && !isFrozen ? VisualState.ENABLED : VisualState.HIDDEN);
          m_unfreezeItem.setVisualState(canFreeze && isFrozen ? VisualState.ENABLED : VisualState.HIDDEN);
        }
      }
    });

    return menu;
  }

  /**
   * A new wrapper is built on each call. For a non-filterable column the panel is empty.
   */
  private Widget getFilterWidget(final ColumnData data) {
    final SimplePanel filterContainer = new SimplePanel(data.getFilterControl());
    filterContainer.setStyleName("FilterContainer");
    return filterContainer;
  }

  /**
   * Get the index of the given column.
   *
   * @return The index, or <code>-1</code> if the column is not in the grid.
   */
  public int getColumnIndex(Column<?> column) {
    for (int i = 0; i < m_columns.size(); i++) {
      if (m_columns.get(i).getColumn() == column) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Removes a column from the data grid.
   *
   * @param column
   *          The column to be removed. Must be a column previously added to
   *          the grid.
   */
  public void removeColumn(Column<?> column) {
    // The renderer column is removed before the list entry, because getVisibleIndex reads
    // m_columns. A hidden column maps to -1 and leaves the renderer untouched.
    int index = getColumnIndex(column);

    if (index == -1) {
      throw new IllegalArgumentException("Column does not exist in grid");
    }

    removePhysicalColumn(getVisibleIndex(index));
    m_columns.remove(index);
  }

  /**
   * Refreshes the filter control associated with a column.
   *
   * @param column
   *          The column to refresh. Must be a column previously added to the
   *          grid.
   */
  public void refreshColumnFilter(final Column<?> column) {
    for (final ColumnData data : m_columns) {
      if (data.getColumn() == column) {
        data.refreshFilter();
        return;
      }
    }

    throw new IllegalArgumentException("Column does not exist in grid");
  }

  /**
   * Sets the context menu for a given column.
   *
   * @param column
   *          The column to set the custom context menu for.
   * @param model
   *          The customizations (an object model) to be appended to the
   *          default context menu for columns.
   */
  public void setColumnHeaderContextMenu(final Column<?> column, final SimpleMenuModel model) {
    for (final ColumnData data : m_columns) {
      if (data.getColumn() == column) {
        data.getHeader().setContextMenu(createHeaderContextMenu(column, model));
        return;
      }
    }
  }

  /**
   * Sets the number of frozen columns. All frozen columns appear on the
   * left, and the left edge is pinned in place when the table is scrolled.
   *
   * @param count
   *          The number of frozen columns, from left to right.
   */
  public void setFrozenColumnCount(final int count) {
    // The count is in logical columns, hidden ones included; hidden columns cross the boundary
    // with no renderer work. Unfreezing walks from the last frozen column down to count, inserting
    // each at scrollable index 0, so left-to-right order is kept. Freezing walks left to right,
    // taking scrollable index 0 and appending it to the frozen area. For example, going from 3 to
    // 1 moves column 2 and then column 1, leaving the scrollable area starting 1, 2.
    if (count < 0 || count > getColumnCount()) {
      throw new IllegalArgumentException("Setting illegal number of frozen columns");
    }

    if (m_frozenColumnCount != count) {
      if (count < m_frozenColumnCount) {
        for (int i = m_frozenColumnCount - 1; i >= count; i--) {
          ColumnData column = m_columns.get(i);
          if (column.isVisible()) {
            m_renderer.removeFrozenColumn(getVisibleIndex(i));
            m_renderer.insertScrollableColumn(0, column.getHeader(), column.getWidth(), column.isAutoWidth());
            m_renderer.setScrollableFilterWidget(0, getFilterWidget(column));

            for (int j = 0; j < m_rows.size(); j++) {
              m_renderer.setScrollableDataWidget(j, 0, column.getCell(j));
            }

            m_renderer.setScrollableFooterWidget(0, column.getFooterCell());
            m_frozenVisibleCount--;
          }
        }
      } else {
        for (int i = m_frozenColumnCount; i < count; i++) {
          ColumnData column = m_columns.get(i);
          if (column.isVisible()) {
            m_renderer.removeScrollableColumn(0);
            m_renderer.insertFrozenColumn(m_frozenVisibleCount, column.getHeader(), column.getWidth(), column.isAutoWidth());
            m_renderer.setFrozenFilterWidget(m_frozenVisibleCount, getFilterWidget(column));

            for (int j = 0; j < m_rows.size(); j++) {
              m_renderer.setFrozenDataWidget(j, m_frozenVisibleCount, column.getCell(j));
            }

            m_renderer.setFrozenFooterWidget(m_frozenVisibleCount, column.getFooterCell());
            m_frozenVisibleCount++;
          }
        }
      }

      // Stored only after the loops, because both loops start from the old m_frozenColumnCount.
      m_frozenColumnCount = count;
    }
  }

  /**
   * Gets the number of frozen columns. See {@link #setFrozenColumnCount(int)}
   * for usage details.
   */
  public int getFrozenColumnCount() {
    return m_frozenColumnCount;
  }

  /**
   * Sets the width in pixels of a given column. Has no effect on auto-width
   * columns.
   *
   * @param column
   *          The column to set the width of.
   * @param width
   *          The width in pixels.
   * @see HasAutoWidth
   */
  public void setColumnWidth(final Column<?> column, final int width) {
    // Unknown columns and auto-width columns are ignored. A hidden column only stores the width,
    // which showPhysicalColumn applies when it is shown.
    final int index = getColumnIndex(column);
    if (index != -1) {
      if (m_columns.get(index).isAutoWidth()) {
        // Can't set width on auto-width column
        return;
      }
      m_columns.get(index).setWidth(width);

      final int visibleIndex = getVisibleIndex(index);
      if (visibleIndex != -1) {
        // The area is chosen by logical index, while the renderer is given the visible index.
        if (index < m_frozenColumnCount) {
          m_renderer.setFrozenColumnWidth(visibleIndex, width);
        } else {
          m_renderer.setScrollableColumnWidth(visibleIndex - m_frozenVisibleCount, width);
        }
      }
    }
  }

  /**
   * Gets the width in pixels of a given column.
   *
   * @param column
   *          The column to retrieve the width for.
   * @return The width of the column, in pixels; <code>-1</code> if no such
   *         column exists.
   * @see HasAutoWidth
   */
  public int getColumnWidth(final Column<?> column) {
    final int index = getColumnIndex(column);
    return index != -1 ? m_columns.get(index).getWidth() : -1;
  }

  /**
   * Moves a column (together with all columns sharing its header) to a
   * different position within the table.
   * <p>
   * It will not invoke
   * {@link PersonalizationCallback#onColumnMove(int, int, int)}.
   *
   * @param column
   *          The column to be moved.
   * @param newIndex
   *          The new index to move to, must be between zero and the column
   *          count.
   */
  public void setColumnIndex(final Column<?> column, int newIndex) {
    // newIndex is logical, and the whole span moves with the column. Renderer work uses visible
    // indexes. The personalization callback is not called.
    assert newIndex >= 0;

    int index = getColumnIndex(column);
    if (index == -1 || index == newIndex) {
      return;
    }

    index = getFirstColumnInSpan(index);
    final int count = (getLastColumnInSpan(index) - index) + 1;

    final int visibleIndex = getVisibleIndex(index);
    // The visible columns before newIndex, so that the end (the column count) is a valid target too.
    int destIndex = getVisibleCountBefore(newIndex);
    for (int i = 0; i < count; ++i) {
      final ColumnData data = m_columns.get(index + i);
      removePhysicalColumn(destIndex > visibleIndex ? visibleIndex : visibleIndex + i);

      // If we removed the column from before the destination index, we need
      // to update the index.
      if (destIndex > visibleIndex) {
        destIndex--;
      }

      insertPhysicalColumn(destIndex + i, data);
    }

    // onColumnsMoved() only updates the internal column list.
    onColumnsMoved(index, count, newIndex);

    // Refresh the moved columns at their new position.
    for (int i = 0; i < count; ++i) {
      refreshColumn((newIndex > index ? newIndex - count : newIndex) + i);
    }
  }

  /**
   * Sets the FocusManager which DataGrid's focus chain should hook into.
   */
  public void setFocusManager(AbstractFocusManager focusManager) {
    m_focusManager = focusManager;
  }

  /**
   * Sets the callback-handler which will receive personalization events
   * while the user performs column personalization operations.
   */
  public void setPersonalizationCallback(PersonalizationCallback personalizationCallback) {
    m_personalizationCallback = personalizationCallback;
  }

  /**
   * Gets if the given type of personalization is allowed.
   *
   * @param personalization
   *          The type of personalization for which the method returns
   *          whether or not it's allowed.
   * @return <code>true</code> when this type of personalization is allowed,
   *         <code>false</code> otherwise.
   */
  public boolean isPersonalizationAllowed(Personalization personalization) {
    return m_personalizationsAllowed.contains(personalization);
  }

  /**
   * Configures which personalization operations the end-user is allowed to
   * execute on this grid. By default all operations are allowed. Column
   * resizing always stays allowed.
   *
   * @param personalizations
   *          The set of personalizations this method call is for.
   * @param allowed
   *          <code>true</code> when this type of personalization should be
   *          allowed, <code>false</code> otherwise.
   */
  public void setPersonalizationsAllowed(final EnumSet<Personalization> personalizations, final boolean allowed) {

    // COLUMN_RESIZE is added back on every disallow, so it can never be removed. For example,
    // disallowing allOf leaves {COLUMN_RESIZE}.
    if (allowed) {
      m_personalizationsAllowed.addAll(personalizations);
    } else {
      m_personalizationsAllowed.removeAll(personalizations);
      m_personalizationsAllowed.add(Personalization.COLUMN_RESIZE);
    }

    // Enable/disable internal drag and drop/resize capabilities of the widgets
    m_renderer.setPersonalizationAllowed(
      m_personalizationsAllowed.contains(Personalization.COLUMN_MOVE),
      m_personalizationsAllowed.contains(Personalization.COLUMN_RESIZE));
  }

  /**
   * Sets the ContextMenuCallback instance which is to be invoked on right
   * click.
   */
  public void setContextMenuCallback(ContextMenuCallback<T> contextMenuCallback) {
    m_contextMenuCallback = contextMenuCallback;
  }

  /**
   * Sets focus to the given cell in the existing grid data. If the passed
   * row is invalid, nothing is performed and <code>false</code> is
   * returned. Otherwise true is returned.
   * <p>
   * If column equals -1 when row is a valid index for the viewdata, the row
   * header is focused.
   * @param row
   *          The row index of the cell to focus on
   * @param column
   *          The column index of the cell to focus on
   * @return <code>true</code> if the focus is succesfully set,
   *         <code>false</code> otherwise.
   */
  public boolean setFocus(final int row, final int column) {
    // Rows are view rows. Column -1 focuses the row header. The column and row are recorded in
    // every case once the row is valid.
    if (row < 0 || row >= m_viewData.size()) {
      return false;
    }

    if (column == -1) {
      m_rows.get(row).getRowHeader().setFocus(true);
    } else if (column >= 0 && column < m_columns.size()) {
      m_columns.get(column).setFocus(row);
    }

    m_focusedColumn = column;
    m_focusedRow = row;
    return true;
  }

  public void addHeaderColumn(final HeaderColumn<T> column) {
    insertHeaderColumn(m_headerColumns.size(), column);
  }

  public void insertHeaderColumn(final int index, final HeaderColumn<T> column) {
    // The header column is wider (29 instead of 20) when its header widget's style name contains
    // "SelectButton". Shortcuts are registered before the rows are filled.
    assert column != null;

    final HeaderColumnData columnData = new HeaderColumnData(column);
    columnData.setRowCount(m_rows.size());
    m_headerColumns.add(index, columnData);

    boolean hasSelectButton = false;
    if (column.getHeaderWidget() != null) {
      hasSelectButton = column.getHeaderWidget().getStyleName().contains("SelectButton");
    }

    m_renderer.insertHeaderColumn(index, column.getHeaderWidget(), hasSelectButton ? 29 : 20);

    m_shortcutMapper.registerColumn(columnData);
    refreshHeaderColumn(index);
  }

  public void removeHeaderColumn(final HeaderColumn<T> column) {
    for (int i = 0; i < m_headerColumns.size(); ++i) {
      final HeaderColumnData columnData = m_headerColumns.get(i);
      if (columnData.getColumn() == column) {
        // Shortcuts are unregistered first, while the column data is still known.
        m_shortcutMapper.unregisterColumn(columnData);

        m_renderer.removeHeaderColumn(i);
        m_headerColumns.remove(i);
        return;
      }
    }

    throw new IllegalArgumentException("Header column does not exist in grid");
  }

  /**
   * Attaches a SelectionManager to the grid. Rows are shown as selected as
   * indicated by the SelectionManager. Pass <code>null</code> to have the
   * grid detach from any previously associated SelectionManager.
   * <p>
   * Setting a SelectionManager will replace any previously assigned manager.
   * 
   * @param selectionManager
   *          The selection manager to associate with this datagrid.
   */
  public void setSelectionManager(final SelectionManager<? super T> selectionManager) {
    // The old registration is removed so the previous manager no longer repaints this grid.
    if (m_selectionChangeRegistration != null) {
      m_selectionChangeRegistration.removeHandler();
      m_selectionChangeRegistration = null;
    }

    m_selectionManager = selectionManager;
    if (m_selectionManager != null) {
      m_selectionChangeRegistration = m_selectionManager.addSelectionChangeHandler(new SelectionChangeEvent.Handler() {
        @Override
        public void onSelectionChange(SelectionChangeEvent event) {
          DataGrid.this.onSelectionChange();
        }
      });
    }
  }

  /**
   * Clears all data in the data grid. Does not change any column
   * configuration settings, only clears all data that was being referenced.
   * Also, this will <em>not</em> reset column header labels and other stuff
   * that has been added via {@link #insertHeaderColumn(int, HeaderColumn)}.
   */
  @Override
  public void clear() {
    // Every current row is passed against an empty list, so all of them are deselected before the
    // data is dropped.
    onDataOverwritten(0, m_data.size(), Collections.<T> emptyList());

    m_data.clear();
    m_dataIndex.clear();

    filterAndSortData(-1);
  }

  /**
   * Sets the list of rows of the grid. Each call overwrites whatever data
   * was present in the grid.
   */
  @Override
  public void setDataRows(final List<? extends T> data) {
    // Shrinking comes first. Rows past the new end are deselected unless they also occur in the
    // new data, and are removed from the end of the list. For example, going from 5 rows to 3
    // handles rows 3 and 4, then rows 0..2 are overwritten.
    if (data.size() < m_data.size()) {
      // Deselect and drop the rows beyond the end of the new data.
      onDataOverwritten(data.size(), m_data.size() - data.size(), data);

      while (m_data.size() > data.size()) {
        final int index = m_data.size() - 1;
        m_dataIndex.remove(m_data.get(index));
        m_data.remove(index);
      }
    }

    setDataRows(0, data);
  }

  /**
   * Sets a range of data rows inside the master list 'in place'. Rows beyond
   * the current end of the list are appended.
   *
   * @param start
   *          The index of the first row in the range. Gaps up to this index
   *          are filled with <code>null</code>.
   * @param data
   *          The data to insert at the specified index.
   * @see #setDataRows(List)
   */
  @Override
  public void setDataRows(final int start, final List<? extends T> data) {
    // Gaps are filled with null, and nulls are not added to m_dataIndex. For example, start 5 on a
    // list of size 3 fills indexes 3 and 4.
    while (start > m_data.size()) {
      m_data.add(null);
    }

    // ncopy is the number of rows overwritten; the rest are appended. For example, with size 10,
    // start 8 and 5 new rows, 2 rows are overwritten and 3 appended. Only the overwritten range is
    // checked for deselection.
    final int ncopy = Math.min(data.size(), m_data.size() - start);
    onDataOverwritten(start, ncopy, data);

    // Overwrite first
    for (int i = 0; i < ncopy; ++i) {
      m_dataIndex.put(data.get(i), start + i);
      m_data.set(start + i, data.get(i));
    }

    // Append the rest
    for (int i = ncopy; i < data.size(); ++i) {
      m_dataIndex.put(data.get(i), m_data.size());
      m_data.add(data.get(i));
    }

    if (data.size() == 1 && m_filter == null && m_sorter == null && !isPagingEnabled()) {
      // A single row: only that row needs to be refreshed
      filterAndSortData(start);
    } else {
      filterAndSortData(-1);
    }
  }

  /**
   * Returns an unmodifiable view of all rows in the grid.
   *
   * @return A list containing all data in the grid.
   */
  @Override
  public List<T> getDataRows() {
    return Collections.unmodifiableList(m_data);
  }

  /**
   * @return An unmodifiable view of the filtered and sorted data.
   */
  public List<T> getViewData() {
    // Covers all filtered and sorted rows across pages, not only m_viewData.
    return Collections.unmodifiableList(m_filteredAndSortedData);
  }

  /**
   * Sets the maximum number of items displayed in the grid. A value less
   * than or equal to 0 disables paging (all data is shown).
   *
   * @param size
   *          The page size.
   */
  public void setPageSize(final int size) {
    // Setting the same size does nothing. The pager learns the new size before the selector is
    // created or dropped, then the view returns to page 0.
    if (m_pageSize != size) {
      m_pageSize = size;

      if (m_pager != null && m_pageSize > 0) {
        m_pager.onPageSizeChanged(m_pageSize);
      }

      // Page-Selector is shown/hidden based on this check
      checkPagingEnabled();

      // Go back to the first page and re-page the data.
      setCurrentPage(0);
      pageData(-1);
    }
  }

  /**
   * Gets the maximum number of items being displayed per 'page' in the grid.
   *
   * @return The page size, 0 indicates 'paging is OFF'.
   */
  public int getPageSize() {
    return m_pageSize;
  }

  /**
   * Gets the number of 'pages' in the data. When not using any paging, this
   * method returns 1, or 0 if there is no data.
   *
   * @return The number of pages.
   */
  public int getPageCount() {
    if (!isPagingEnabled()) {
      return m_filteredAndSortedData.size() == 0 ? 0 : 1;
    }

    assert m_pageSize > 0;
    // Ceiling division; for example, 45 rows at 20 per page gives 3 pages.
    return (m_filteredAndSortedData.size() + m_pageSize - 1) / m_pageSize;
  }

  /**
   * Gets the current page number. Without paging it will always be 0 (only
   * one page).
   *
   * @return The page displayed.
   */
  public int getCurrentPage() {
    return m_pageSelector != null ? m_pageSelector.getCurrentPage() : 0;
  }

  /**
   * Sets the current page number. Page 0 is always accepted; any other page
   * must be below {@link #getPageCount()}, otherwise a
   * {@link IndexOutOfBoundsException} is thrown.
   *
   * @param page
   *          The page to display.
   */
  public void setCurrentPage(final int page) {
    // Page 0 is accepted even with 0 pages, so resets on empty data don't throw. Without a page
    // selector the page is not stored.
    if (page != 0 && (page < 0 || page >= getPageCount())) {
      throw new IndexOutOfBoundsException();
    }

    if (m_pageSelector != null) {
      m_pageSelector.setCurrentPage(page);
    }
  }

  /**
   * The selector is created once while paging stays on. Turning paging off drops it together with
   * the status bar.
   */
  private void checkPagingEnabled() {
    if (isPagingEnabled()) {
      if (m_pageSelector == null) {
        m_pageSelector = new PageSelector(m_resources);
        m_pageSelector.addValueChangeHandler(new ValueChangeHandler<Integer>() {
          @Override
          public void onValueChange(final ValueChangeEvent<Integer> event) {
            // The pager is told the new page before pageData asks it for that page.
            if (m_pager != null) {
              m_pager.onPageChanged(m_pageSelector.getCurrentPage());
            }

            pageData(-1);
          }
        });

        m_status.setWidget(STATUS_SECTION_PAGESELECTOR, m_pageSelector);
      }
      m_renderer.setStatusWidget(m_status);
    } else {
      m_status.setWidget(STATUS_SECTION_PAGESELECTOR, null);
      m_pageSelector = null;
      m_renderer.setStatusWidget(null);
    }
  }

  /**
   * @return <code>true</code> iff the grid has paging enabled.
   */
  private boolean isPagingEnabled() {
    return m_pageSize > 0 && m_pager != null;
  }

  private void updatePageDisplay() {
    if (!isPagingEnabled()) {
      return;
    }

    assert m_pageSelector != null;
    assert m_pageSize > 0;

    final int numRecords = m_filteredAndSortedData.size();
    m_pageSelector.setPageCount((numRecords + m_pageSize - 1) / m_pageSize);

    // For example, page 2 at size 20 with 5 rows in view and 45 rows in total shows 41..45 of 45.
    // An empty view shows 1..0 of 0.
    final int dataOffset = m_pageSelector.getCurrentPage() * m_pageSize;

    final LabelConstants labels = LabelConstants.INSTANCE;
    m_status.setText(STATUS_SECTION_DISPLAY_RANGE, labels.GridDisplayRange(dataOffset + 1, dataOffset + m_viewData.size(), numRecords));
  }

  /**
   * Checks whether or not entries existed in the earlier collection, but
   * aren't in the new set. If so, those are deselected.
   *
   * @param start
   *          The first index in m_data being changed.
   * @param count
   *          The number of rows in m_data being changed.
   * @param newData
   *          The new data.
   */
  private void onDataOverwritten(final int start, final int count, final List<? extends T> newData) {
    // Precondition: start + count <= m_data.size(). Null rows are skipped. An object found
    // anywhere in newData keeps its selection. newData.contains is a linear scan for each row.
    if (m_selectionManager != null) {
      final int end = start + count;

      for (int i = start; i < end; ++i) {
        final T obj = m_data.get(i);
        if (obj != null && !newData.contains(obj)) {
          m_selectionManager.setSelected(obj, false);
        }
      }
    }
  }

  /**
   * Performs the paging operation on the set of filtered and sorted data.
   * After this, <code>m_viewData</code> will have been set.
   *
   * @param row
   *          row to refresh, or -1 for all rows
   */
  private void pageData(final int row) {
    if (!isPagingEnabled()) {
      m_viewData = m_filteredAndSortedData;
    } else {
      assert m_pager != null;
      m_viewData = m_pager.pageData(m_filteredAndSortedData);
    }

    onViewDataChanged(row);
  }

  /**
   * Updates the grid state to comply with a (possibly) new m_viewData
   * instance.
   *
   * @param row The row to refresh (-1 to refresh all rows).
   */
  private void onViewDataChanged(final int row) {
    // Focus state is cleared before the rows shrink, when the focused row no longer exists in the
    // new view. The order is: row count, selection marks, page display, rows, footer.
    if (m_focusedRow < 0 || m_focusedRow >= m_viewData.size()) {
      onCellFocused(null, -1, true);
      m_focusedRow = -1;
      m_focusedColumn = -1;
    }

    setRowCount(m_viewData.size());
    onSelectionChange();
    updatePageDisplay();

    if (row == -1) {
      // Refresh all rows, not just that one.
      for (int y = 0; y < m_viewData.size(); ++y) {
        refreshRow(y);
      }
    } else {
      refreshRow(row);
    }

    refreshFooter();
  }

  public int getRowCount() {
    return m_rows.size();
  }

  /**
   * The currently focused control is captured before any row is removed. If a removed row held it,
   * focus moves to the row 0 header afterwards. New Rows always take their own index as m_row, so
   * a Row's index matches its position in m_rows.
   */
  private void setRowCountImpl(final int count) {
    if (m_rows.size() != count) {
      final Focusable focused = m_focusManager != null ? m_focusManager.getCurrentFocus() : null;

      while (m_rows.size() < count) {
        DataGrid<T>.Row row = new Row(m_rows.size());
        m_rows.add(row);
        m_focusChain.addChain(row);
      }

      boolean lostFocus = false;
      while (m_rows.size() > count) {
        final int index = m_rows.size() - 1;
        final DataGrid<T>.Row row = m_rows.get(index);

        if (focused != null && row.hasControl(focused)) {
          lostFocus = true;
        }

        row.destroy();
        m_focusChain.removeChain(row);

        m_rows.remove(index);
      }

      m_renderer.setRowCount(count);

      for (final ColumnData column : m_columns) {
        column.setRowCount(count);
      }

      for (final HeaderColumnData column : m_headerColumns) {
        column.setRowCount(count);
      }

      if (lostFocus && m_focusManager != null) {
        setFocus(0, -1);
      }

      // Re-applies the recorded cell focus after the renderer and the cell lists have been
      // resized.
      if (m_focusedRow != -1) {
        setFocus(m_focusedRow, m_focusedColumn);
      }
    }
  }

  /**
   * IMPORTANT: this function may be called by filtering/sorting/paging. Make
   * sure state stays consistent with that!
   */
  private void setRowCount(final int count) {
    // An empty grid keeps a single dummy row.
    if (count != 0 || !m_dummyRowActive || m_rows.size() != 1) {
      if ((count > 0) && m_dummyRowActive) {
        DataGrid<T>.Row dummyRow = m_rows.get(0);
        dummyRow.destroy();
        m_focusChain.removeChain(dummyRow);
        m_rows.remove(0);
        setRowCountImpl(count);
      } else {
        setRowCountImpl(count);
      }
    }

    if (count == 0 && !m_dummyRowActive) {
      m_dummyRowActive = true;
      setRowCountImpl(1);
    } else if (count > 0) {
      m_dummyRowActive = false;
    }
  }

  /**
   * Throws when the object is not in the master list. It is silently ignored when filtered out or
   * on another page. With duplicates, only the first view occurrence is refreshed.
   */
  public void refresh(final T data) {
    if (!m_dataIndex.containsKey(data)) {
      throw new IllegalArgumentException("Object does not exist in grid");
    }

    final int index = m_viewData.indexOf(data);
    if (index != -1) {
      refreshRow(index);
    }
  }

  /**
   * Hidden columns are skipped; their cells are refreshed when the column is shown again.
   */
  private void refreshRow(final int row) {
    final T data = m_viewData.get(row);

    for (int i = 0; i < m_headerColumns.size(); ++i) {
      final HeaderColumnData column = m_headerColumns.get(i);
      column.refreshRow(row, data);
      m_renderer.setHeaderDataWidget(row, i, column.getWidget(row));
    }

    for (int i = 0; i < m_columns.size(); ++i) {
      final ColumnData column = m_columns.get(i);
      if (column.isVisible()) {
        column.refreshRow(row, data);
        setDataWidget(row, getVisibleIndex(i), column.getCell(row));
      }
    }
  }

  private void refreshHeaderColumn(final int index) {
    for (int y = 0; y < m_viewData.size(); ++y) {
      final HeaderColumnData column = m_headerColumns.get(index);
      column.refreshRow(y, m_viewData.get(y));
      m_renderer.setHeaderDataWidget(y, index, column.getWidget(y));
    }
  }

  /**
   * A hidden column is left alone. The footer is computed over m_data, so rows that were filtered
   * out still count.
   */
  private void refreshColumn(int index) {
    ColumnData column = m_columns.get(index);
    if (column.isVisible()) {
      int visibleIndex = getVisibleIndex(index);
      setFilterWidget(visibleIndex, getFilterWidget(column));

      for (int y = 0; y < m_viewData.size(); ++y) {
        column.refreshRow(y, m_viewData.get(y));
        setDataWidget(y, visibleIndex, column.getCell(y));
      }

      column.refreshFooter(m_data);
      setFooterWidget(visibleIndex, column.getFooterCell());
    }
  }

  private void refreshFooter() {
    for (int i = 0; i < m_columns.size(); ++i) {
      ColumnData column = m_columns.get(i);
      if (column.isVisible()) {
        column.refreshFooter(m_data);
        setFooterWidget(getVisibleIndex(i), column.getFooterCell());
      }
    }
  }

  /*
   * Moves one or more columns to a new index in the internal column list,
   * without updating the renderer.
   *
   * Only call this method if the columns were already moved inside the
   * renderer.
   *
   * @param column the column that was moved
   *
   * @param count count a consecutive set of columns, starting at column
   *
   * @param newIndex the index that the column(s) was/were moved to
   */
  private void onColumnsMoved(final int column, final int count, final int newIndex) {
    // Reorders m_columns to match a block move the renderer has already made; newIndex is the
    // insertion point in the list as it was before the move. Moving right, the block's first
    // element is taken repeatedly and inserted at newIndex - 1. Moving left, its last element is
    // taken and inserted at newIndex. For example, [A,B,C,D,E] with column 1, count 2 and newIndex
    // 4 becomes [A,D,B,C,E] after two steps. With column 3, count 2 and newIndex 1 it becomes
    // [A,D,E,B,C].
    final boolean moveRight = newIndex > column;
    final int destIndex = moveRight ? newIndex - 1 : newIndex;
    final int srcIndex = moveRight ? column : column + count - 1;

    for (int i = 0; i < count; ++i) {
      final ColumnData data = m_columns.get(srcIndex);
      m_columns.remove(srcIndex);
      m_columns.add(destIndex, data);
    }
  }

  /**
   * Marks only view rows; the placeholder row is not touched.
   */
  private void onSelectionChange() {
    if (m_selectionManager != null) {
      for (int i = 0; i < m_viewData.size(); ++i) {
        final T obj = m_viewData.get(i);
        m_renderer.setRowSelected(i, obj != null && m_selectionManager.isSelected(obj));
      }
    }
  }

  /**
   * Sets the filter for this grid.
   * <p>
   * Note that calling this function will <b>not</b> reset the current filter
   * conditions (if any). It only applies the new filter.
   *
   * @param filter The filter to set on the grid.
   */
  public void setFilter(final Filter<T> filter) {
    if (m_filter != filter) {
      m_filter = filter;
      onFilterChange(true);
    }
  }

  /**
   * Invoked when the user pressed ENTER in one of the filter fields of the
   * columns. Re-runs the filter; override this to customize behavior.
   */
  protected void onEnterDownFilterField() {
    onFilterChange(true);
  }

  /**
   * Clears all column filters of this grid and re-runs the filter.
   */
  public void clearFilter() {
    for (final ColumnData column : m_columns) {
      if (column.getFilterControl() != null) {
        column.getFilterControl().clearFilter();
      }
    }

    onFilterChange(true);
  }

  /**
   * Passes the current filter state to the Filter. The data is only
   * re-filtered when forceFilterRun is set or instant filtering is enabled.
   */
  private void onFilterChange(final boolean forceFilterRun) {
    // The filter state is always passed on; the data is rerun only when forced or with instant
    // filtering.
    updateFilter();
    if (forceFilterRun || isInstantFiltering()) {
      filterAndSortData(-1);
    }
  }

  /**
   * Gathers the current UI state, builds a new list out of it, and sends
   * this list to the user implementation via {@link Filter#onFilterChanged(List)}.
   */
  private void updateFilter() {
    // Filters of hidden columns are left out. The grid fires its own FilterChangeEvent, apart from
    // the one fired by the control.
    if (m_filter != null) {
      final List<ColumnFilter<T>> filters = new ArrayList<ColumnFilter<T>>();
      for (final ColumnData column : m_columns) {
        final ColumnFilter<T> filter = column.getFilter();
        if (isColumnFilterActive(filter) && column.isVisible()) {
          filters.add(filter);
        }
      }
  
      m_filter.onFilterChanged(Collections.unmodifiableList(filters));
      fireEvent(new FilterChangeEvent());
    }
  }

  /**
   * Checks if the column's filter can be applied.
   *
   * @param filter field filter
   * @return True when the filter must be applied on this column
   */
  private static boolean isColumnFilterActive(final ColumnFilter<?> filter) {
    return filter != null && filter.getColumn().isFilterActive(filter.getOperator());
  }

  /**
   * Applies the current filter to m_data, then sorts it using the current
   * sorter. Afterwards, pages the resulting list.
   *
   * @param row
   *          row to refresh, or -1 for all rows
   */
  private void filterAndSortData(final int row) {
    // When a sorter is present, the filter must return a new list (asserted), so sorting never
    // reorders m_data. With a sorter and no filter, a copy is sorted for the same reason. With
    // neither, m_data itself is shared. Any run goes back to page 0.
    if (m_filter != null) {
      m_filteredAndSortedData = m_filter.filterData(m_data);
      assert m_filteredAndSortedData != null;
      if (m_sorter != null) {
        assert m_filteredAndSortedData != m_data;
        m_sorter.sortData(m_filteredAndSortedData);
      }
    } else if (m_sorter != null) {
      m_filteredAndSortedData = new ArrayList<T>(m_data);
      m_sorter.sortData(m_filteredAndSortedData);
    } else {
      m_filteredAndSortedData = m_data;
    }

    fireEvent(new ViewDataChangeEvent());
    setCurrentPage(0);
    pageData(row);
  }

  /**
   * Shift keeps the other columns' sort operators for multi-column sorting. Matching is by header,
   * so in a span only the first column changes its operator.
   */
  private void onColumnHeaderClicked(final ColumnHeader header, final boolean shift) {
    if (m_sorter == null || !header.isSortable()) {
      return;
    }

    for (final ColumnData column : m_columns) {
      if (column.getHeader() == header) {
        SortOperator operator = getNextSortOperator(column.getSortOperator());
        if (!shift) {
          for (final ColumnData c : m_columns) {
            c.setSortOperator(SortOperator.NEUTRAL);
          }
        }
        column.setSortOperator(operator);
        onSortingChange();
        break;
      }
    }
  }

  /**
   * The cycle is NEUTRAL -> ASCENDING -> DESCENDING -> NEUTRAL.
   */
  private static SortOperator getNextSortOperator(final SortOperator operator) {
    assert operator != null;
    switch (operator) {
      case ASCENDING:
        return SortOperator.DESCENDING;
      case DESCENDING:
        // The original order is restored from the saved data index.
        return SortOperator.NEUTRAL;
      default:
        return SortOperator.ASCENDING;
    }
  }

  /**
   * A null sorter first clears every column's operator.
   */
  public void setSorter(final Sorter<T> sorter) {
    if (m_sorter != sorter) {
      m_sorter = sorter;
      if (m_sorter == null) {
        clearSorting();
      }

      onSortingChange();
    }
  }

  /**
   * Sets the pager to use when determining which subset of data to view and
   * when notifying the application of the requested page changes.
   */
  public void setPager(final Pager<T> pager) {
    if (m_pager != pager) {
      m_pager = pager;
      checkPagingEnabled();

      if (m_pager != null) {
        if (m_pageSize > 0) {
          m_pager.onPageSizeChanged(m_pageSize);
        }

        if (m_pageSelector != null) {
          m_pager.onPageChanged(m_pageSelector.getCurrentPage());
        }
      }

      // Go back to the first page and re-page the data.
      setCurrentPage(0);
      pageData(-1);
    }
  }

  /**
   * Sets a sort operator to be applied by the {@link #m_sorter}.
   */
  public void setColumnSortOperator(final Column<?> column, final SortOperator operator) {
    for (final ColumnData data : m_columns) {
      if (data.getColumn() == column) {
        data.setSortOperator(operator);
        onSortingChange();
        break;
      }
    }
  }

  /**
   * Returns the current sorting state.
   *
   * @return A valid sorting operator, or <code>null</code> if no such column
   *         exists in the grid.
   */
  public SortOperator getColumnSortOperator(final Column<?> column) {
    for (final ColumnData data : m_columns) {
      if (data.getColumn() == column) {
        return data.getSortOperator();
      }
    }

    return null;
  }

  /**
   * Sets the currently active filter operator for a certain column. This does not
   * trigger a change in the filter.
   *
   * @param column The column to change the operator for.
   * @param operator The operator to change the filter.
   */
  public void setColumnFilterOperator(final Column<?> column, final FilterOperator operator) {
    for (final ColumnData data : m_columns) {
      if (data.getColumn() == column && data.getFilterControl() != null) {
        data.getFilterControl().setSelectedOperator(operator);
        break;
      }
    }
  }

  public void clearSorting() {
    for (final ColumnData column : m_columns) {
      column.setSortOperator(SortOperator.NEUTRAL);
    }

    onSortingChange();
  }

  /**
   * Passes the sorting state to the <tt>m_sorter</tt> implementation by
   * invoking {@link Sorter#onSortingChanged(List)} and re-sorts the data.
   */
  private void onSortingChange() {
    // sortings is empty whenever m_sorter is null, so m_sorter is only called when it exists. With
    // no active sorting, the list is put back into master-list order using the index map. When
    // m_filteredAndSortedData is m_data, it is in that order already and is left alone.
    final List<ColumnSorting<T>> sortings = updateSorting();
    if (!sortings.isEmpty()) {
      m_sorter.sortData(m_filteredAndSortedData);
    } else if (m_filteredAndSortedData != m_data) {
      // Reset to original sort order
      Collections.sort(m_filteredAndSortedData, ORIGINAL_ORDER_COMPARATOR);
    }

    fireEvent(new ViewDataChangeEvent());
    setCurrentPage(0);
    pageData(-1);
  }

  /**
   * Gathers the UI state, builds a new list out of it, and sends this list to
   * the grid user implementation (Sorter) via
   * {@link Sorter#onSortingChanged(List)}.
   *
   * @return The active sortings of the visible columns.
   */
  private List<ColumnSorting<T>> updateSorting() {
    // Sortings of hidden columns are left out. Nothing is gathered without a sorter.
    final List<ColumnSorting<T>> sortings = new ArrayList<ColumnSorting<T>>();
    if (m_sorter != null) {
      for (final ColumnData column : m_columns) {
        final ColumnSorting<T> sorting = column.getSorting();
        if (isColumnSortingActive(sorting) && column.isVisible()) {
          sortings.add(sorting);
        }
      }
  
      m_sorter.onSortingChanged(Collections.unmodifiableList(sortings));
      fireEvent(new SortingChangeEvent());
    }

    return sortings;
  }

  /**
   * Checks if the column's sorting can be applied.
   *
   * @param sorting
   *          The column sorting
   * @return True when the sorting must be applied on this column
   */
  private static boolean isColumnSortingActive(final ColumnSorting<?> sorting) {
    return sorting != null && sorting.getOperator() != SortOperator.NEUTRAL;
  }

  /**
   * Takes a visible index; -1, a hidden column, is ignored. The same holds for the data, footer
   * and removal helpers below.
   */
  private void setFilterWidget(final int column, final Widget w) {
    if (column == -1) {
      return;
    }

    if (column < m_frozenVisibleCount) {
      m_renderer.setFrozenFilterWidget(column, w);
    } else {
      final int physicalIndex = column - m_frozenVisibleCount;
      m_renderer.setScrollableFilterWidget(physicalIndex, w);
    }
  }

  private void setDataWidget(final int row, final int column, final Widget widget) {
    if (column == -1) {
      return;
    }

    if (column < m_frozenVisibleCount) {
      m_renderer.setFrozenDataWidget(row, column, widget);
    } else {
      final int physicalIndex = column - m_frozenVisibleCount;
      m_renderer.setScrollableDataWidget(row, physicalIndex, widget);
    }
  }

  private void setFooterWidget(final int column, final Widget widget) {
    if (column == -1) {
      return;
    }

    if (column < m_frozenVisibleCount) {
      m_renderer.setFrozenFooterWidget(column, widget);
    } else {
      final int physicalIndex = column - m_frozenVisibleCount;
      m_renderer.setScrollableFooterWidget(physicalIndex, widget);
    }
  }

  /**
   * Removing a frozen column lowers both frozen counts.
   */
  private void removePhysicalColumn(final int column) {
    if (column == -1) {
      return;
    }

    if (column < m_frozenVisibleCount) {
      m_renderer.removeFrozenColumn(column);
      m_frozenColumnCount--;
      m_frozenVisibleCount--;
    } else {
      final int physicalIndex = column - m_frozenVisibleCount;
      m_renderer.removeScrollableColumn(physicalIndex);
    }
  }

  /**
   * Sets the widget responsible for managing the scrolling of this grid.
   *
   * @param widget
   *          the widget to configure as the scroll widget for this grid.
   */
  public <S extends Widget & HasScroll> void setScrollWidget(final S widget) {
    m_renderer.setScrollWidget(widget);
  }

  public static int getMinimumRowHeight() {
    return DEFAULT_RESOURCES.rowHeight();
  }

  /**
   * Replaces the active grid menu. Pass <code>null</code> to remove the grid
   * menu button.
   */
  public void setGridMenu(final AsyncMenu menu) {
    if (menu != null) {
      if (m_gridButton == null) {
        m_gridButton = new GridMenuButton();
        m_gridButton.setIcon(ImageUtils.createIcon(m_resources.menuGrid(), ColorScheme.Type.GRID_HEADER));

        updateGridButtonDebugId();
      }
      m_gridButton.setMenu(menu);
    } else {
      m_gridButton = null;
    }

    m_renderer.setGridSpecificWidget(m_gridButton);
  }

  /**
   * Replaces the active filter menu. Pass <code>null</code> to remove the
   * filter menu button.
   */
  public void setFilterMenu(final AsyncMenu menu) {
    if (menu != null) {
      if (m_filterButton == null) {
        m_filterButton = new GridMenuButton();
        m_filterButton.setIcon(ImageUtils.createIcon(m_resources.menuFilter(), ColorScheme.Type.GRID_HEADER));

        updateFilterButtonDebugId();
      }
      m_filterButton.setMenu(menu);
    } else {
      m_filterButton = null;
    }

    m_renderer.setFilterSpecificWidget(m_filterButton);
  }

  /**
   * @see #setGridMenu(AsyncMenu)
   */
  public void setGridMenu(final Menu menu) {
    setGridMenu(new AsyncMenu() {
      @Override
      public void getMenu(final SuccessCallback<Menu> callback) {
        callback.onSuccess(menu);
      }
    });
  }

  /**
   * @see #setFilterMenu(AsyncMenu)
   */
  public void setFilterMenu(final Menu menu) {
    setFilterMenu(new AsyncMenu() {
      @Override
      public void getMenu(final SuccessCallback<Menu> callback) {
        callback.onSuccess(menu);
      }
    });
  }

  /**
   * Sets the visibility of the filter row.
   *
   * @param visible
   *          <code>true</code> to make the filter row visible.
   */
  public void setFilterVisible(final boolean visible) {
    m_renderer.setFilterVisible(visible);
  }

  public boolean isFilterVisible() {
    return m_renderer.isFilterVisible();
  }

  /**
   * Sets whether or not the default menu item for toggling the filter row is
   * allowed for use by the end-user.
   */
  public void setFilterToggleAllowed(final boolean allowed) {
    // Disables the item rather than hiding it.
    assert m_toggleFilterItem != null;
    m_toggleFilterItem.setVisualState(allowed ? VisualState.ENABLED : VisualState.DISABLED);
  }

  public boolean isFilterToggleAllowed() {
    assert m_toggleFilterItem != null;
    return m_toggleFilterItem.getVisualState() == VisualState.ENABLED;
  }

  /**
   * Sets the visibility of the footer.
   *
   * @param visible
   *          <code>true</code> to make the footer visible.
   */
  public void setFooterVisible(final boolean visible) {
    m_renderer.setFooterVisible(visible);
    refreshFooter();
  }

  public boolean isFooterVisible() {
    return m_renderer.isFooterVisible();
  }

  /**
   * Makes an object of the filtered data visible, switching to its page if
   * paging is enabled.
   *
   * @param object
   *          The object to make visible
   */
  public void makeObjectVisible(final T object) {
    // Page is index / size and the row is index % size. For example, index 45 at size 20 gives
    // page 2, row 5.
    int index = m_filteredAndSortedData.indexOf(object);

    if (index != -1) {
      if (isPagingEnabled()) {
        setCurrentPage(index / m_pageSize);
        m_renderer.makeRowVisible(index % m_pageSize);
      } else {
        m_renderer.makeRowVisible(index);
      }
    }
  }

  /**
   * Registers a handler for row count changes in the data grid.
   */
  public HandlerRegistration addRowCountChangeHandler(final RowCountChangeEvent.Handler handler) {
    return m_renderer.addRowCountChangeHandler(handler);
  }

  private Menu createDefaultGridMenu() {
    SimpleMenuModel gridMenuModel = new SimpleMenuModel();

    m_toggleFilterItem = gridMenuModel.new MenuItem(null, LabelConstants.INSTANCE.GridMenuShowFilterRow(), false, null, false, null,
        new Command() {
          @Override
          public void execute() {
            setFilterVisible(!isFilterVisible());
            m_toggleFilterItem.setChecked(isFilterVisible() ? Checkbox.State.SELECTED : Checkbox.State.UNSELECTED);
          }
        }, null);
    m_toggleFilterItem.setChecked(isFilterVisible() ? Checkbox.State.SELECTED : Checkbox.State.UNSELECTED);

    gridMenuModel.add(m_toggleFilterItem);

    gridMenuModel.add(gridMenuModel.new MenuItem(null, LabelConstants.INSTANCE.GridMenuColumnPersonalization(), false, null,
        false, null, new Command() {
          @Override
          public void execute() {
            final ColumnPersonalizationPopup<T> popup = new ColumnPersonalizationPopup<T>(DataGrid.this, m_columns, "column-personalization");
            popup.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
              @Override
              public void setPosition(int offsetWidth, int offsetHeight) {
                // Shown next to the grid button, which exists while this menu is opened from it.
                popup.showRelative(m_gridButton.getElement());
              }
            });
          }
        }, null));

    return new Menu("gridMenu", gridMenuModel);
  }

  /**
   * Shows or hides a column together with all columns sharing its header.
   * <p>
   * This method might invoke {@link PersonalizationCallback#onColumnsHidden(int, int)}) and
   * {@link PersonalizationCallback#onColumnsShown(int, int)} .
   *
   * @param column
   *          The column to show or hide.
   * @param visible
   *          <code>true</code> to be visible, <code>false</code> to hide it
   */
  public void setColumnVisible(final Column<?> column, final boolean visible) {
    // Acts on the whole span of columns sharing a header. The callback receives the span's logical
    // start and length before any renderer change. Filtering and sorting are rerun only when the
    // span's first column has an active filter or sorting, since only visible columns take part in
    // them.
    int index = getColumnIndex(column);
    if (index == -1 || m_columns.get(index).isVisible() == visible) {
      return;
    }

    index = getFirstColumnInSpan(index);
    final int count = (getLastColumnInSpan(index) - index) + 1;

    if (m_personalizationCallback != null) {
      if (visible) {
        m_personalizationCallback.onColumnsShown(index, count);
      } else {
        m_personalizationCallback.onColumnsHidden(index, count);
      }
    }

    if (visible) {
      for (int i = 0; i < count; ++i) {
        int colIndex = index + i;
        showPhysicalColumn(colIndex);
        refreshColumn(colIndex);
      }
    } else {
      for (int i = 0; i < count; ++i) {
        hidePhysicalColumn(index + i);
      }
    }

    // Only re-run filtering/sorting if the column has an active filter or
    // sorting, as only visible columns take part in them.
    final ColumnData data = m_columns.get(index);
    final boolean filterActive = isColumnFilterActive(data.getFilter());
    final boolean sortActive = isColumnSortingActive(data.getSorting());

    if (filterActive || sortActive) {
      if (filterActive) {
        updateFilter();
      }
      if (sortActive) {
        updateSorting();
      }
      filterAndSortData(-1);
    }
  }

  /**
   * The column is marked visible before getVisibleIndex is called, because getVisibleIndex returns
   * -1 for hidden columns. The frozen-or-scrollable choice uses the logical index against
   * m_frozenColumnCount.
   */
  private void showPhysicalColumn(final int index) {
    final ColumnData data = m_columns.get(index);
    data.setVisible(true);

    final int visibleIndex = getVisibleIndex(index);

    if (index < m_frozenColumnCount) {
      m_renderer.insertFrozenColumn(visibleIndex, data.getHeader(), data.getWidth(), data.isAutoWidth());
      m_renderer.setFrozenFilterWidget(visibleIndex, getFilterWidget(data));
      m_frozenVisibleCount++;
    } else {
      final int physicalIndex = visibleIndex - m_frozenVisibleCount;
      m_renderer.insertScrollableColumn(physicalIndex, data.getHeader(), data.getWidth(), data.isAutoWidth());
      m_renderer.setScrollableFilterWidget(physicalIndex, getFilterWidget(data));
    }
  }

  /**
   * The visible index is read before the column is hidden, for the same reason as in
   * showPhysicalColumn.
   */
  private void hidePhysicalColumn(final int index) {
    final int visibleIndex = getVisibleIndex(index);
    m_columns.get(index).setVisible(false);

    if (index < m_frozenColumnCount) {
      m_renderer.removeFrozenColumn(visibleIndex);
      m_frozenVisibleCount--;
    } else {
      final int physicalIndex = visibleIndex - m_frozenVisibleCount;
      m_renderer.removeScrollableColumn(physicalIndex);
    }
  }

  /**
   * See {@link #setColumnVisible(Column, boolean)} for more details.
   *
   * @param column
   *          The column quested of its visibility.
   * @return Whether the indicated column is visible: <code>true</code> if
   *         the specified column exists and is visible, <code>false</code>
   *         in all other cases.
   */
  public boolean isColumnVisible(Column<?> column) {
    int index = getColumnIndex(column);

    if (index > -1) {
      return m_columns.get(index).isVisible();
    } else {
      return false;
    }
  }

  /**
   * Gets the logical index of a column given the index it is being painted
   * at, taking hidden columns into account.
   *
   * @param visibleIndex
   *          The index that the column is being rendered at.
   * @return The logical index of the column; the column count if there is no
   *         such visible column.
   */
  private int getLogicalIndex(int visibleIndex) {
    // For columns [visible, hidden, visible, visible], visible index 0 maps to 0, 1 to 2, 2 to 3,
    // and 3 to 4 (the column count).
    for (int i = 0; i <= m_columns.size(); ++i) {
      // The caller is looking for an index past the last visible column.
      if (i == m_columns.size()) {
        return i;
      }

      final ColumnData column = m_columns.get(i);
      if (column.isVisible()) {
        if (visibleIndex == 0) {
          // This index was being looked for.
          return i;
        }

        // Another visible column was detected. Continue the search.
        --visibleIndex;
      }
    }

    return -1;
  }

  /**
   * Gets the rendered index (0-based) of a column given its index in this
   * grid's list of columns.
   *
   * @param logicalIndex
   *          The data column index. This index is also returned from
   *          {@link #getColumnIndex(Column)}.
   * @return The rendered column position in the grid, or <code>-1</code> if
   *         the column is hidden or doesn't exist.
   */
  private int getVisibleIndex(final int logicalIndex) {
    // For columns [visible, hidden, visible, visible], logical 3 gives 2 and logical 1 gives -1.
    if (logicalIndex >= 0 && logicalIndex < m_columns.size() && m_columns.get(logicalIndex).isVisible()) {
      return getVisibleCountBefore(logicalIndex);
    }

    return -1;
  }

  private int getVisibleCountBefore(final int logicalIndex) {
    int visibleCount = 0;
    for (int i = 0; i < logicalIndex; ++i) {
      if (m_columns.get(i).isVisible()) {
        ++visibleCount;
      }
    }
    return visibleCount;
  }

  /**
   * Lets the renderer calculate the natural width of a column and sets the
   * width of that column to match this value.
   *
   * @param column
   *          The column to adjust the width of. Must be a column which is
   *          registered in this grid already.
   * @see HasAutoWidth
   */
  public void adjustColumnWidth(final Column<?> column) {
    final int index = getColumnIndex(column);
    if (index == -1) {
      return;
    }

    if (!(column instanceof HasAutoWidth)) {
      // Only HasAutoWidth columns can be adjusted.
      return;
    }

    int width = m_columns.get(index).getWidth();

    final int visibleIndex = getVisibleIndex(index);
    if (index < m_frozenColumnCount) {
      width = m_renderer.getFrozenColumnAutoWidth(visibleIndex);
      m_renderer.setFrozenColumnWidth(visibleIndex, width);
    } else {
      final int physicalIndex = visibleIndex - m_frozenVisibleCount;
      width = m_renderer.getScrollableColumnAutoWidth(physicalIndex);
      m_renderer.setScrollableColumnWidth(physicalIndex, width);
    }

    m_columns.get(index).setWidth(width);
  }

  /**
   * Covers the row chains only; the filter row has its own focus manager.
   */
  @Override
  public boolean hasControl(final Focusable control) {
    return m_focusChain.hasControl(control);
  }

  @Override
  public Focusable getFirstControl() {
    return m_focusChain.getFirstControl();
  }

  @Override
  public Focusable getLastControl() {
    return m_focusChain.getLastControl();
  }

  @Override
  public Focusable getControlAfter(final Focusable control) {
    return m_focusChain.getControlAfter(control);
  }

  @Override
  public Focusable getControlBefore(final Focusable control) {
    return m_focusChain.getControlBefore(control);
  }

  /**
   * Indexes run over the filtered and sorted data across all pages, not the current page.
   */
  @Override
  public int findObject(final Object object) {
    return m_filteredAndSortedData.indexOf(object);
  }

  @Override
  public T getObject(final int index) {
    return m_filteredAndSortedData.get(index);
  }

  @Override
  public int getObjectCount() {
    return m_filteredAndSortedData.size();
  }

  /**
   * Resets the focus state.
   */
  public void resetFocus() {
    // Clears the highlight and the recorded position without moving focus.
    if (m_focusedRow != -1 && m_focusedColumn != -1) {
      m_columns.get(m_focusedColumn).getCell(m_focusedRow).setFocus(false);
    }
    m_focusedRow = -1;
    m_focusedColumn = -1;
  }

  /**
   * Registers a handler for sort state changes in the data grid.
   */
  public HandlerRegistration addSortingChangeHandler(final SortingChangeEvent.Handler handler) {
    return addHandler(handler, SortingChangeEvent.getType());
  }

  /**
   * Registers a handler for filter state changes in the data grid.
   */
  public HandlerRegistration addFilterChangeHandler(final FilterChangeEvent.Handler handler) {
    return addHandler(handler, FilterChangeEvent.getType());
  }

  public HandlerRegistration addViewDataChangeHandler(final ViewDataChangeEvent.Handler handler) {
    return addHandler(handler, ViewDataChangeEvent.getType());
  }

  public SelectionManager<? super T> getSelectionManager() {
    return m_selectionManager;
  }

}
