/*
 * Shows a list of row objects in a grid with frozen and scrollable column areas. The master list
 * m_data passes through a pluggable Filter and Sorter into m_filteredAndSortedData, and a Pager
 * cuts that into m_viewData, the rows actually shown. Most changes run the same chain:
 * filterAndSortData, then pageData, then onViewDataChanged, which resizes the per-row structures
 * and refreshes every cell. Physical layout is left to the DataGridRenderer, while this class
 * keeps the model order in m_columns and the frozen count that splits it. Focus is tracked in
 * m_focusedRow and m_focusedColumn. Row -1 means the filter row or nothing, and column -1 means
 * the row header.
 */
package com.branerix.component.client.widgets.grid;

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
import com.branerix.component.client.widgets.events.ColumnMoveEvent;
import com.branerix.component.client.widgets.events.ColumnResizeEvent;
import com.branerix.component.client.widgets.events.FilterChangeEvent;
import com.branerix.component.client.widgets.events.RecordNavigationEvent;
import com.branerix.component.client.widgets.events.RowCountChangeEvent;
import com.branerix.component.client.widgets.events.RowHeaderClickEvent;
import com.branerix.component.client.widgets.events.RowSelectionEvent;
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
 * Implements FocusChain by delegating to m_focusChain, which holds one Row chain per view row.
 * SelectionManager.ObjectIndex is answered from the filtered and sorted list, so selection indexes
 * span every page rather than only the page shown.
 */
public class DataGrid<T> extends ResizeComposite implements HasId,
		HasDataRows<T>, SelectionManager.ObjectIndex<T>, FocusChain, HasFlexibleWidth,
		HasFlexibleHeight {

	/**
	 * Icons for the grid menu button, the filter menu button and the sort arrows. The interface
	 * extends PageSelector.Resources because the same bundle is handed to the PageSelector in
	 * checkPagingEnabled.
	 */
	public interface ImageResources extends PageSelector.Resources {

		ImageResource menuGrid();

		ImageResource menuFilter();

		ImageResource sortAscending();

		ImageResource sortDescending();
	}

	public interface Resources extends ImageResources {

		/**
		 * getMinimumRowHeight reads this value from the default bundle only, so it ignores any
		 * Resources passed to a constructor.
		 */
		@ThemeDefault(intValue = 20)
		int rowHeight();
	}

	public interface DefaultResources extends Resources, ThemedResources {
	}

	public interface FocusCallback {

		void onFocus(int row, int column);

		void onBlur(int row, int column);
	}

	/**
	 * Column indexes passed here are positions in m_columns. Move and resize calls follow renderer
	 * events, while freeze and hide calls come from the header context menu built in
	 * createHeaderContextMenu.
	 */
	public interface PersonalizationCallback {

		void onColumnMove(int column, int count, int newIndex);

		void onColumnResize(int column, int width);

		void onFrozenCountChanged(int frozenCount);

		void onColumnsHidden(int index, int count);
	}

	/**
	 * setDragListener turns the renderer's row index into the object at that row of m_viewData
	 * before calling onDragStart.
	 */
	public interface DragListener<T> {

		DragData<?> onDragStart(T object);
	}

	/**
	 * The object is null when the drop row lies outside m_viewData, for example when dropping
	 * below the last row.
	 */
	public interface DropListener<T> {

		boolean canDrop(String typeName, T object);

		void onDrop(DragData<?> data, T object);
	}

	public interface ContextMenuCallback<T> {

		/**
		 * data is null when the clicked row is outside the current view rows. The return value is
		 * passed back to the renderer.
		 */
		boolean onContextMenu(int clientX, int clientY, T data, int column);
	}

	private static final Resources DEFAULT_RESOURCES = GWT
			.create(DefaultResources.class);

	public static int getMinimumRowHeight() {
		return DEFAULT_RESOURCES.rowHeight();
	}

	public enum Personalization {
		COLUMN_RESIZE, COLUMN_MOVE, COLUMN_FREEZE, COLUMN_HIDE;
	}

	/**
	 * Lists the filter control of each column in the current column order. Items are null for
	 * columns that are not filterable, because ColumnData leaves their control unset.
	 */
	private final class FilterControlFocusChain extends ArrayFocusChain {

		@Override
		public int getItemCount() {
			return m_columns.size();
		}

		@Override
		public FilterControl getItem(int index) {
			return m_columns.get(index).getFilterControl();
		}
	}

	/**
	 * Focus chain for one view row. Item 0 is the hidden row-header focusable and items 1..n are
	 * the data cells of each column at this row. A cell is null while the row has no data. Rows
	 * are only added and removed at the end by setRowCount, so m_row stays valid for the life of
	 * the Row.
	 */
	private final class Row extends ArrayFocusChain {

		/**
		 * An invisible focusable added to the renderer as a hidden widget, so a row header can
		 * hold keyboard focus. Its focus and blur events record the focus with column -1 and tell
		 * the renderer to highlight or unhighlight the header.
		 */
		private final class RowHeaderFocusable extends FocusWidget implements
				HasReadOnly {

			public RowHeaderFocusable() {
				super(FocusImpl.getFocusImplForPanel().createFocusable());
				sinkEvents(Event.ONFOCUS | Event.ONBLUR);
			}

			@Override
			public void onBrowserEvent(Event event) {
				switch (event.getTypeInt()) {
				case Event.ONFOCUS:
					onCellFocused(null, m_row, true);
					m_renderer.setRowHeaderFocused(m_row, true);
					// Reports this control to the outer focus manager so that manager knows where
					// focus currently is.
					if (m_focusManager != null)
						m_focusManager.onFocus(this);
					break;

				case Event.ONBLUR:
					onCellFocused(null, m_row, false);
					m_renderer.setRowHeaderFocused(m_row, false);
					break;
				}

				// Calling super keeps handlers registered on the widget working.
				super.onBrowserEvent(event);
			}

			@Override
			public boolean isReadOnly() {
				return m_row != 0;
			}

			@Override
			public void setReadOnly(boolean readOnly) {
				assert false;
			}
		};

		private final int m_row;
		private final RowHeaderFocusable m_rowHeader = new RowHeaderFocusable();

		public Row(int row) {
			m_row = row;
			// The hidden widget is added here and removed in destroy(), which setRowCount calls
			// for each Row it discards.
			m_renderer.addHiddenWidget(m_rowHeader);
		}

		@Override
		public int getItemCount() {
			return m_columns.size() + 1;
		}

		@Override
		public Focusable getItem(int index) {
			// Shifts by one for the header slot. With 3 columns getItemCount is 4, and index 2
			// gives column 1's cell at this row.
			return (index == 0) ? m_rowHeader : m_columns.get(index - 1)
					.getCell(m_row);
		}

		public void destroy() {
			m_renderer.removeHiddenWidget(m_rowHeader);
		}

		public Focusable getRowHeader() {
			return m_rowHeader;
		}
	}

	/**
	 * State for one data column. A ColumnHeader can be shared by several adjacent columns that
	 * form a span. DataCells are created lazily, one slot per view row. The column also holds a
	 * footer cell, an optional filter control with its ColumnFilter, and sorting state only for
	 * IsSortableColumn columns. The width is cached here so the renderer can be given it again
	 * when the column is rebuilt.
	 */
	private final class ColumnData {

		private final class ColumnSortingImpl implements ColumnSorting<T> {

			/**
			 * Starts at NEUTRAL. ColumnData.setSortOperator keeps this value and the header arrow
			 * in step.
			 */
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

		/**
		 * The operator is read live from the filter control, so the Filter always sees what the
		 * user has currently selected.
		 */
		private final class ColumnFilterImpl implements ColumnFilter<T> {

			@Override
			public IsFilterableColumn<T> getColumn() {
				assert m_column instanceof IsFilterableColumn;
				return (IsFilterableColumn<T>) m_column;
			}

			@Override
			public FilterOperator getOperator() {
				return m_filterControl.getSelectedOperator();
			}
		}

		private final Column<T> m_column;
		/**
		 * setRowCount keeps this list exactly as long as the view row count. An entry is null
		 * until refreshRow first shows data in that row, and it becomes null again when the row's
		 * data is null.
		 */
		private final List<Column.DataCell<T>> m_cells = new ArrayList<Column.DataCell<T>>();
		private final ColumnHeader m_header;
		private final FooterCell<T> m_footerCell;
		private final FilterControl m_filterControl;
		private final ColumnFilterImpl m_filter;
		private final ColumnSortingImpl m_sorting;
		private String m_id = null;
		private int m_width;

		public ColumnData(Column<T> column, ColumnHeader header, int rowCount,
				int width) {
			m_column = column;
			m_header = header;
			m_footerCell = new FooterCell<T>(column);
			m_width = width;

			// A change in the filter control only calls onFilterChange(false): the Filter learns
			// the new state, but data is refiltered at once only with instant filtering. Pressing
			// Enter forces the refilter.
			if (column instanceof IsFilterableColumn) {
				m_filter = new ColumnFilterImpl();
				m_filterControl = new FilterControl(
						(IsFilterableColumn<?>) column, m_resources);
				m_filterControl
						.addFilterChangeHandler(new FilterChangeEvent.Handler() {

							@Override
							public void onFilterChange(FilterChangeEvent event) {
								DataGrid.this.onFilterChange(false);
							}
						});
				m_filterControl.addFocusHandler(new FocusHandler() {

					@Override
					public void onFocus(FocusEvent event) {
						// onCellFocused ignores row -1 while focusing, so the two assignments
						// below are what clear the tracked cell when a filter control takes focus.
						m_filterFocusManager.onFocus(m_filterControl);
						if (m_focusManager != null)
							m_focusManager.onFocus(m_filterControl);
						onCellFocused(null, -1, true);
						m_focusedRow = -1;
						m_focusedColumn = -1;
					}
				});
				// Tab is handed to the filter focus manager so it moves between filter controls.
				// Enter without modifiers runs the filter, and stopping propagation keeps the
				// grid's own key handling from also acting on it.
				m_filterControl.addDomHandler(new KeyDownHandler() {

					@Override
					public void onKeyDown(KeyDownEvent event) {
						switch (event.getNativeKeyCode()) {
						case KeyCodes.KEY_TAB:
							m_filterFocusManager.onKeyDown(event);
							break;

						case KeyCodes.KEY_ENTER:
							if (!event.isAnyModifierKeyDown()) {
								onEnterDownFilterField();
								event.stopPropagation();
							}
							break;
						}
					}
				}, KeyDownEvent.getType());
			} else {
				m_filter = null;
				m_filterControl = null;
			}

			if (column instanceof IsSortableColumn) {
				m_sorting = new ColumnSortingImpl();
			} else {
				m_sorting = null;
			}

			// Every cell slot is still null here, so updateDebugIds assigns only the header and
			// filter ids.
			setRowCount(rowCount);
			updateDebugIds();
		}

		public void refreshFilter() {
			if (m_filterControl != null) {
				m_filterControl.refresh();
			}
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
		 * Trims from the end and pads with null. For example, going from 5 to 3 drops slots 4 and
		 * 3. New slots receive their cells on the next refreshRow.
		 */
		public void setRowCount(int count) {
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
		 * With data, this creates the cell on first use, hooks its focus handler, gives it a debug
		 * id and then refreshes it with the object. With null data it drops any existing cell, so
		 * padding rows show nothing.
		 */
		public void refreshRow(final int row, T data) {
			assert row >= 0 && row < m_cells.size();

			if (data != null) {
				Column.DataCell<T> cell = m_cells.get(row);
				if (cell == null) {
					cell = createCell(row);
					if (cell != null) {
						final Column.DataCell<T> dataCell = cell;
						// The handler captures the row slot, not the object, because a cell stays
						// bound to its slot while the objects shown in it change.
						cell.addFocusHandler(new FocusHandler() {

							@Override
							public void onFocus(FocusEvent event) {
								onCellFocused(m_column, row, true);
								if (m_focusManager != null)
									m_focusManager.onFocus(dataCell);
							}
						});
					}

					m_cells.set(row, cell);
					updateCellDebugId(row);
				}

				cell.refresh(data);
			} else if (m_cells.get(row) != null) {
				m_cells.set(row, null);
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
		 * Columns that are not sortable have no sorting state, so the call is ignored for them.
		 */
		public void setSortOperator(SortOperator operator) {
			if (m_sorting != null) {
				m_sorting.setOperator(operator);
				m_header.setSortOperator(operator);
			}
		}

		/**
		 * This method assumes sorting state exists. It is reached only from header clicks on
		 * sortable headers, and insertColumn marks a header sortable only for an IsSortableColumn.
		 */
		public SortOperator getSortOperator() {
			return m_sorting.getOperator();
		}

		/**
		 * Ids are built from the grid id and the column name, for example a grid "orders" and a
		 * column "price" give "orders-price-header", "orders-price-filter" and "orders-price-2"
		 * for the cell in row 2. Every id is cleared when either name is null.
		 */
		public void updateDebugIds() {
			String baseId = DataGrid.this.getId();
			m_id = (baseId == null || m_column.getName() == null) ? null
					: baseId + "-" + m_column.getName();

			m_header.setId((m_id == null) ? null : m_id + "-header");
			if (m_filterControl != null) {
				m_filterControl.setId((m_id == null) ? null : m_id + "-filter");
			}
			for (int i = 0; i < m_cells.size(); ++i) {
				updateCellDebugId(i);
			}
		}

		private void updateCellDebugId(int row) {
			Column.DataCell<T> cell = m_cells.get(row);
			if (cell != null) {
				cell.setId((m_id == null) ? null : m_id + "-" + row);
			}
		}
	}

	/**
	 * Row-header-side columns. Unlike data cells, their widgets are created eagerly for every view
	 * row in setRowCount, and refreshRow only pushes values into them.
	 */
	private final class HeaderColumnData {

		private final HeaderColumn<T> m_column;
		private final List<Widget> m_widgets = new ArrayList<Widget>();
		private String m_id = null;

		public HeaderColumnData(HeaderColumn<T> column) {
			m_column = column;
			updateDebugIds();
		}

		public void setRowCount(int count) {
			while (m_widgets.size() > count) {
				m_widgets.remove(m_widgets.size() - 1);
			}

			while (m_widgets.size() < count) {
				final Widget widget = m_column.createWidget();
				final int row = m_widgets.size();
				m_widgets.add(widget);
				updateWidgetDebugId(row);

				// Focusing one of these widgets moves focus to the row header of the same row, so
				// focus tracking records column -1. The bounds check covers widgets whose row has
				// since been removed.
				if (widget instanceof HasFocusHandlers) {
					((HasFocusHandlers) widget).addFocusHandler(new FocusHandler() {

						@Override
						public void onFocus(FocusEvent event) {
							if (row >= 0 && row < m_rows.size()) {
								m_rows.get(row).getRowHeader().setFocus(true);
							}
						}
					});
				}
			}
		}

		public void refreshRow(int row, T data) {
			assert row >= 0 && row < m_widgets.size();

			Widget widget = m_widgets.get(row);
			if (widget != null) {
				m_column.setValue(data, widget);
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
		 * Returns false when the row has no widget, which lets the ShortcutMapper command try the
		 * next column.
		 */
		public boolean onShortcut(String shortcut, int row) {
			Widget w = getWidget(row);
			return (w != null) ? m_column.onShortcut(shortcut, w) : false;
		}

		public void updateDebugIds() {
			String baseId = DataGrid.this.getId();
			m_id = baseId == null || m_column.getDebugName() == null ? null
					: baseId + "-" + m_column.getDebugName();

			for (int i = 0; i < m_widgets.size(); ++i) {
				updateWidgetDebugId(i);
			}

			if (m_column.getHeaderWidget() != null) {
				m_column.getHeaderWidget().getElement()
						.setId(m_id == null ? null : m_id + "-header");
			}
		}

		private void updateWidgetDebugId(int row) {
			Widget widget = m_widgets.get(row);
			if (widget != null) {
				widget.getElement().setId(m_id == null ? null : m_id + "-" + row);
			}
		}
	}

	/**
	 * Maps each shortcut string to the header columns that declare it. The first registration of a
	 * shortcut adds one command to the handler. That command keeps the same list object, so
	 * columns added to the list later are also tried. The command runs the columns in registration
	 * order at the focused row and stops at the first one that handles the shortcut.
	 */
	private final class ShortcutMapper {

		private final Map<String, List<HeaderColumnData>> m_shortcuts = new HashMap<String, List<HeaderColumnData>>();

		public void registerColumn(final HeaderColumnData column) {
			for (final String shortcut : column.getShortcuts()) {
				List<HeaderColumnData> columns = m_shortcuts.get(shortcut);
				if (columns == null) {
					columns = new ArrayList<HeaderColumnData>();
					m_shortcuts.put(shortcut, columns);

					final List<HeaderColumnData> columnList = columns;
					m_shortcutHandler.addCommand(shortcut, new Command() {

						@Override
						public void execute() {
							// Acts only while a view row is focused. m_focusedRow is -1 when
							// nothing is focused or when the filter row has focus.
							if (m_focusedRow >= 0 && m_focusedRow < m_rows.size()) {
								for (HeaderColumnData column : columnList) {
									if (column.onShortcut(shortcut, m_focusedRow)) {
										break;
									}
								}
							}
						}
					});
				}

				columns.add(column);
			}
		}

		public void unregisterColumn(HeaderColumnData column) {
			// Keys are gathered first and removed afterwards, because removing map entries while
			// iterating entrySet would throw ConcurrentModificationException.
			List<String> emptyKeys = new ArrayList<String>();
			for (Map.Entry<String, List<HeaderColumnData>> entry : m_shortcuts
					.entrySet()) {
				List<HeaderColumnData> columns = entry.getValue();

				if (columns.remove(column)) {
					if (columns.isEmpty()) {
						emptyKeys.add(entry.getKey());
					}
				}
			}

			for (String shortcut : emptyKeys) {
				m_shortcuts.remove(shortcut);
			}
		}
	}

	/**
	 * Restores the unsorted order by comparing each object's position in m_data, taken from
	 * m_dataIndex. Example: indices 3 and 7 give -4. Every non-null compared object must be present
	 * in m_dataIndex; null rows all take the position of the first null row in m_data. Both indices
	 * are non-negative, so the subtraction cannot overflow.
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

	private static final int DEFAULT_COLUMN_WIDTH = 100;
	private static final String STYLENAME = "DataGrid";

	/**
	 * Section indexes into the status bar created with STATUS_SECTION_COUNT sections. This class
	 * does not fill section 0.
	 */
	private static final int STATUS_SECTION_DISPLAY_RANGE = 1;
	private static final int STATUS_SECTION_PAGESELECTOR = 2;
	private static final int STATUS_SECTION_COUNT = 3;

	private final DataGridRenderer m_renderer;
	private final Resources m_resources;
	private final List<ColumnData> m_columns = new ArrayList<ColumnData>();
	private final List<HeaderColumnData> m_headerColumns = new ArrayList<HeaderColumnData>();

	/**
	 * The master list, in insertion order. It may contain null padding added by setDataRows(start,
	 * data). m_dataIndex maps each object to its position in this list and is used by refresh()
	 * and ORIGINAL_ORDER_COMPARATOR. If an object appears twice, the map keeps the index written
	 * last.
	 */
	private final List<T> m_data = new ArrayList<T>();
	private final Map<T, Integer> m_dataIndex = new HashMap<T, Integer>();
	/**
	 * Aliases m_data when there is neither a filter nor a sorter. m_viewData aliases this list
	 * when paging is off, and otherwise holds the pager's slice of it.
	 */
	private List<T> m_filteredAndSortedData = m_data;
	private List<T> m_viewData = m_filteredAndSortedData;
	private Filter<T> m_filter = null;
	private Sorter<T> m_sorter = null;
	private Pager<T> m_pager = null;
	private GridMenuButton m_gridButton = null;
	private GridMenuButton m_filterButton = null;
	/**
	 * One Row per view row, always the same length as m_viewData after onViewDataChanged.
	 */
	private List<Row> m_rows = new ArrayList<Row>();
	private int m_frozenColumnCount = 0;
	private PageSelector m_pageSelector;
	private int m_pageSize = 0;
	private final FocusChain m_filterFocusChain = new FilterControlFocusChain();
	private final SimpleFocusManager m_filterFocusManager = new SimpleFocusManager(
			m_filterFocusChain);
	private final SimpleFocusChain m_focusChain = new SimpleFocusChain();
	private AbstractFocusManager m_focusManager = null;
	private int m_focusedColumn = -1;
	private int m_focusedRow = -1;
	private final ShortcutHandler m_shortcutHandler;
	private final ShortcutMapper m_shortcutMapper = new ShortcutMapper();
	private PersonalizationCallback m_personalizationCallback = null;
	/**
	 * Starts with everything allowed. The constructor pushes the move and resize flags to the
	 * renderer.
	 */
	private EnumSet<Personalization> m_personalizationsAllowed = EnumSet
			.allOf(Personalization.class);
	private final StatusBar m_status;
	private ContextMenuCallback<T> m_contextMenuCallback = null;
	private SelectionManager<T> m_selectionManager = null;
	private HandlerRegistration m_selectionChangeRegistration = null;
	private boolean m_instantFiltering = false;

	public DataGrid() {
		this(DEFAULT_RESOURCES);
	}

	public DataGrid(DataGridRenderer renderer) {
		this(DEFAULT_RESOURCES, renderer);
	}

	public DataGrid(Resources resources) {
		this(resources, new HorizontalDataGridRenderer(false));
	}

	/**
	 * Builds the default filter, sorter and pager, then wires renderer events back into the model.
	 * m_shortcutHandler is assigned last, so header columns, whose shortcuts need it, can only be
	 * added once construction is complete.
	 */
	public DataGrid(Resources resources, final DataGridRenderer renderer) {
		assert renderer != null;
		m_resources = resources;
		m_renderer = renderer;
		m_sorter = new SimpleSorter<T>();
		m_filter = new SimpleFilter<T>();
		m_pager = new SimplePager<T>();

		m_status = new StatusBar(STATUS_SECTION_COUNT);
		m_status.setSectionAlignment(STATUS_SECTION_PAGESELECTOR,
				HasHorizontalAlignment.ALIGN_CENTER);
		m_status.setSectionWidth(STATUS_SECTION_PAGESELECTOR, 17);
		m_status.setSectionAlignment(STATUS_SECTION_DISPLAY_RANGE,
				HasHorizontalAlignment.ALIGN_CENTER);
		m_status.setSectionWidth(STATUS_SECTION_DISPLAY_RANGE, 17);

		initWidget(m_renderer);

		m_renderer.addColumnMoveHandler(new ColumnMoveEvent.Handler() {

			@Override
			public void onColumnMove(ColumnMoveEvent event) {
				// The renderer has already moved the columns on screen, so m_columns is reordered
				// to match before the callback is told.
				onColumnsMoved(event.getColumn(), event.getCount(),
						event.getNewIndex());

				if (m_personalizationCallback != null) {
					m_personalizationCallback.onColumnMove(event.getColumn(),
							event.getCount(), event.getNewIndex());
				}
			}
		});
		m_renderer.addColumnResizeHandler(new ColumnResizeEvent.Handler() {

			@Override
			public void onColumnResize(ColumnResizeEvent event) {
				// The event's column index is used directly as a position in m_columns.
				ColumnData data = m_columns.get(event.getColumn());
				data.setWidth(event.getSize());

				if (m_personalizationCallback != null) {
					m_personalizationCallback.onColumnResize(
							event.getColumn(), event.getSize());
				}
			}
		});
		m_renderer.addRowSelectionHandler(new RowSelectionEvent.Handler() {

			@Override
			public void onRowSelection(RowSelectionEvent event) {
				// The row index refers to m_viewData. Rows outside it and null padding rows are
				// not selectable.
				if (m_selectionManager != null && event.getRow() < m_viewData.size()) {
					T object = m_viewData.get(event.getRow());
					if (object != null) {
						m_selectionManager.setSelection(object,
								event.getSelectionType());
					}
				}
			}
		});
		m_renderer
				.setContextMenuCallback(new DataGridRenderer.ContextMenuCallback() {

					@Override
					public boolean onContextMenu(int mouseX, int mouseY,
							int row, int column) {
						if (m_contextMenuCallback == null) {
							return false;
						}

						T tuple = (row >= 0 && row < m_viewData.size()) ? m_viewData
								.get(row) : null;
						return m_contextMenuCallback.onContextMenu(mouseX,
								mouseY, tuple, column);
					}
				});
		m_renderer
				.addRecordNavigationHandler(new RecordNavigationEvent.Handler() {

					@Override
					public void onRecordNavigation(RecordNavigationEvent event) {
						doRecordNavigation(event.getDirection());
					}
				});
		m_renderer.addMouseWheelHandler(new MouseWheelHandler() {

			@Override
			public void onMouseWheel(MouseWheelEvent event) {
				// Uses GWT's delta and, when that is 0, falls back to the native deltaY or detail.
				// The result is then clamped to ±100, so -250 scrolls -100 lines.
				int lines = event.getDeltaY();
				if(lines == 0)
					lines = workaroundGetDeltaY(event.getNativeEvent());
				int MAX_SCROLL_VELOCITY = 100;
				lines = (lines < 0) ? Math.max(lines, -MAX_SCROLL_VELOCITY) : Math.min(lines, MAX_SCROLL_VELOCITY);
				
				scroll(lines);
			}
			
			private native int workaroundGetDeltaY(NativeEvent nativeEvent)/*-{
				return (typeof nativeEvent.deltaY !== "undefined" ? nativeEvent.deltaY : nativeEvent.detail);	
			}-*/;
		});
		m_renderer
				.addRowHeaderClickHandler(new RowHeaderClickEvent.Handler() {

					@Override
					public void onRowHeaderClick(RowHeaderClickEvent event) {
						int row = event.getRow();
						// Focusing the hidden row-header focusable goes through its ONFOCUS
						// branch, which updates the tracked focus and the highlight.
						if (row >= 0 && row < m_rows.size()) {
							m_rows.get(row).getRowHeader().setFocus(true);
						}
					}
				});

		addStyleName(STYLENAME);
		sinkEvents(Event.MOUSEEVENTS | Event.ONCONTEXTMENU);
		setPersonalizationsAllowed(EnumSet.allOf(Personalization.class), true);
		setGridMenu(createDefaultGridMenu());
		setPageSize(0);

		m_shortcutHandler = initShortcuts();
	}

	/**
	 * Spreads a new id to the renderer, to every column's header, filter and cell ids, to the
	 * scroll widget as id + "-scroll", and to both menu buttons.
	 */
	@Override
	public final void setId(String id) {
		m_renderer.setId(id);
		for (ColumnData column : m_columns) {
			column.updateDebugIds();
		}

		for (HeaderColumnData column : m_headerColumns) {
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

	public void setInstantFiltering(boolean enabled) {
		m_instantFiltering = enabled;
	}

	public boolean isInstantFiltering() {
		return m_instantFiltering;
	}

	/**
	 * Registers shortcuts to jump to the filter row and to move to the next or previous record.
	 * Escape sends focus back to a row header without falling back to the filter row.
	 */
	private ShortcutHandler initShortcuts() {
		ShortcutHandler shortcutHandler = new ShortcutHandler(this, false);

		shortcutHandler.addCommand("filter.row",
				new Command() {

					@Override
					public void execute() {
						setFocusFilterRow();
					}
				});
		shortcutHandler.addCommand("view.next.record",
				new Command() {

					@Override
					public void execute() {
						moveToNextRow();
					}
				});
		shortcutHandler.addCommand("view.previous.record",
				new Command() {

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
	 * Up and down are handed to the row movers. Left and right step across columns from the
	 * focused one, clamped to [-1, last column], where -1 is the row header. Controls that
	 * isValidChainControl rejects are skipped. With 3 columns, focus on column 1 and RIGHT, column
	 * 2 is tried; if it is invalid, the next step clamps to 2 again, equals prevCol, and the
	 * method returns without moving.
	 */
	private void doRecordNavigation(RecordNavigationEvent.Direction direction) {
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
			return;
		}

		if (m_focusedRow >= 0 && m_focusedRow < m_rows.size()) {
			int prevCol = m_focusedColumn;
			while (true) {
				int col = Math.min(Math.max(prevCol + dx, -1), m_columns.size() - 1);
				if (col == prevCol)
					return;

				Focusable control = (col == -1) ? m_rows.get(m_focusedRow)
						.getRowHeader() : m_columns.get(col)
						.getCell(m_focusedRow);

				if (AbstractFocusManager.isValidChainControl(control)) {
					setFocus(m_focusedRow, col);
					break;
				}

				prevCol = col;
			}
		}
	}

	/**
	 * Every Row has a row header, so when any rows exist the first pass focuses the header of the
	 * focused row, or of row 0 when none is focused, clamped to the last row. The filter row is
	 * tried only when there are no rows and the caller allows it.
	 */
	private void resetFocus(boolean a_allowFilter) {
		for (int i = Math.min(m_rows.size() - 1,
				(m_focusedRow == -1) ? 0 : m_focusedRow); i >= 0; i--) {
			Focusable control = m_rows.get(i).getRowHeader();
			if (control != null) {
				control.setFocus(true);
				return;
			}
		}

		if (a_allowFilter && setFocusFilterRow()) {
			// The filter row may get focus as well (row -1).
			return;
		}
	}

	/**
	 * On the last row this scrolls one line instead of moving. Otherwise it searches downward in
	 * the focused column, or among the row headers when the column is -1, and focuses the first
	 * usable control. That control's focus handler then updates m_focusedRow.
	 */
	private void moveToNextRow() {
		if (m_focusedRow == -1) {
			m_focusedRow = 0;
		} else if (m_focusedRow == m_rows.size() - 1) {
			scroll(1);
		} else {
			ColumnData column = (m_focusedColumn != -1) ? m_columns
					.get(m_focusedColumn) : null;

			for (int row = m_focusedRow + 1; row < m_rows.size(); ++row) {
				Focusable f = (column != null) ? column.getCell(row)
						: m_rows.get(row).getRowHeader();
				if (f != null && (column == null || AbstractFocusManager.isValidChainControl(f))) {
					f.setFocus(true);
					break;
				}
			}
		}
	}

	/**
	 * Mirrors moveToNextRow: on row 0 it scrolls up one line, and otherwise it searches upward in
	 * the same column.
	 */
	private void moveToPrevRow() {
		if (m_focusedRow == -1) {
			m_focusedRow = m_rows.size() - 1;
		} else if (m_focusedRow == 0) {
			scroll(-1);
		} else {
			ColumnData column = (m_focusedColumn != -1) ? m_columns
					.get(m_focusedColumn) : null;

			for (int row = m_focusedRow - 1; row >= 0; --row) {
				Focusable f = (column != null) ? column.getCell(row)
						: m_rows.get(row).getRowHeader();
				if (f != null && (column == null || AbstractFocusManager.isValidChainControl(f))) {
					f.setFocus(true);
					break;
				}
			}
		}
	}

	/**
	 * Does nothing unless the renderer's scroll widget implements HasScroll.
	 */
	private void scroll(int lines) {
		Widget scrollWidget = m_renderer.getScrollWidget();
		if (scrollWidget instanceof HasScroll) {
			((HasScroll) scrollWidget).scroll(lines);
		}
	}

	/**
	 * Returns true only when the filter row is visible, columns exist, and the filter focus
	 * manager finds a valid control to focus.
	 */
	private boolean setFocusFilterRow() {
		if (!m_renderer.isFilterVisible() || m_columns.isEmpty())
			return false;

		Focusable control = m_filterFocusManager.getFirstValidControl(false);
		if (control != null) {
			control.setFocus(true);
			return true;
		}
		return false;
	}

	/**
	 * Turns the column into its index, with null meaning the row header (-1). A focus event for a
	 * new cell blurs the previously tracked data cell first and then records the new position. A
	 * focus event for row -1 is ignored. A blur clears the column only when it matches the tracked
	 * cell.
	 */
	private void onCellFocused(final Column<?> column, final int row,
			final boolean focused) {
		final int col = (column != null) ? getColumnIndex(column) : -1;

		if (focused) {
			// There may be several focus events received before any call to
			// 'onBlur', so only update when focus changes.
			if (row != -1 && (m_focusedRow != row || m_focusedColumn != col)) {
				// Set blur before updating the focused field so that
				// all blur events will access the column they expect.
				if (m_focusedRow != -1 && m_focusedColumn != -1) {
					m_columns.get(m_focusedColumn).getCell(m_focusedRow)
							.setFocus(false);
				}

				m_focusedColumn = col;
				m_focusedRow = row;
			}
		} else {
			if (m_focusedColumn == col && m_focusedRow == row) {
				m_focusedColumn = -1;
				m_focusedRow = row;
			}
		}
	}

	public DataGridRenderer getRenderer() {
		return m_renderer;
	}

	/**
	 * The renderer reports view row indexes, and each one is turned into the object at that
	 * position of m_viewData.
	 */
	public void setDragListener(final DragListener<T> listener) {
		if (listener == null) {
			m_renderer.setDragListener(null);
		} else {
			m_renderer
					.setDragListener(new DataGridRenderer.DragListener() {

						@Override
						public DragData<?> onDragStart(int row) {
							return listener.onDragStart(m_viewData.get(row));
						}
					});
		}
	}

	public void setDropListener(final DropListener<T> listener) {
		if (listener == null) {
			m_renderer.setDropListener(null);
		} else {
			m_renderer.setDropListener(new DataGridRenderer.DropListener() {

				@Override
				public boolean canDrop(String dragType, int row) {
					T object = (row >= 0 && row < m_viewData.size()) ? m_viewData
							.get(row) : null;
					return listener.canDrop(dragType, object);
				}

				@Override
				public void onDrop(DragData<?> data, int row) {
					T object = (row >= 0 && row < m_viewData.size()) ? m_viewData
							.get(row) : null;
					listener.onDrop(data, object);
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

	public void addColumn(Column<T> column, Widget header) {
		insertColumn(m_columns.size(), column, header);
	}

	public void addColumn(Column<T> column, Widget header, int width) {
		insertColumn(m_columns.size(), column, header, width);
	}

	public void insertColumn(int index, Column<T> column, Widget header) {
		insertColumn(index, column, header, DEFAULT_COLUMN_WIDTH);
	}

	/**
	 * Rejects a column already in the grid (identity comparison). If the header widget already
	 * belongs to a column, that ColumnHeader is reused to form a span. Otherwise a new
	 * sortable-as-appropriate header is created with its context menu. The column then gets a
	 * ColumnData sized to the current view rows, is placed physically, and every row and footer is
	 * refreshed.
	 */
	public void insertColumn(int index, Column<T> column, Widget header,
			int width) {
		assert column != null;

		ColumnHeader columnHeader = null;
		for (ColumnData data : m_columns) {
			if (data.getColumn() == column) {
				throw new IllegalArgumentException(
						"Column already exists in grid");
			}

			if (data.getHeader().getContent() == header) {
				columnHeader = data.getHeader();
			}
		}

		if (columnHeader == null) {
			// Create a new header.
			columnHeader = new ColumnHeader(m_resources, header);
			columnHeader.setSortable(column instanceof IsSortableColumn);
			columnHeader.setHorizontalAlignment(column.getHorizontalAlignment());
			columnHeader.setContextMenu(createHeaderContextMenu(column, null));
			columnHeader.addClickHandler(new ClickHandler() {

				@Override
				public void onClick(ClickEvent event) {
					assert (event.getSource() instanceof ColumnHeader);
					onColumnHeaderClicked((ColumnHeader) event.getSource(),
							event.isShiftKeyDown());
				}
			});
		} else {
			// Adding a second header to a column span.
			boolean prevOk = (index <= 0)
					|| (m_columns.get(index - 1).getHeader().getContent() == header);
			boolean nextOk = (index >= m_columns.size() - 1)
					|| (m_columns.get(index).getHeader().getContent() == header);
			if (!prevOk || !nextOk) {
				throw new IllegalArgumentException(
						"The new column shares a header with an existing column but is not adjacent to it");
			}

			columnHeader.setSortable(false);
		}

		ColumnData data = new ColumnData(column, columnHeader, m_viewData.size(), width);
		m_columns.add(index, data);
		insertPhysicalColumn(index, data);
		refreshRows(0, m_viewData.size());
		refreshFooter();
	}

	/**
	 * An index below the frozen count goes into the frozen area and increases the count. Any other
	 * index goes into the scrollable area at index minus the frozen count. Inserting exactly at
	 * the frozen count therefore makes the column the first scrollable one.
	 */
	private void insertPhysicalColumn(int index, ColumnData data) {
		if (index < m_frozenColumnCount) {
			m_renderer.insertFrozenColumn(index, data.getHeader(),
					data.getWidth());
			m_renderer.setFrozenFilterWidget(index, getFilterWidget(data));
			m_frozenColumnCount++;
		} else {
			m_renderer.insertScrollableColumn(index - m_frozenColumnCount,
					data.getHeader(), data.getWidth());
			m_renderer.setScrollableFilterWidget(index - m_frozenColumnCount,
					getFilterWidget(data));
		}
	}

	/**
	 * Spans are found by header identity. insertColumn's adjacency check keeps every span
	 * contiguous, so scanning outward is enough.
	 */
	private int getFirstColumnInSpan(int column) {
		assert column >= 0 && column < m_columns.size();

		ColumnHeader header = m_columns.get(column).getHeader();
		while (column - 1 >= 0
				&& m_columns.get(column - 1).getHeader() == header) {
			column--;
		}

		return column;
	}

	private int getLastColumnInSpan(int column) {
		assert column >= 0 && column < m_columns.size();

		ColumnHeader header = m_columns.get(column).getHeader();
		while (column + 1 < m_columns.size()
				&& m_columns.get(column + 1).getHeader() == header) {
			column++;
		}

		return column;
	}

	/**
	 * Hide, freeze and unfreeze act on the whole span that contains the column. Which items are
	 * shown is decided again each time the menu is attached, from the current personalization
	 * flags and whether the column lies in the frozen area. customMenu items are appended after
	 * the built-in ones.
	 */
	private Menu createHeaderContextMenu(final Column<?> column,
			SimpleMenuModel customMenu) {
		SimpleMenuModel model = new SimpleMenuModel();

		Command cmdHideColumn = new Command() {

			@Override
			public void execute() {
				assert m_personalizationsAllowed
						.contains(Personalization.COLUMN_HIDE);

				// The callback runs before removal, so its index and count describe the current
				// layout. Each removal shifts the next spanned column into the same index, so
				// removing at index count times clears the span.
				int index = getColumnIndex(column);
				if (index != -1) {
					index = getFirstColumnInSpan(index);
					int count = getLastColumnInSpan(index) - index + 1;

					if (m_personalizationCallback != null) {
						m_personalizationCallback.onColumnsHidden(index, count);
					}

					for (int i = 0; i < count; ++i) {
						removeColumn(getColumn(index));
					}
				}
			}
		};
		Command cmdFreezeColumn = new Command() {

			@Override
			public void execute() {
				assert m_personalizationsAllowed
						.contains(Personalization.COLUMN_FREEZE);

				int index = getColumnIndex(column);
				if (index != -1) {
					// Freezes up to the end of the span. For example, a span at 2..3 sets the
					// frozen count to 4.
					index = getLastColumnInSpan(index);
					setFrozenColumnCount(index + 1);

					if (m_personalizationCallback != null) {
						m_personalizationCallback
								.onFrozenCountChanged(getFrozenColumnCount());
					}
				}
			}
		};
		Command cmdUnfreezeColumn = new Command() {

			@Override
			public void execute() {
				assert m_personalizationsAllowed
						.contains(Personalization.COLUMN_FREEZE);

				int index = getColumnIndex(column);
				if (index != -1) {
					// The frozen count becomes the span's first index, so the span and every
					// column to its right become scrollable.
					index = getFirstColumnInSpan(index);
					setFrozenColumnCount(index);

					if (m_personalizationCallback != null) {
						m_personalizationCallback
								.onFrozenCountChanged(getFrozenColumnCount());
					}
				}
			}
		};
		final SimpleMenuModel.MenuItem m_hideItem = model.new MenuItem(null, LabelConstants.INSTANCE.GridMenuHide(), false, null, false, null,
				cmdHideColumn, null);
		final SimpleMenuModel.MenuItem m_freezeItem = model.new MenuItem(null, LabelConstants.INSTANCE.GridMenuFreeze(), false, null, false, null,
				cmdFreezeColumn, null);
		final SimpleMenuModel.MenuItem m_unfreezeItem = model.new MenuItem(null, LabelConstants.INSTANCE.GridMenuUnfreeze(), false, null, false, null,
				cmdUnfreezeColumn, null);

		model.add(m_hideItem);
		model.add(m_freezeItem);
		model.add(m_unfreezeItem);

		if (customMenu != null) {
			model = model.append(customMenu, true);
		}

		Menu menu = new Menu("contextMenu", model);

		menu.addAttachHandler(new AttachEvent.Handler() {

			@Override
			public void onAttachOrDetach(AttachEvent event) {
				if (event.isAttached()) {
					int index = getColumnIndex(column);
					boolean isFrozen = (index < getFrozenColumnCount());
					boolean canHide = m_personalizationsAllowed
							.contains(Personalization.COLUMN_HIDE);
					boolean canFreeze = m_personalizationsAllowed
							.contains(Personalization.COLUMN_FREEZE);

					m_hideItem
							.setVisualState(canHide ? VisualState.ENABLED : VisualState.HIDDEN);
					m_freezeItem.setVisualState((canFreeze && !isFrozen) ? VisualState.ENABLED
							: VisualState.HIDDEN);
					m_unfreezeItem.setVisualState((canFreeze && isFrozen) ? VisualState.ENABLED
							: VisualState.HIDDEN);
				}
			}
		});

		return menu;
	}

	/**
	 * Wraps the filter control, which is null for columns that are not filterable, in a new
	 * container on every call, because each physical insert hands the renderer its own widget.
	 */
	private Widget getFilterWidget(ColumnData data) {
		SimplePanel filterContainer = new SimplePanel(data.getFilterControl());
		filterContainer.setStyleName("FilterContainer");

		return filterContainer;
	}

	public int getColumnIndex(Column<?> column) {
		for (int i = 0; i < m_columns.size(); ++i) {
			if (m_columns.get(i).getColumn() == column) {
				return i;
			}
		}

		return -1;
	}

	public void removeColumn(Column<?> column) {
		int index = getColumnIndex(column);
		if (index == -1) {
			throw new IllegalArgumentException("Column does not exist in grid");
		}

		m_columns.remove(index);
		removePhysicalColumn(index);
	}

	public void refreshColumnFilter(Column<?> column) {
		for (ColumnData data : m_columns) {
			if (data.getColumn() == column) {
				data.refreshFilter();
				break;
			}
		}
	}

	public void setColumnHeaderContextMenu(Column<?> column,
			SimpleMenuModel model) {
		for (ColumnData data : m_columns) {
			if (data.getColumn() == column) {
				data.getHeader().setContextMenu(
						createHeaderContextMenu(column, model));
				break;
			}
		}
	}

	/**
	 * Moves columns between areas one at a time, and the renderer gets each column's filter, cells
	 * and footer again. Unfreezing from 3 to 1 moves column 1 to scrollable 0 and then column 2 to
	 * scrollable 1, keeping their order. Freezing repeatedly takes the first scrollable column and
	 * appends it to the frozen area at index i.
	 */
	public void setFrozenColumnCount(int count) {
		if (count < 0 || count > this.getColumnCount()) {
			throw new IllegalArgumentException(
					"Setting illegal number of frozen columns");
		}

		if (m_frozenColumnCount != count) {
			if (count < m_frozenColumnCount) {
				// Frozen => scrollable
				int moveCount = m_frozenColumnCount - count;
				for (int i = 0; i < moveCount; ++i) {
					ColumnData column = m_columns.get(count + i);

					m_renderer.removeFrozenColumn(count);
					m_renderer.insertScrollableColumn(i, column.getHeader(),
							column.getWidth());
					m_renderer.setScrollableFilterWidget(i,
							getFilterWidget(column));
					for (int j = 0; j < m_rows.size(); ++j) {
						m_renderer.setScrollableDataWidget(j, i,
								column.getCell(j));
					}

					m_renderer.setScrollableFooterWidget(i,
							column.getFooterCell());
				}
			} else {
				// Scrollable => frozen
				for (int i = m_frozenColumnCount; i < count; ++i) {
					ColumnData column = m_columns.get(i);

					m_renderer.removeScrollableColumn(0);
					m_renderer.insertFrozenColumn(i, column.getHeader(),
							column.getWidth());
					m_renderer.setFrozenFilterWidget(i, getFilterWidget(column));
					for (int j = 0; j < m_rows.size(); ++j) {
						m_renderer.setFrozenDataWidget(j, i, column.getCell(j));
					}

					m_renderer.setFrozenFooterWidget(i, column.getFooterCell());
				}
			}

			m_frozenColumnCount = count;
		}
	}

	public int getFrozenColumnCount() {
		return m_frozenColumnCount;
	}

	/**
	 * Stores the width in the model and sends it to whichever renderer area holds the column.
	 */
	public void setColumnWidth(Column<?> column, int width) {
		int index = getColumnIndex(column);
		if (index != -1) {
			m_columns.get(index).setWidth(width);
			if (index < m_frozenColumnCount) {
				m_renderer.setFrozenColumnWidth(index, width);
			} else {
				m_renderer.setScrollableColumnWidth(index - m_frozenColumnCount,
						width);
			}
		}
	}

	public int getColumnWidth(Column<?> column) {
		int index = getColumnIndex(column);
		return (index != -1) ? m_columns.get(index).getWidth() : -1;
	}

	/**
	 * Moves the whole span. newIndex is the insertion position counted before the span is removed,
	 * matching the renderer's move events. Example: with [A,B,C,D], moving B to 3 removes physical
	 * column 1, adjusts the destination to 2, and yields A,C,B,D. onColumnsMoved then gives
	 * m_columns the same order. The early return compares the original index, not the span start.
	 */
	public void setColumnIndex(Column<?> column, int newIndex) {
		assert newIndex >= 0;

		int index = getColumnIndex(column);
		if (index == -1 || index == newIndex) {
			return;
		}

		index = getFirstColumnInSpan(index);
		int count = getLastColumnInSpan(index) - index + 1;

		int destIndex = newIndex;
		for (int i = 0; i < count; ++i) {
			ColumnData data = m_columns.get(index + i);
			// When moving right, each removal shifts the next spanned column into index. When
			// moving left, the moved columns land before the span, so the i-th one is still at
			// index + i.
			removePhysicalColumn((newIndex > index) ? index : index + i);

			if (destIndex > index) {
				destIndex--;
			}

			insertPhysicalColumn(destIndex + i, data);
		}

		onColumnsMoved(index, count, newIndex);
		refreshRows(0, m_viewData.size());
		refreshFooter();
	}

	public void setFocusManager(AbstractFocusManager focusManager) {
		m_focusManager = focusManager;
	}

	public void setPersonalizationCallback(
			PersonalizationCallback personalizationCallback) {
		m_personalizationCallback = personalizationCallback;
	}

	public boolean isPersonalizationAllowed(Personalization personalization) {
		return m_personalizationsAllowed.contains(personalization);
	}

	/**
	 * Updates the allowed set and pushes the move and resize flags to the renderer. The freeze and
	 * hide flags are read when a header menu opens.
	 */
	public void setPersonalizationsAllowed(
			EnumSet<Personalization> personalizations, boolean allowed) {
		if (allowed) {
			m_personalizationsAllowed.addAll(personalizations);
		} else {
			m_personalizationsAllowed.removeAll(personalizations);
		}

		m_renderer
				.setPersonalizationAllowed(
						m_personalizationsAllowed
								.contains(Personalization.COLUMN_MOVE),
						m_personalizationsAllowed
								.contains(Personalization.COLUMN_RESIZE));
	}

	public void setContextMenuCallback(
			ContextMenuCallback<T> contextMenuCallback) {
		m_contextMenuCallback = contextMenuCallback;
	}

	/**
	 * Bounds-checks the row against m_viewData. Column -1 focuses the row header. The tracked
	 * position is updated even when the column is out of range.
	 */
	public void setFocus(int row, int column) {
		if (row >= 0 && row < m_viewData.size()) {
			if (column == -1) {
				m_rows.get(row).getRowHeader().setFocus(true);
			} else if (column >= 0 && column < m_columns.size()) {
				m_columns.get(column).setFocus(row);
			}
			m_focusedColumn = column;
			m_focusedRow = row;
		}
	}

	public void addHeaderColumn(HeaderColumn<T> column) {
		insertHeaderColumn(m_headerColumns.size(), column);
	}

	/**
	 * Widgets are created for the current rows before the column is inserted. The renderer width
	 * is chosen by whether the header widget's style name contains "SelectButton". The column's
	 * shortcuts are registered, and every row is refreshed so the new widgets show values.
	 */
	public void insertHeaderColumn(int index, HeaderColumn<T> column) {
		assert column != null;

		HeaderColumnData columnData = new HeaderColumnData(column);
		columnData.setRowCount(m_rows.size());
		m_headerColumns.add(index, columnData);

		boolean hasSelectButton = false;
		if (column.getHeaderWidget() != null) {
			hasSelectButton = (column.getHeaderWidget().getStyleName()
					.contains("SelectButton"));
		}

		m_renderer.insertHeaderColumn(index, column.getHeaderWidget(),
				hasSelectButton ? 29 : 20);
		m_shortcutMapper.registerColumn(columnData);
		refreshRows(0, m_viewData.size());
		refreshFooter();
	}

	/**
	 * Finds the column by identity, unregisters its shortcuts and removes it from the renderer and
	 * the list. It throws if the column is not present.
	 */
	public void removeHeaderColumn(HeaderColumn<T> column) {
		for (int i = 0; i < m_headerColumns.size(); ++i) {
			HeaderColumnData columnData = m_headerColumns.get(i);
			if (columnData.getColumn() == column) {
				m_shortcutMapper.unregisterColumn(columnData);
				m_renderer.removeHeaderColumn(i);
				m_headerColumns.remove(i);
				return;
			}
		}

		throw new IllegalArgumentException("Header column does not exist in grid");
	}

	/**
	 * The old manager's handler is removed first so that manager no longer repaints this grid's
	 * row selection.
	 */
	public void setSelectionManager(SelectionManager<T> selectionManager) {
		if (m_selectionChangeRegistration != null) {
			m_selectionChangeRegistration.removeHandler();
			m_selectionChangeRegistration = null;
		}

		m_selectionManager = selectionManager;

		if (m_selectionManager != null) {
			m_selectionChangeRegistration = m_selectionManager
					.addSelectionChangeHandler(new SelectionChangeEvent.Handler() {

						@Override
						public void onSelectionChange(SelectionChangeEvent event) {
							DataGrid.this.onSelectionChange();
						}
					});
		}
	}

	/**
	 * Passing an empty list deselects every current object before the data is dropped. The
	 * pipeline then runs so the view empties.
	 */
	@Override
	public void clear() {
		onDataOverwritten(0, m_data.size(), Collections.<T> emptyList());
		m_data.clear();
		m_dataIndex.clear();
		filterAndSortData();
	}

	/**
	 * When the new list is shorter, objects in the tail that do not appear in the new list are
	 * deselected. The tail is then trimmed together with its m_dataIndex entries, and the rest is
	 * overwritten from 0. For example, going from 5 to 3 rows handles positions 3 and 4 first.
	 */
	@Override
	public void setDataRows(List<? extends T> data) {
		if (data.size() < m_data.size()) {
			// Elements will be removed from the list, so tell them they will
			// be possibly overwritten.
			onDataOverwritten(data.size(), m_data.size() - data.size(), data);

			// Make sure the list is shrunk so the correct indices are removed
			// from 'm_dataIndex'.
			while (m_data.size() > data.size()) {
				int index = m_data.size() - 1;
				m_dataIndex.remove(m_data.get(index));
				m_data.remove(index);
			}
		}
		setDataRows(0, data);
	}

	/**
	 * Pads with null when start lies beyond the end, overwrites the overlapping part and appends
	 * the rest. For example, with size 2, start 4 and 3 items, the list is padded to 4, ncopy is
	 * 0, and the items land at 4, 5 and 6.
	 */
	@Override
	public void setDataRows(int start, List<? extends T> data) {
		// Add null entries in case the first added element is out of range
		while (start > m_data.size()) {
			m_data.add(null);
		}
		// Mark objects as not selected which will be overwritten
		int ncopy = Math.min(data.size(), m_data.size() - start);
		onDataOverwritten(start, ncopy, data);
		// Add the data
		for (int i = 0; i < ncopy; i++) {
			m_dataIndex.put(data.get(i), start + i);
			m_data.set(start + i, data.get(i));
		}
		for (int i = ncopy; i < data.size(); i++) {
			m_dataIndex.put(data.get(i), m_data.size());
			m_data.add(data.get(i));
		}
		filterAndSortData();
	}

	@Override
	public List<T> getDataRows() {
		// A read-only live view of the master list, including any null padding.
		return Collections.unmodifiableList(m_data);
	}

	/**
	 * A size of 0 or less disables paging. Any change returns to page 0 and re-pages the data.
	 */
	public void setPageSize(int size) {
		if (m_pageSize != size) {
			m_pageSize = size;

			if (m_pager != null && m_pageSize > 0) {
				m_pager.onPageSizeChanged(m_pageSize);
			}
			checkPagingEnabled();
			setCurrentPage(0);
			pageData();
		}
	}

	public int getPageSize() {
		return m_pageSize;
	}

	/**
	 * Ceiling division: 45 rows with a page size of 20 give 3 pages. Without paging the count is
	 * 1, or 0 when nothing passes the filter.
	 */
	public int getPageCount() {
		if (!isPagingEnabled()) {
			return (m_filteredAndSortedData.size() == 0) ? 0 : 1;
		}

		assert m_pageSize > 0;
		return (m_filteredAndSortedData.size() + m_pageSize - 1) / m_pageSize;
	}

	public int getCurrentPage() {
		return (m_pageSelector != null) ? m_pageSelector.getCurrentPage() : 0;
	}

	/**
	 * Page 0 is always accepted, even when there are no pages, so resetting the page works on
	 * empty data.
	 */
	public void setCurrentPage(int page) {
		if (page != 0 && (page < 0 || page >= getPageCount())) {
			throw new IndexOutOfBoundsException();
		}

		if (m_pageSelector != null) {
			m_pageSelector.setCurrentPage(page);
		}
	}

	/**
	 * Creates the PageSelector lazily and shows the status bar while paging is on. A page change
	 * informs the pager and re-pages. Turning paging off drops the selector, so getCurrentPage
	 * reads 0.
	 */
	private void checkPagingEnabled() {
		if (isPagingEnabled()) {
			if (m_pageSelector == null) {
				m_pageSelector = new PageSelector(m_resources);
				m_pageSelector
						.addValueChangeHandler(new ValueChangeHandler<Integer>() {

							@Override
							public void onValueChange(
									ValueChangeEvent<Integer> event) {
								if (m_pager != null) {
									m_pager.onPageChanged(m_pageSelector.getCurrentPage());
								}
								pageData();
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

	private boolean isPagingEnabled() {
		return m_pageSize > 0 && m_pager != null;
	}

	/**
	 * Example: with a page size of 20 and 45 records, current page index 1 shows 20 rows and
	 * reports 21 to 40 of 45, and page index 2 reports 41 to 45.
	 */
	private void updatePageDisplay() {
		if (!isPagingEnabled()) {
			return;
		}

		assert m_pageSelector != null;
		assert m_pageSize > 0;

		int numRecords = m_filteredAndSortedData.size();

		m_pageSelector.setPageCount((numRecords + m_pageSize - 1) / m_pageSize);
		int dataOffset = m_pageSelector.getCurrentPage() * m_pageSize;
		LabelConstants labels = LabelConstants.INSTANCE;
		m_status.setText(STATUS_SECTION_DISPLAY_RANGE, labels.GridDisplayRange(dataOffset + 1, dataOffset + m_viewData.size(), numRecords));
	}

	/**
	 * Deselects objects in m_data[start, start + count) that do not appear in newData, so an
	 * object that only moves within the list keeps its selection.
	 */
	private void onDataOverwritten(int start, int count, List<? extends T> newData) {
		if(m_selectionManager != null) {
			int end = start + count;
			for(int i = start; i < end; i++) {
				T object = m_data.get(i);
				if(object != null && !newData.contains(object)) {
					m_selectionManager.setSelected(object, false);
				}
			}
		}
	}
	
	private void pageData() {
		if (!isPagingEnabled()) {
			m_viewData = m_filteredAndSortedData;
		} else {
			assert m_pager != null;
			m_viewData = m_pager.pageData(m_filteredAndSortedData);
		}

		onViewDataChanged();
	}

	/**
	 * setRowCount must run before refreshRows, because refreshRow indexes cells and Rows by view
	 * row. Selection highlighting is repainted because the rows now hold different objects.
	 */
	private void onViewDataChanged() {
		// First row may have been deleted from m_viewData so need to make sure
		// there is one.
		if (m_focusedRow < 0 || m_focusedRow >= m_viewData.size()) {
			// Update column before resetting row.
			onCellFocused(null, -1, true);
			m_focusedRow = -1;
			m_focusedColumn = -1;
		}
		setRowCount(m_viewData.size());
		onSelectionChange();
		updatePageDisplay();
		refreshRows(0, m_viewData.size());
		refreshFooter();
	}

	public int getRowCount() {
		return m_rows.size();
	}

	/**
	 * Rows are added and removed only at the end. If the outer focus manager's current control
	 * sits in a removed row, it is asked to reset focus. The tracked cell is then focused again
	 * because its widget may have been replaced.
	 */
	private void setRowCount(int count) {
		if (m_rows.size() != count) {
			// LostFocus => check if the focused field will disappear from the
			// grid
			boolean lostFocus = false;
			Focusable focused = (m_focusManager != null) ? m_focusManager
					.getCurrentFocus() : null;

			// Setting row count properly updates focus chain.
			while (m_rows.size() < count) {
				Row row = new Row(m_rows.size());
				m_rows.add(row);
				m_focusChain.addChain(row);
			}

			while (m_rows.size() > count) {
				int index = m_rows.size() - 1;
				Row row = m_rows.get(index);
				if (focused != null && row.hasControl(focused)) {
					lostFocus = true;
				}

				row.destroy();
				m_focusChain.removeChain(row);
				m_rows.remove(index);
			}

			m_renderer.setRowCount(count);
			for (ColumnData column : m_columns) {
				column.setRowCount(count);
			}

			for (HeaderColumnData column : m_headerColumns) {
				column.setRowCount(count);
			}

			// Update focus in case of lost focus.
			if (lostFocus && m_focusManager != null) {
				m_focusManager.resetFocus();
			}

			if (m_focusedRow != -1) {
				setFocus(m_focusedRow, m_focusedColumn);
			}
		}
	}

	private void refreshRows(int start, int count) {
		for (int y = start; y < start + count; ++y) {
			refreshRow(y);
		}
	}

	/**
	 * Footers are computed from the whole master list, not from the filtered or paged rows. Each
	 * footer widget is placed again in the area its column currently belongs to.
	 */
	private void refreshFooter() {
		for (int i = 0; i < m_columns.size(); ++i) {
			ColumnData column = m_columns.get(i);
			column.refreshFooter(m_data);
			if (i < m_frozenColumnCount) {
				m_renderer.setFrozenFooterWidget(i, column.getFooterCell());
			} else {
				m_renderer.setScrollableFooterWidget(i - m_frozenColumnCount,
						column.getFooterCell());
			}
		}
	}

	/**
	 * Throws for an object that was never added. It refreshes only when the object is on the
	 * current page.
	 */
	public void refresh(T data) {
		if (!m_dataIndex.containsKey(data)) {
			throw new IllegalArgumentException("Object does not exist in grid");
		}

		final int index = m_viewData.indexOf(data);

		if (index != -1) {
			refreshRow(index);
		}
	}

	/**
	 * Header-column widgets are shown only for non-null rows. Data columns refresh even for null
	 * rows so their cells are cleared, and each cell is placed in the frozen or scrollable area by
	 * column index.
	 */
	private void refreshRow(int row) {
		T data = m_viewData.get(row);

		for (int i = 0; i < m_headerColumns.size(); ++i) {
			HeaderColumnData column = m_headerColumns.get(i);

			Widget widget = null;
			if (data != null) {
				column.refreshRow(row, data);
				widget = column.getWidget(row);
			}

			m_renderer.setHeaderDataWidget(row, i, widget);
		}

		for (int i = 0; i < m_columns.size(); ++i) {
			ColumnData column = m_columns.get(i);

			column.refreshRow(row, data);
			if (i < m_frozenColumnCount) {
				m_renderer.setFrozenDataWidget(row, i, column.getCell(row));
			} else {
				m_renderer.setScrollableDataWidget(row, i
						- m_frozenColumnCount, column.getCell(row));
			}
		}
	}

	/**
	 * Moving right repeatedly takes the block's first column and inserts it at newIndex - 1.
	 * Moving left repeatedly takes the block's last column and inserts it at newIndex. Example:
	 * [A,B,C,D,E] moving B,C to 4 gives [A,D,B,C,E]. Moving D,E to 1 gives [A,D,E,B,C].
	 */
	private void onColumnsMoved(int column, int count, int newIndex) {
		boolean moveRight = (newIndex > column);
		int destIndex = (moveRight) ? newIndex - 1 : newIndex;
		int srcIndex = (moveRight) ? column : (column + count - 1);
		for (int i = 0; i < count; ++i) {
			ColumnData data = m_columns.get(srcIndex);
			m_columns.remove(srcIndex);
			m_columns.add(destIndex, data);
		}
	}

	/**
	 * Marks each view row selected or not. Null padding rows are always unselected.
	 */
	private void onSelectionChange() {
		if (m_selectionManager != null) {
			for(int i = 0; i < m_viewData.size(); i++) {
				T object = m_viewData.get(i);
				m_renderer.setRowSelected(
					i,
					object != null && m_selectionManager.isSelected(object));
			}
		}
	}

	public void setFilter(Filter<T> filter) {
		if (m_filter != filter) {
			m_filter = filter;
			onFilterChange(true);
		}
	}

	protected void onEnterDownFilterField() {
		onFilterChange(true);
	}

	/**
	 * Gathers the column filters whose operator is active and hands them to the Filter. The data
	 * is refiltered only when forced or with instant filtering, which lets typing wait for Enter.
	 */
	private void onFilterChange(boolean mustRunFilter) {
		// Update filter if available.
		if (m_filter != null) {
			List<ColumnFilter<T>> filters = new ArrayList<ColumnFilter<T>>();

			for (ColumnData column : m_columns) {
				ColumnFilter<T> filter = column.getFilter();
				if (filter != null
						&& filter.getColumn().isFilterActive(filter.getOperator())) {
					filters.add(filter);
				}
			}

			m_filter.onFilterChanged(Collections.unmodifiableList(filters));
		}

		// Check if m_filter/sorter should run already, or wait at least until
		// enter/lost focus.
		if (mustRunFilter || isInstantFiltering()) {
			filterAndSortData();
		}
	}

	/**
	 * The Filter returns a new list, which the Sorter sorts in place; the assert guards that it is
	 * not the master list. With only a sorter, a copy is sorted, and with neither, the master list
	 * is used directly. Page 0 is then selected and the data re-paged.
	 */
	private void filterAndSortData() {
		// Add data to backing list, filter and sort if required.
		if (m_filter != null) {
			m_filteredAndSortedData = m_filter.filterData(m_data);
			assert m_filteredAndSortedData != null;

			if (m_sorter != null) {
				assert m_filteredAndSortedData != m_data;
				m_sorter.sortData(m_filteredAndSortedData);
			}
		} else if (m_sorter != null) {
			// We don't want to alter the original data list when sorting.
			m_filteredAndSortedData = new ArrayList<T>(m_data);
			m_sorter.sortData(m_filteredAndSortedData);
		} else {
			m_filteredAndSortedData = m_data;
		}

		setCurrentPage(0);
		pageData();
	}

	/**
	 * The next operator is computed before the others are cleared, so clicking the same column
	 * cycles it. Without shift only this column stays sorted, and with shift it is added to the
	 * existing sort keys.
	 */
	private void onColumnHeaderClicked(ColumnHeader header, boolean shift) {
		if (m_sorter != null && header.isSortable()) {
			// Find which column was clicked.
			for (ColumnData column : m_columns) {
				if (column.getHeader() == header) {
					SortOperator operator = getNextSortOperator(column.getSortOperator());

					// Clear old sorters.
					if (!shift) {
						for (ColumnData c : m_columns) {
							c.setSortOperator(SortOperator.NEUTRAL);
						}
					}

					// Add this new sorter.
					column.setSortOperator(operator);
					onSortingChange();
					break;
				}
			}
		}
	}

	/**
	 * Cycles ASCENDING to DESCENDING to NEUTRAL and back to ASCENDING.
	 */
	private static SortOperator getNextSortOperator(SortOperator operator) {
		assert operator != null;
		switch (operator) {
		case ASCENDING:
			return SortOperator.DESCENDING;

		case DESCENDING:
			return SortOperator.NEUTRAL;

		default:
			return SortOperator.ASCENDING;
		}
	}

	/**
	 * Removing the sorter also resets every column's operator, so no header keeps a sort arrow.
	 * onSortingChange then restores the unsorted order.
	 */
	public void setSorter(Sorter<T> sorter) {
		if (m_sorter != sorter) {
			m_sorter = sorter;
			if (m_sorter == null) {
				clearSorting();
			}
			onSortingChange();
		}
	}

	/**
	 * A new pager is given the current page size and page before re-paging from page 0.
	 */
	public void setPager(Pager<T> pager) {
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

			setCurrentPage(0);
			pageData();
		}
	}

	/**
	 * Updates only the column state and its header arrow. The data is not re-sorted here.
	 */
	public void setColumnSortOperator(Column<?> column, SortOperator operator) {
		for (ColumnData data : m_columns) {
			if (data.getColumn() == column) {
				data.setSortOperator(operator);
				break;
			}
		}
	}

	public void setColumnFilterOperator(Column<?> column,
			FilterOperator operator) {
		for (ColumnData data : m_columns) {
			if (data.getColumn() == column) {
				if (data.getFilterControl() != null) {
					data.getFilterControl().setSelectedOperator(operator);
				}
				break;
			}
		}
	}

	public void clearSorting() {
		for (ColumnData column : m_columns) {
			column.setSortOperator(SortOperator.NEUTRAL);
		}
	}

	/**
	 * With active sort keys, the current filtered list is re-sorted in place. With none, the order
	 * is restored through ORIGINAL_ORDER_COMPARATOR unless the list is m_data itself, which is
	 * already in the original order. When m_sorter is null the list stays empty, so the first
	 * branch is never taken.
	 */
	private void onSortingChange() {
		// Tell m_sorter that the column sorting has changed.
		List<ColumnSorting<T>> sortings = new ArrayList<ColumnSorting<T>>();
		if (m_sorter != null) {
			for (ColumnData column : m_columns) {
				ColumnSorting<T> sorting = column.getSorting();
				if (sorting != null && sorting.getOperator() != SortOperator.NEUTRAL) {
					sortings.add(sorting);
				}
			}

			m_sorter.onSortingChanged(Collections.unmodifiableList(sortings));
		}

		// Trigger resorting if any column is being sorted.
		if (!sortings.isEmpty()) {
			m_sorter.sortData(m_filteredAndSortedData);
		} else if (m_filteredAndSortedData != m_data) {
			Collections.sort(m_filteredAndSortedData,
					ORIGINAL_ORDER_COMPARATOR);
		}

		// Always send the data to the pager, even if there is no sorter.
		setCurrentPage(0);
		pageData();
	}

	/**
	 * Removing a frozen column shrinks the frozen count so later indexes still split at the right
	 * place.
	 */
	private void removePhysicalColumn(int column) {
		if (column < m_frozenColumnCount) {
			m_renderer.removeFrozenColumn(column);
			m_frozenColumnCount--;
		} else {
			m_renderer.removeScrollableColumn(column - m_frozenColumnCount);
		}
	}

	public <S extends Widget & HasScroll> void setScrollWidget(S widget) {
		m_renderer.setScrollWidget(widget);
	}

	/**
	 * Reuses the existing button and only swaps its menu. null removes the button from the
	 * renderer.
	 */
	public void setGridMenu(AsyncMenu menu) {
		if (menu != null) {
			if (m_gridButton == null) {
				m_gridButton = new GridMenuButton();
				m_gridButton.setIcon(ImageUtils.createIcon(
						m_resources.menuGrid(), ColorScheme.Type.GRID_HEADER));
				updateGridButtonDebugId();
			}
			m_gridButton.setMenu(menu);
		} else {
			m_gridButton = null;
		}

		m_renderer.setGridSpecificWidget(m_gridButton);
	}

	public void setFilterMenu(AsyncMenu menu) {
		if (menu != null) {
			if (m_filterButton == null) {
				m_filterButton = new GridMenuButton();
				m_filterButton.setIcon(ImageUtils.createIcon(
						m_resources.menuFilter(), ColorScheme.Type.GRID_HEADER));
				updateFilterButtonDebugId();
			}
			m_filterButton.setMenu(menu);
		} else {
			m_filterButton = null;
		}

		m_renderer.setFilterSpecificWidget(m_filterButton);
	}

	/**
	 * Wraps a ready Menu in an AsyncMenu that answers at once.
	 */
	public void setGridMenu(final Menu menu) {
		setGridMenu(new AsyncMenu() {

			@Override
			public void getMenu(SuccessCallback<Menu> callback) {
				callback.onSuccess(menu);
			}
		});
	}

	public void setFilterMenu(final Menu menu) {
		setFilterMenu(new AsyncMenu() {

			@Override
			public void getMenu(SuccessCallback<Menu> callback) {
				callback.onSuccess(menu);
			}
		});
	}

	public void setFilterVisible(boolean visible) {
		m_renderer.setFilterVisible(visible);
	}

	public boolean isFilterVisible() {
		return m_renderer.isFilterVisible();
	}

	public void setFooterVisible(boolean visible) {
		m_renderer.setFooterVisible(visible);
		refreshFooter();
	}

	public boolean isFooterVisible() {
		return m_renderer.isFooterVisible();
	}

	/**
	 * Looks the object up in the filtered list. With paging, it switches to the object's page and
	 * scrolls to its row within that page: index 45 with a page size of 20 gives page 2, row 5.
	 */
	public void makeObjectVisible(T object) {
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

	public HandlerRegistration addRowCountChangeHandler(
			RowCountChangeEvent.Handler handler) {
		return m_renderer.addRowCountChangeHandler(handler);
	}

	/**
	 * The one-element array lets the toggle command reach the menu item, which is created after
	 * the command. The check mark follows the filter row's visibility each time it is toggled.
	 */
	private Menu createDefaultGridMenu() {
		final SimpleMenuModel.MenuItem[] items = { null, null };
		Command cmdToggleFilter = new Command() {

			@Override
			public void execute() {
				setFilterVisible(!isFilterVisible());
				items[0].setChecked(isFilterVisible() ? Checkbox.State.SELECTED
						: Checkbox.State.UNSELECTED);
			}
		};

		SimpleMenuModel gridMenuModel = new SimpleMenuModel();
		items[0] = gridMenuModel.new MenuItem(null, LabelConstants.INSTANCE.GridMenuShowFilterRow(), false, null, false, null,
				cmdToggleFilter, null);

		items[0].setChecked(isFilterVisible() ? Checkbox.State.SELECTED
				: Checkbox.State.UNSELECTED);
		gridMenuModel.add(items[0]);

		return new Menu("gridMenu", gridMenuModel);
	}

	@Override
	public boolean hasControl(Focusable control) {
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
	public Focusable getControlAfter(Focusable control) {
		return m_focusChain.getControlAfter(control);
	}

	@Override
	public Focusable getControlBefore(Focusable control) {
		return m_focusChain.getControlBefore(control);
	}

	/**
	 * Indexes cover the whole filtered and sorted list, not just the current page.
	 */
	@Override
	public int findObject(T object) {
		return m_filteredAndSortedData.indexOf(object);
	}

	@Override
	public T getObject(int index) {
		return m_filteredAndSortedData.get(index);
	}

	@Override
	public int getObjectCount() {
		return m_filteredAndSortedData.size();
	}

	/**
	 * Blurs the tracked data cell and clears the tracked position without moving focus anywhere
	 * else.
	 */
	public void resetFocus() {
		if (m_focusedRow != -1 && m_focusedColumn != -1) {
			m_columns.get(m_focusedColumn).getCell(m_focusedRow).setFocus(false);
		}

		m_focusedRow = -1;
		m_focusedColumn = -1;
	}

	public SelectionManager<T> getSelectionManager() {
		return m_selectionManager;
	}
}
