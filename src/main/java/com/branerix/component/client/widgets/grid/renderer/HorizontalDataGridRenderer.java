/*
 * Renders a data grid as four tables placed side by side in a LayoutPanel: row header, frozen
 * columns, scrollable columns inside a horizontally scrolling panel, and a footer table, with a
 * status strip below them and a zero-size hidden panel. Shared listeners keep vertical scroll
 * positions and row heights equal across the four tables. Column changes reschedule layout through
 * m_layout, and height reports run through m_updateRowHeights. Mouse events are mapped into one
 * combined column index space to drive row selection, column resizing and column moving, which are
 * reported as events. Commands queued through queuePostUpdateCommand wait until no layout or table
 * update is pending.
 */
package com.branerix.component.client.widgets.grid.renderer;

import com.google.gwt.aria.client.Id;
import com.google.gwt.aria.client.Roles;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.client.Scheduler.ScheduledCommand;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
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
import com.branerix.component.client.utils.AccessibilityUtils;
import com.branerix.component.client.utils.SingleShotCommand;
import com.branerix.component.client.widgets.events.ColumnMoveEvent;
import com.branerix.component.client.widgets.events.ColumnResizeEvent;
import com.branerix.component.client.widgets.events.RecordNavigationEvent;
import com.branerix.component.client.widgets.events.RecordNavigationEvent.Direction;
import com.branerix.component.client.widgets.events.RowCountChangeEvent;
import com.branerix.component.client.widgets.events.RowHeaderClickEvent;
import com.branerix.component.client.widgets.events.RowSelectionEvent;
import com.branerix.component.client.widgets.events.RowSelectionEvent.SelectionType;
import com.branerix.component.client.widgets.grid.DataGrid;
import com.branerix.component.client.widgets.grid.DataGridRenderer;
import com.branerix.component.client.widgets.grid.renderer.GridTable.RowHeightChangeListener;
import com.branerix.component.client.widgets.grid.renderer.GridTable.TableWidthChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data grid renderer that lays out the row header, the frozen columns and the
 * scrollable columns side by side, with a status panel below them.
 */
public class HorizontalDataGridRenderer extends DataGridRenderer
{
    /**
     * Lower bound on the width set while dragging a column edge; dragging further left still
     * leaves the column 50 px wide.
     */
    private static final int MIN_COLUMN_WIDTH = 50; // px

    /**
     * Root widget. Children are placed by pixel offsets, set first in the constructor and then
     * recomputed by updateTableLayout.
     */
    private final LayoutPanel  m_panel           = new LayoutPanel();
    /**
     * Zero-size panel pinned at the top-left corner. Widgets passed to addHiddenWidget stay in the
     * DOM but take no visible space.
     */
    private final FlowPanel    m_hiddenPanel     = new FlowPanel();

    /**
     * Row header table. In the combined column index used by the mouse handling, its column c maps
     * to -c-1. Frozen columns come next, then scrollable columns, with the footer after them.
     */
    private final HorizontalHeaderTable m_rowHeader = new HorizontalHeaderTable();
    /**
     * Frozen data columns, which never scroll horizontally. They hold combined indexes 0 to
     * frozenCount-1, so every scrollable or footer index is offset by its column count.
     */
    private final HorizontalDataTable   m_frozen    = new HorizontalDataTable();
    /**
     * Scrollable data columns, shown inside m_scrollablePanel. Their combined index is their own
     * index plus the frozen column count.
     */
    private final HorizontalDataTable   m_scrollable   = new HorizontalDataTable();
    /**
     * Footer table, stretched across the full width behind the other tables. It holds the scroll
     * widget and the filter/footer visibility that the getters read, and its minimal width is
     * reserved during layout.
     */
    private final HorizontalFooterTable m_rowFooter = new HorizontalFooterTable();
    
    /**
     * Wraps m_scrollable with horizontal overflow only. Vertical position comes from the scroll
     * link set up in the constructor.
     */
    private final SimplePanel m_scrollablePanel = new SimplePanel();
    /**
     * Bottom strip holding the status widget. Its measured height is subtracted from the tables in
     * updateTableLayout.
     */
    private final SimplePanel m_statusPanel  = new SimplePanel();
    
    
    /**
     * Asked on right-clicks in the data section. A true result suppresses the browser's own menu.
     */
    private ContextMenuCallback m_contextMenuCallback = null;

    /**
     * Set by setPersonalizationAllowed. When false, mouse-down on a header still consumes the
     * event but starts no move.
     */
    private boolean    m_columnMoveAllowed    = false;
    /**
     * Set by setPersonalizationAllowed. When false, mouse-down on a header cell edge still
     * consumes the event but starts no resize.
     */
    private boolean    m_columnResizeAllowed  = false;

    /**
     * Mouse-drag mode. It is set on mouse-down in the header section and reset to NONE on every
     * mouse-up.
     */
    private enum DragType { NONE, RESIZE, MOVE };
    private DragType   m_dragType          = DragType.NONE;
    
    /**
     * Combined index of the column being resized or moved, or -1 when there is none. moveColumn
     * updates it so it follows the moved column.
     */
    private int        m_dragColumn        = -1;

    /**
     * First column of the move gesture. It is set only by the first moveColumn step of a drag, so
     * the final event describes the whole drag; -1 means no step yet.
     */
    private int        m_moveColumnFrom    = -1; 
    /**
     * Span width of the column being moved, recorded together with m_moveColumnFrom.
     */
    private int        m_moveColumnCount   = 0;
    /**
     * Latest target index passed to moveColumn during the drag. A ColumnMoveEvent fires on
     * mouse-up only when it differs from m_moveColumnFrom.
     */
    private int        m_moveColumnTo      = -1;
    
    /**
     * Number of whole data rows that fit in the visible height, as last computed by
     * updateTableLayout.
     */
    private int        m_visibleRowCount   = 0;

    /**
     * Rows reported by any table as changing height, kept until updateRowHeights runs. Being a
     * set, a row reported by several tables is handled once.
     */
    private Set<Integer> m_changedRows     = new HashSet<Integer>();

    /**
     * Commands waiting to run, in FIFO order, once no updates are pending; see
     * queuePostUpdateCommand.
     */
    private final List<Command> m_postUpdateCommands = new ArrayList<Command>();
    
    /**
     * Runs updateTableLayout when scheduled through scheduleTableLayout. Its isScheduled state is
     * one of the conditions isUpdatesScheduled checks.
     */
    private SingleShotCommand   m_layout           = new SingleShotCommand(new ScheduledCommand()
    {
        @Override
        public void execute()
        {
            updateTableLayout();
        }
    });
    /**
     * Runs updateRowHeights when scheduled by the row-height listener. Its isScheduled state also
     * holds back post-update commands.
     */
    private SingleShotCommand   m_updateRowHeights = new SingleShotCommand(new ScheduledCommand()
    {
        @Override
        public void execute()
        {
            updateRowHeights();
        }
    });


    
    
    
    /**
     * Constructs table and its main panel
     */
    public HorizontalDataGridRenderer()
    {
        // Rows get no fixed height, so their heights follow content and are equalised by
        // updateRowHeights.
        this(false);
    }
    
    /**
     * Constructs table and its main panel
     * @param fixedRowHeight true to give all rows the minimum row height
     */
    public HorizontalDataGridRenderer(boolean fixedRowHeight)
    {
        // m_panel is the main widget
        m_panel.add(m_hiddenPanel);
        // Children are appended in this order, so the header, frozen and scrollable panels come
        // after the full-width footer table in the DOM and sit above it where they overlap.
        m_panel.add(m_statusPanel);
        m_panel.add(m_rowFooter);
        m_panel.add(m_rowHeader);
        m_panel.add(m_frozen);
        m_panel.add(m_scrollablePanel);
        initWidget(m_panel);
        
        // All four tables get the same fixed height, so rows line up across them without measuring
        // content.
        if (fixedRowHeight)
        {
            m_rowHeader.setFixedRowHeight(DataGrid.getMinimumRowHeight());
            m_frozen.setFixedRowHeight(DataGrid.getMinimumRowHeight());
            m_scrollable.setFixedRowHeight(DataGrid.getMinimumRowHeight());
            m_rowFooter.setFixedRowHeight(DataGrid.getMinimumRowHeight());
        }        
        
        addStyleName("HorizontalDataGrid");

        // Only a horizontal scroll bar may appear here. Vertical scrolling is driven by the linked
        // tables, so a second vertical bar is hidden.
        m_scrollablePanel.getElement().getStyle().setOverflowX(Overflow.AUTO);
        m_scrollablePanel.getElement().getStyle().setOverflowY(Overflow.HIDDEN);
        m_scrollablePanel.add(m_scrollable);

        m_statusPanel.addStyleName("Status");
        m_frozen.addStyleName("Frozen");
        
        // Scrolling any of the four tables vertically copies its position to the other three,
        // keeping the row parts aligned.
        linkVScrollElements(m_rowHeader, m_scrollable, m_frozen, m_rowFooter);
        // Height changes from any table are merged into m_changedRows and applied to all four by
        // updateRowHeights.
        linkRowHeights(m_rowHeader, m_scrollable, m_frozen, m_rowFooter);
        
        // connect necessary internal and widget-originated events
        sinkEvents(Event.ONCLICK | Event.ONDBLCLICK | Event.ONMOUSEDOWN | Event.ONMOUSEUP | 
                Event.ONMOUSEOVER | Event.ONMOUSEOUT | Event.ONMOUSEMOVE | Event.ONKEYDOWN |
                Event.ONMOUSEWHEEL | Event.ONCONTEXTMENU);
        
        // The header width is read now so the header can be placed before the first layout pass.
        // The other panels get their widths in updateTableLayout.
        int header_width = m_rowHeader.getWidth();
        m_hiddenPanel.setSize("0", "0");
        m_panel.setWidgetTopHeight(m_hiddenPanel, 0.0, Unit.PX, 0.0, Unit.PX);
        m_panel.setWidgetLeftWidth(m_hiddenPanel, 0.0, Unit.PX, 0.0, Unit.PX);
        m_panel.setWidgetLeftRight(m_statusPanel, 0.0, Unit.PX, 0.0, Unit.PX);
        m_panel.setWidgetLeftRight(m_rowFooter, 0.0, Unit.PX, 0.0, Unit.PX);
        // In right-to-left locales the header is anchored to the right edge, mirroring the
        // left-to-right placement.
        if (LocaleInfo.getCurrentLocale().isRTL())
        {
            m_panel.setWidgetRightWidth(m_rowHeader, 0.0, Unit.PX, header_width, Unit.PX);
        }
        else
        {
            m_panel.setWidgetLeftWidth(m_rowHeader, 0.0, Unit.PX, header_width, Unit.PX);
        }
        // Full height for now; the deferred part of updateTableLayout later reserves bottom space
        // for the status strip and the scroll bar.
        m_panel.setWidgetTopBottom(m_rowHeader, 0.0, Unit.PX, 0.0, Unit.PX);
        m_panel.setWidgetTopBottom(m_frozen, 0.0, Unit.PX, 0.0, Unit.PX);
        m_panel.setWidgetTopBottom(m_scrollablePanel, 0.0, Unit.PX, 0.0, Unit.PX);
        m_panel.setWidgetTopBottom(m_rowFooter, 0.0, Unit.PX, 0.0, Unit.PX);
        
        // Panel offsets depend on the frozen and scrollable table widths, so any width change in
        // either table reschedules the layout.
        TableWidthChangeListener tableWidthChangeListener = new TableWidthChangeListener() 
        {
            @Override
            public void onTableWidthChanged(GridTable<?> source)
            {
                scheduleTableLayout();
            }
        };
        m_scrollable.setTableWidthChangeListener(tableWidthChangeListener);
        m_frozen.setTableWidthChangeListener(tableWidthChangeListener);
        
        // updateTableLayout returns at once while the widget has no client width, so this first
        // pass only has an effect once the widget is displayed.
        scheduleTableLayout();
    }
    
    /**
     * Only acts when ARIA is enabled, and is called from setVisibleRowCount whenever the visible
     * row count changes. The row header element becomes the grid. Each data row gets the row role
     * plus an aria-owns list of the IDs of the frozen and scrollable cell contents, so one logical
     * row is read across three tables; the header row is built the same way.
     */
    private void setStaticAria()
    {
        if (! AccessibilityUtils.getAriaEnabled())
        {
            return;
        }
        // Here section 0 is the header row, section 1 the data rows, and sections 2 and 3 are
        // hidden from assistive technology.
        GridFlexTable table = m_rowHeader.getTable();
        // Setting hiddenPanel and statusPanel as hidden, since it's not necessary for the assistive technology.
        Roles.getPresentationRole().setAriaHiddenState(m_hiddenPanel.getElement(), true);
        Roles.getPresentationRole().setAriaHiddenState(m_statusPanel.getElement(), true);
        Roles.getPresentationRole().setAriaHiddenState(m_rowFooter.getElement(), true);
        // Setting the role for this grid
        Roles.getGridRole().set(m_rowHeader.getElement());
        // Here we should set all rowGroups to presentation, because they are not necessary to read by an assistive technology
        Roles.getPresentationRole().setAriaHiddenState(table.getSectionElement(2), true);
        Roles.getPresentationRole().setAriaHiddenState(table.getSectionElement(3), true);
        Roles.getPresentationRole().set(table.getSectionElement(1));
        Roles.getPresentationRole().set(table.getSectionElement(0));
        Roles.getRowgroupRole().set(table.getContainerElement(1));
        
        // Iterates the row header's rows. The frozen and scrollable lookups dereference the cell
        // at once, so those tables must have a cell for every row and column reached here.
        for(int i = 0; i < m_rowHeader.getRowCount(); i ++)
        {
            StringBuilder sb = new StringBuilder();
            Element row = m_rowHeader.getRowElement(1, i);
            if (row != null)
            {                
                Roles.getRowRole().set(row);                
            }
            for (int j = 0; j < m_rowHeader.getColumnCount(); j ++)
            {
                Element element = m_rowHeader.getCellElement(1, i, j);
                if (element != null)
                {
                    Roles.getGridcellRole().set(element);
                }
            }
            for (int j = 0; j < m_frozen.getColumnCount(); j ++)
            {                                
                Element cell = m_frozen.getCellElement(1, i, j).getFirstChildElement();
                if(cell != null)
                {
                    String cellId = cell.getId(); 
                    // aria-owns takes a space-separated ID list, so each ID is followed by a
                    // space.
                    sb.append(cellId + " ");
                    Roles.getGridcellRole().set(cell);
                }
            }   
            for (int j = 0; j < m_scrollable.getColumnCount(); j ++)
            {                
                Element cell = m_scrollable.getCellElement(1, i, j).getFirstChildElement();
                if(cell != null)
                {
                    String cellId = cell.getId(); 
                    sb.append(cellId + " ");                    
                    Roles.getGridcellRole().set(cell);
                }
            }
            if (row != null)
            {
                row.setAttribute("aria-owns", sb.toString());
            }
        } 
        
        // The header row is row 0 of section 0. The data rowgroup is made to own it so that it is
        // read as part of the grid.
        Widget headerRow = table.getRow(0, 0);
        Element headerRowElement = headerRow.getElement();
        Roles.getRowRole().set(headerRowElement);
        Roles.getRowgroupRole().setAriaOwnsProperty(table.getContainerElement(1), new Id[]{Id.of(headerRowElement)});
        // Collects the IDs of the frozen and scrollable header cell contents for the header row's
        // aria-owns. Row header cells are not added to it.
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < m_rowHeader.getColumnCount(); k ++)
        {                
            Element cell = m_rowHeader.getCellElement(0, 0, k);
            if (cell != null)
            {
                Roles.getColumnheaderRole().set(cell);
                if(cell.getFirstChildElement() != null)
                {
                    // Hide the inner content of the column header from assistive technology.
                    Roles.getPresentationRole().set(cell.getFirstChildElement());
                    Roles.getPresentationRole().setAriaHiddenState(cell.getFirstChildElement(), true);
                }   
            }
        }       
        
        for (int k = 0; k < m_frozen.getColumnCount(); k ++)
        {                
            Element cell = m_frozen.getCellElement(0, 0, k).getFirstChildElement();
            if(cell != null)
            {
                Roles.getColumnheaderRole().set(cell);
                sb.append(cell.getId() + " ");
                if(cell.getFirstChildElement() != null)
                {
                    // Hide the inner content of the column header from assistive technology.
                    Roles.getPresentationRole().set(cell.getFirstChildElement());
                    Roles.getPresentationRole().setAriaHiddenState(cell.getFirstChildElement(), true);
                }   
            }
        }
        
        for (int k = 0; k < m_scrollable.getColumnCount(); k ++)
        {                
            Element cell = m_scrollable.getCellElement(0, 0, k).getFirstChildElement();
            if(cell != null)
            {
                Roles.getColumnheaderRole().set(cell);
                sb.append(cell.getId() + " ");
                if(cell.getFirstChildElement() != null)
                {
                    // Hide the inner content of the column header from assistive technology.
                    Roles.getPresentationRole().set(cell.getFirstChildElement());
                    Roles.getPresentationRole().setAriaHiddenState(cell.getFirstChildElement(), true);
                }                  
            }
        }                
        headerRowElement.setAttribute("aria-owns", sb.toString());
        
    }
    
    /**
     * One listener is shared by all tables, so reports from several tables in the same pass end up
     * in one set and one scheduled update.
     */
    private void linkRowHeights(final GridTable<?>... tables)
    {
        RowHeightChangeListener rowHeightChangeListener = new RowHeightChangeListener()
        {           
            @Override
            public void onRowHeightChanged(GridTable<?> source, List<Integer> rows)
            {
                m_changedRows.addAll(rows);
                m_updateRowHeights.schedule();
            }
        };
        for (GridTable<?> table : tables)
        {
            table.setRowHeightChangeListener(rowHeightChangeListener);
        }
    }

    /**
     * For each changed row, takes the largest desired height across the four tables and applies it
     * to all of them. For example, desired heights 20, 34, 22 and 18 set all four rows to 34. A
     * row that no table reports as positive keeps its current height.
     */
    private void updateRowHeights()
    {
        GridTable<?>[] tables = new GridTable<?>[]{m_rowHeader, m_scrollable, m_frozen, m_rowFooter};
        Map<Integer, Integer> heights = new HashMap<Integer, Integer>();

        for (int row : m_changedRows)
        {
            int height = -1;
            for (GridTable<?> table : tables)
            {
                height = Math.max(height, table.getDesiredRowHeight(row));
            }
            heights.put(row, height);
        }
        // The set is cleared before the setRowHeight calls below, so any rows reported during
        // those calls remain for the next run instead of being dropped.
        m_changedRows.clear();
        
        for (Map.Entry<Integer, Integer> entry : heights.entrySet())
        {
            int row = entry.getKey();
            int height = entry.getValue();
            if (height > 0)
            {
                for (GridTable<?> table : tables)
                {
                    table.setRowHeight(row, height, false);
                }
            }
        }
    }
    
    /**
     * The handler compares its source by identity and copies that panel's vertical position to
     * every other linked panel.
     */
    private static void linkVScrollElements(final ScrollPanel... panels)
    {
        ScrollHandler handler = new ScrollHandler()
        {
            @Override
            public void onScroll(ScrollEvent event)
            {
                ScrollPanel source = (ScrollPanel)event.getSource();
                for (ScrollPanel panel : panels)
                {
                    if (panel != source)
                    {
                        panel.setVerticalScrollPosition(source.getVerticalScrollPosition());
                    }
                }
            }
        };
        for (ScrollPanel panel : panels)
        {
            panel.addScrollHandler(handler);
        }
    }
    
    
    /**
     * Negative counts are clamped to 0. The event fires and ARIA is rebuilt only when the value
     * actually changes.
     */
    private void setVisibleRowCount(int rowCount)
    {
        rowCount = Math.max(0, rowCount);
        if (m_visibleRowCount != rowCount)
        {
            m_visibleRowCount = rowCount;
            fireEvent(new RowCountChangeEvent(m_visibleRowCount));
            setStaticAria();
        }
    }
    
    
    /**
     * Child IDs are derived by suffix; for example, "grid" gives "grid-header", "grid-frozen",
     * "grid-scrollable" and "grid-footer". A null ID clears all four.
     */
    @Override
    public void setId(String id)
    {
        super.setId(id);
        m_rowHeader.setId(id != null ? id + "-header" : null);
        m_frozen.setId(id != null ? id + "-frozen" : null);
        m_scrollable.setId(id != null ? id + "-scrollable" : null);
        m_rowFooter.setId(id != null ? id + "-footer" : null);
    }
    
    @Override
    public void insertFrozenColumn(int beforeIndex, Widget headerWidget, 
            int initialColumnWidth, boolean autoWidth)
    {
        // The last argument is always the negation of autoWidth here. A new column changes the
        // frozen width, and so the panel offsets.
        m_frozen.insertColumn(beforeIndex, headerWidget, initialColumnWidth, autoWidth, !autoWidth);
        scheduleTableLayout();
    }
    @Override
    public void removeFrozenColumn(int index)
    {
        m_frozen.removeColumn(index);
        scheduleTableLayout();
    }
    
    @Override
    public void insertScrollableColumn(int beforeIndex, Widget headerWidget,
            int initialColumnWidth, boolean autoWidth)
    {
        // Same flag pattern as the frozen insert. The scrollable panel width is recomputed in the
        // next layout pass.
        m_scrollable.insertColumn(beforeIndex, headerWidget, initialColumnWidth, autoWidth, !autoWidth);
        scheduleTableLayout();
    }
    
    @Override
    public void removeScrollableColumn(int index)
    {
        m_scrollable.removeColumn(index);
        scheduleTableLayout();
    }
    
    @Override
    public void insertHeaderColumn(int beforeIndex, Widget headerWidget, int initialColumnWidth)
    {
        // Both width flags are false for header columns. The header width drives every horizontal
        // offset, so the layout is rescheduled.
        m_rowHeader.insertColumn(beforeIndex, headerWidget, initialColumnWidth, false, false);
        scheduleTableLayout();
    }
    
    @Override
    public void removeHeaderColumn(int index)
    {
        m_rowHeader.removeColumn(index);
        scheduleTableLayout();
    }
    
    @Override
    public void setHeaderDataWidget(int row, int colIdx, Widget widget)
    {
        // Header content can change the header width, so the layout is rescheduled. The frozen and
        // scrollable data setters below do not schedule it themselves.
        m_rowHeader.setDataWidget(row, colIdx, widget);
        scheduleTableLayout();
    }
    
    @Override
    public void setScrollableDataWidget(int row, int col, Widget widget)
    {
        m_scrollable.setDataWidget(row, col, widget);
    }
    
    @Override
    public void setScrollableFooterWidget(int col, Widget widget)
    {
        m_scrollable.setFooterWidget(col, widget);
    }
    
    @Override
    public void setScrollableFilterWidget(int col, Widget widget)
    {
        m_scrollable.setFilterWidget(col, widget);
    }
    
    @Override
    public void setFrozenDataWidget(int row, int col, Widget widget)
    {
        m_frozen.setDataWidget(row, col, widget);
    }
    
    @Override
    public void setFrozenFooterWidget(int col, Widget widget)
    {
        m_frozen.setFooterWidget(col, widget);
    }
    
    @Override
    public void setFrozenFilterWidget(int col, Widget widget)
    {
        m_frozen.setFilterWidget(col, widget);
    }
    
    @Override
    public void setRowSelected(int rowIdx, boolean selected)
    {
        // Section 1 is the data section. All four tables are updated so the selection highlight
        // spans the whole row.
        m_rowHeader.setRowSelected(1, rowIdx, selected);
        m_frozen.setRowSelected(1, rowIdx, selected);
        m_scrollable.setRowSelected(1, rowIdx, selected);
        m_rowFooter.setRowSelected(1, rowIdx, selected);
    }
    
    @Override
    public void setRowColor(int rowIdx, String color)
    {
        // Applied to all four tables so the colour covers the full row.
        m_rowHeader.setRowColor(1, rowIdx, color);
        m_frozen.setRowColor(1, rowIdx, color);
        m_scrollable.setRowColor(1, rowIdx, color);
        m_rowFooter.setRowColor(1, rowIdx, color);
    }
    
    @Override
    public void setRowHeaderFocused(int rowIdx, boolean focusable)
    {
        // Only the row header takes focus state.
        m_rowHeader.setRowFocused(1, rowIdx, focusable);
    }
    
    @Override
    public void setGridSpecificWidget(Widget widget)
    {
        m_rowFooter.setGridSpecificWidget(widget);
    }
    
    @Override
    public void setFilterSpecificWidget(Widget widget)
    {
        m_rowFooter.setFilterSpecificWidget(widget);
    }
    
    @Override
    public void setFilterVisible(boolean visible)
    {
        // All four tables stay in the same state, so the getter can read any one of them; it reads
        // the footer.
        m_rowHeader.setFilterVisible(visible);
        m_frozen.setFilterVisible(visible);
        m_scrollable.setFilterVisible(visible);
        m_rowFooter.setFilterVisible(visible);
    }
    
    @Override
    public boolean isFilterVisible()
    {
        // Relies on setFilterVisible keeping every table equal.
        return m_rowFooter.isFilterVisible();
    }
    
    @Override
    public void setFooterVisible(boolean visible)
    {
        // Set on all four tables so the footer sections keep the same height across the row.
        m_rowHeader.setFooterVisible(visible);
        m_frozen.setFooterVisible(visible);
        m_scrollable.setFooterVisible(visible);
        m_rowFooter.setFooterVisible(visible);
    }
    
    @Override
    public boolean isFooterVisible()
    {
        return m_rowFooter.isFooterVisible();
    }
    
    @Override
    public void setRowCount(int rowCount)
    {
        // Every table gets the same count, so a row index refers to the same logical row in each
        // of them.
        m_rowHeader.setRowCount(rowCount);
        m_frozen.setRowCount(rowCount);
        m_scrollable.setRowCount(rowCount);
        m_rowFooter.setRowCount(rowCount);
    }

    @Override
    public void onResize()
    {
        scheduleTableLayout();
    }
    
    private void scheduleTableLayout()
    {
        m_layout.schedule();
    }
    
    /**
     * Places the panels horizontally now and vertically in a deferred step. Example: client width
     * 800, header 40, frozen 200, footer minimum 60, scrollable table 900 gives a scrollable panel
     * of min(900, 800-40-200-60) = 500 px, and the table scrolls inside it. A table narrower than
     * the free space gets a panel of its own width. Nothing happens while the client width is 0 or
     * less.
     */
    private void updateTableLayout()
    {
        int view_width = getElement().getClientWidth();
        int view_height = getElement().getClientHeight();
        if (view_width <= 0)
        {
            return;
        }
        int header_width = m_rowHeader.getWidth();
        int frozen_width = m_frozen.getWidth();
        int footer_width = m_rowFooter.getMinimalWidth();
        int scrollable_width = Math.max(0, Math.min(m_scrollable.getWidth(), view_width - header_width - frozen_width - footer_width));
        
        if (LocaleInfo.getCurrentLocale().isRTL())
        {
            m_panel.setWidgetRightWidth(m_rowHeader, 0.0, Unit.PX, header_width, Unit.PX);
            m_panel.setWidgetRightWidth(m_frozen, header_width, Unit.PX, frozen_width, Unit.PX);
            m_panel.setWidgetRightWidth(m_scrollablePanel, header_width + frozen_width, Unit.PX, scrollable_width, Unit.PX);
        }
        else
        {
            m_panel.setWidgetLeftWidth(m_rowHeader, 0.0, Unit.PX, header_width, Unit.PX);
            m_panel.setWidgetLeftWidth(m_frozen, header_width, Unit.PX, frozen_width, Unit.PX);
            m_panel.setWidgetLeftWidth(m_scrollablePanel, header_width + frozen_width, Unit.PX, scrollable_width, Unit.PX);
        }
        // Deferred to a later event-loop turn so that heights are measured after the widths above
        // have taken effect.
        Scheduler.get().scheduleDeferred(new ScheduledCommand()
        {
            
            @Override
            public void execute()
            {
                Widget status_widget = getStatusWidget();
                int status_height = status_widget != null ? status_widget.getOffsetHeight() : 0;
                // With scrollable columns present and a view wider than the footer, the space
                // above the status strip minus the scrollable table's client height is taken as
                // the horizontal scroll bar height; otherwise it is taken as 0.
                int scrollbar_height = (m_scrollable.getColumnCount() > 0 &&
                        footer_width < view_width) ? 
                        (view_height - status_height - m_scrollable.getElement().getClientHeight()) : 0;

                // The header, frozen and footer tables end above the scroll bar, so their rows
                // line up with the scrollable rows. Only the scrollable panel reaches down to the
                // status strip.
                m_panel.setWidgetTopBottom(m_rowHeader, 0.0, Unit.PX, status_height + scrollbar_height, Unit.PX);
                m_panel.setWidgetTopBottom(m_frozen, 0.0, Unit.PX, status_height + scrollbar_height, Unit.PX);
                m_panel.setWidgetTopBottom(m_scrollablePanel, 0.0, Unit.PX, status_height, Unit.PX);
                m_panel.setWidgetTopBottom(m_rowFooter, 0.0, Unit.PX, status_height + scrollbar_height, Unit.PX);
                m_panel.setWidgetBottomHeight(m_statusPanel, 0.0, Unit.PX, status_height, Unit.PX);
                
                m_rowHeader.onResize();
                m_frozen.onResize();
                m_rowFooter.onResize();
                m_scrollable.onResize();
                
                // Visible rows = (view height - status - scroll bar - header section - section 3)
                // / row height. Example: 600-20-17-30-25 = 508, and 508/25 gives 20 rows. Nothing
                // is set when the row height or the remaining height is not positive.
                int rowHeight = m_rowHeader.getRowHeight();
    
                //Calculate height of a grid without both header and footer elements (if present).
                int height = view_height - status_height - scrollbar_height;
                height -= m_rowHeader.getSectionElement(0).getOffsetHeight();
                height -= m_rowHeader.getSectionElement(3).getOffsetHeight();
                if (rowHeight > 0 && height > 0)
                {
                    setVisibleRowCount(height / rowHeight);
                }    
            }
        });
    }

    @Override
    public void onBrowserEvent(Event event)
    {
        // The target is mapped into the combined index space: negative columns for the row header,
        // then frozen, scrollable, and the footer after them.
        Element target_e = event.getEventTarget().cast();
        GridFlexTable.Cell target = getCell(target_e);
        
        switch (event.getTypeInt())
        {
        case Event.ONCLICK:
            // Acts only on left clicks in the data section, where the target is the cell or row
            // element itself or lies inside a non-row cell.
            if (target != null && event.getButton() == NativeEvent.BUTTON_LEFT &&
                    target.getSection() == 1 &&
                    (isCellElement(target, target_e) ||
                            (!target.isRow() && getCellElement(target).isOrHasChild(target_e))))
            {
                // A negative column means a row header cell, which produces a header click instead
                // of a selection.
                if (target.getColumn() < 0)
                {
                    fireEvent(new RowHeaderClickEvent(target.getRow()));
                    event.preventDefault();
                    event.stopPropagation();
                }
                else
                {
                    // Ctrl alone toggles, Shift alone extends a range, and no modifier selects one
                    // row. Ctrl+Shift, Alt or Meta give no selection type, so the click is left
                    // unhandled here.
                    RowSelectionEvent.SelectionType selectionType = null;
                    if (! event.getMetaKey() && ! event.getAltKey())
                    {
                        if (event.getCtrlKey() && ! event.getShiftKey())
                        {
                            selectionType = SelectionType.TOGGLE;
                        }
                        else if (! event.getCtrlKey() && event.getShiftKey())
                        {
                            selectionType = SelectionType.RANGE;
                        }
                        else if (! event.getCtrlKey() && ! event.getShiftKey())
                        {
                            selectionType = SelectionType.SINGLE;
                        }
                    }
                    if (selectionType != null)
                    {
                        fireEvent(new RowSelectionEvent(target.getRow(), selectionType));
                        event.preventDefault();
                        event.stopPropagation();
                    }
                }
            }
            break;
        case Event.ONMOUSEDOWN:
            // Only left-button presses on the header section of a frozen or scrollable column
            // start a drag.
            if (target != null && event.getButton() == NativeEvent.BUTTON_LEFT &&
            target.getSection() == 0)
            {
                if (isDataColumn(target.getColumn()))
                {
                    // A press on the cell element itself, not on a widget inside it, is treated as
                    // grabbing a column edge. Example: a column at x=100 that is 80 wide, pressed
                    // at 170, is nearer its right edge (70 vs 10), so it is resized. At 110 the
                    // left edge is nearer, so the previous column is resized instead.
                    if (isCellElement(target, target_e))
                    {
                        if (m_columnResizeAllowed)
                        {
                            m_dragColumn = target.getColumn();
                            int left = getColumnClientX(m_dragColumn);
                            int right = left + getColumnWidth(m_dragColumn);
                            boolean atLeftEdge = (event.getClientX() - left) < (right - event.getClientX());
                            if (atLeftEdge)
                            {
                                if (m_dragColumn > 0)
                                {
                                    m_dragColumn--;
                                }
                                else
                                {
                                    // The left edge of the first column belongs to no column, so
                                    // no resize starts.
                                    m_dragColumn = -1;
                                }
                            }
                            else {
                                if (target.getRow() == 0)
                                {
                                    // On the top header row the right edge belongs to the last
                                    // column of the spanning header. getColumnSpan counts from the
                                    // pressed column, so the index moves by the columns remaining
                                    // in the span.
                                    m_dragColumn += getColumnSpan(m_dragColumn) - 1;
                                }
                            }
                            
                            if (m_dragColumn >= 0 && m_dragColumn < getColumnCount())
                            {
                                // Auto-width columns cannot be resized, so the drag is dropped and
                                // m_dragType stays NONE.
                                if (isAutoWidthColumn(m_dragColumn)) {
                                    m_dragColumn = -1;
                                }
                                else {
                                    m_dragType = DragType.RESIZE;
                                }
                            }
                        }
                        // The press is consumed even when resizing is not allowed.
                        event.preventDefault();
                        event.stopPropagation();
                    }
                    else if (! isFrozenColumn(target.getColumn()) && target.getRow() == 0)
                    {
                        // Presses on the content of a non-frozen column in header row 0 start a
                        // move. Frozen columns cannot be moved.
                        if (m_columnMoveAllowed)
                        {
                            m_dragType = DragType.MOVE;
                            m_dragColumn = target.getColumn();
                        }
                        event.preventDefault();
                        event.stopPropagation();
                    }
                }
            }
            break;
        case Event.ONMOUSEMOVE:
            if (m_dragType == DragType.NONE)
            {
                // Without a drag, the hovered data row is highlighted in all tables. -1 clears the
                // highlight when the pointer is outside the data section.
                int row = -1;
                if (target != null && target.getSection() == 1) {
                    row = target.getRow();
                }
                onRowHover(row);
            }
            else if (m_dragType == DragType.RESIZE)
            {
                if (!isAutoWidthColumn(m_dragColumn)) {
                    // New width = pointer x - the column's left x, with 50 px as the floor.
                    // Example: left 100 and pointer at 130 give 30, so 50 is used.
                    int width = event.getClientX() - getColumnClientX(m_dragColumn);
                    setColumnWidth(m_dragColumn, Math.max(width, MIN_COLUMN_WIDTH));
                    scheduleTableLayout();
                }
            }
            else if (m_dragType == DragType.MOVE && target != null && ! target.isRow())
            {
                int column = target.getColumn();
                // Moves are only tried over another non-frozen column. Combined indexes below the
                // frozen count are skipped.
                if (column != m_dragColumn && column >= m_frozen.getColumnCount())
                {
                    int left = getColumnClientX(column);
                    int width = getColumnHeaderWidth(column);
                    if (column < m_dragColumn)
                    {
                        // Moving left happens once the pointer is within the first two thirds of
                        // the target's header. Example: left 300 and width 90 trigger below x=360.
                        if (event.getClientX() - left < width * 2 / 3)
                        {
                            moveColumn(m_dragColumn, column);
                        }
                    }
                    else if (column > m_dragColumn)
                    {
                        // Moving right happens once the pointer passes the first third, here x >
                        // 330. The target is the index just after the hovered column's span, so
                        // the moved span lands behind it.
                        if (event.getClientX() - left > width / 3)
                        {
                            moveColumn(m_dragColumn, (column + getColumnSpan(column)));
                        }
                    }
                }
                event.preventDefault();
                event.stopPropagation();
            }
            break;
        case Event.ONMOUSEUP:
            if (m_dragType == DragType.RESIZE)
            {
                assert m_columnResizeAllowed;
                // Reports the final width once per drag; the intermediate widths set during
                // mouse-move are not reported.
                fireEvent(new ColumnResizeEvent(m_dragColumn, getColumnWidth(m_dragColumn)));
            }
            else if (m_dragType == DragType.MOVE && m_moveColumnFrom != m_moveColumnTo)
            {
                // The first source, its span and the last target of the whole drag are reported as
                // one event.
                fireEvent(new ColumnMoveEvent(m_moveColumnFrom, m_moveColumnCount, m_moveColumnTo));
            }
            // All drag state is reset on every mouse-up, whether or not a drag was active.
            m_dragType = DragType.NONE;
            m_dragColumn = -1;

            m_moveColumnFrom = -1; 
            m_moveColumnTo = -1;
            m_moveColumnCount = 0;
            break;
        case Event.ONMOUSEWHEEL:
            // Without a scroll widget the method returns here, so super.onBrowserEvent is not
            // called for wheel events.
            if (getScrollWidget() == null)
            {
                return;
            }
            // With a scroll widget set, the default wheel scrolling is cancelled before the event
            // goes on to super.onBrowserEvent.
            event.stopPropagation();
            event.preventDefault();
            
            break;
        case Event.ONKEYDOWN:
            // Only unmodified arrow keys navigate records.
            if (event.getAltKey() || event.getCtrlKey() || event.getShiftKey() || event.getMetaKey())
            {
                break;
            }
            switch (event.getKeyCode())
            {
            case KeyCodes.KEY_DOWN:
                // Propagation is stopped but the default action is not prevented.
                fireEvent(new RecordNavigationEvent(Direction.DOWN));
                event.stopPropagation();
                break;
            case KeyCodes.KEY_UP:
                fireEvent(new RecordNavigationEvent(Direction.UP));
                event.stopPropagation();
                break;
            }
            break;
        case Event.ONCONTEXTMENU:
            if (target != null && m_contextMenuCallback != null && target.getSection() == 1)
            {
                // The callback receives client coordinates and the combined row/column. Its result
                // decides whether the browser's own menu is suppressed.
                if (m_contextMenuCallback.onContextMenu(event.getClientX(), event.getClientY(), target.getRow(), target.getColumn()))
                {
                    event.preventDefault();
                    event.stopPropagation();
                }
            }
            break;
        }
        
        // IMPORTANT: All basicly implemented in-table widgets should be notified, 
        //            so call basic implementation to send events to the handlers
        super.onBrowserEvent(event);
    }
    
    /**
     * rowIndex is a data row index, or -1 to clear. Every table is notified so the hover covers
     * the full row.
     */
    private void onRowHover(int rowIndex)
    {
        m_rowHeader.onRowHover(rowIndex);
        m_scrollable.onRowHover(rowIndex);
        m_frozen.onRowHover(rowIndex);
        m_rowFooter.onRowHover(rowIndex);
    }
        
    
    /**
     * Sums the widths of the columns before the target in its own table and adds that table's
     * absolute left. Example: with 2 frozen columns, column 4 is scrollable column 2, so the
     * result is width(0) + width(1) + the scrollable table's left. Meant for data columns only.
     */
    private int getColumnClientX(int column)
    {
        HorizontalDataTable table;
        if (isFrozenColumn(column))
        {
            table = m_frozen;
        }
        else
        {
            column -= m_frozen.getColumnCount();
            table = m_scrollable;
        }
        int offset = 0;
        for (int idx = 0; idx < column; idx++)
        {
            offset += table.getColumnWidth(idx);
        }
        return offset + table.getAbsoluteLeft();
    }
    
    /**
     * Data columns only; the header and footer tables are not counted.
     */
    private int getColumnCount()
    {
        return m_frozen.getColumnCount() + m_scrollable.getColumnCount();
    }
    
    /**
     * Maps a combined data-column index to its own table and returns that table's width for it.
     */
    private int getColumnWidth(int column)
    {
        HorizontalDataTable table;
        if (isFrozenColumn(column))
        {
            table = m_frozen;
        }
        else
        {
            column -= m_frozen.getColumnCount();
            table = m_scrollable;
        }
        return table.getColumnWidth(column);
    }
    
    /**
     * Adds widths rightward from the given column while the header widget is the same object,
     * since a spanning header is shared by all its columns. Example: a three-column span of widths
     * 50, 60 and 70, counted from its first column, gives 180.
     */
    private int getColumnHeaderWidth(int column)
    {
        HorizontalDataTable table;
        if (isFrozenColumn(column))
        {
            table = m_frozen;
        }
        else
        {
            column -= m_frozen.getColumnCount();
            table = m_scrollable;
        }
        Widget header = table.getHeaderWidget(column);
        int width = 0;
        for (; column < table.getColumnCount(); column++)
        {
            if (table.getHeaderWidget(column) != header)
            {
                break;
            }
            width += table.getColumnWidth(column);
        }
        return width;
    }
    
    /**
     * Checks the tables in order and converts each hit to combined indexes: scrollable columns are
     * shifted by the frozen count, every footer cell becomes frozen+scrollable, and header column
     * c becomes -c-1 (so 0 gives -1 and 1 gives -2). Row-level cells are returned unchanged.
     * Returns null when no table owns the element.
     */
    private GridFlexTable.Cell getCell(Element td)
    {
        GridFlexTable.Cell cell = m_frozen.getCell(td);
        if (cell != null)
        {
            return cell;
        }
        cell = m_scrollable.getCell(td);
        if (cell != null)
        {
            if (cell.isRow())
            {
                return cell;
            }
            return GridFlexTable.Cell.identifyCell (cell.getSection(), cell.getRow(), 
                    cell.getColumn() + m_frozen.getColumnCount());
        }
        cell = m_rowFooter.getCell(td);
        if (cell != null)
        {
            if (cell.isRow())
            {
                return cell;
            }
            return GridFlexTable.Cell.identifyCell(cell.getSection(), cell.getRow(), 
                    m_frozen.getColumnCount() + m_scrollable.getColumnCount());
        }
        cell = m_rowHeader.getCell(td);
        if (cell != null)
        {
            if (cell.isRow())
            {
                return cell;
            }
            return GridFlexTable.Cell.identifyCell(cell.getSection(), cell.getRow(), -cell.getColumn() - 1);
        }
        return null;
    }
    
    private boolean isDataColumn(int column)
    {
        // True for frozen and scrollable columns only, not for header (negative) or footer
        // indexes.
        return (column >= 0 && column < m_frozen.getColumnCount() + m_scrollable.getColumnCount());
    }
    
    private boolean isFrozenColumn(int column)
    {
        // Also true for every negative index, so callers must pass only data columns.
        return (column < m_frozen.getColumnCount());
    }
    
    /**
     * Tells a hit on the cell or row element itself apart from a hit on a child widget. A
     * row-level cell matches the row element of any table at that section and row.
     */
    private boolean isCellElement(GridFlexTable.Cell cell, Element cell_e)
    {
        int section = cell.getSection();
        int row = cell.getRow();
        if (cell.isRow())
        {
            if (m_rowFooter.getRowElement(section, row) == cell_e)
            {
                return true;
            }
            else if (m_scrollable.getRowElement(section, row) == cell_e)
            {
                return true;
            }
            else if (m_frozen.getRowElement(section, row) == cell_e)
            {
                return true;
            }
            else if (m_rowHeader.getRowElement(section, row) == cell_e)
            {
                return true;
            }
            return false;
        }
        return getCellElement(cell) == cell_e;
    }
    
    /**
     * Reverses getCell. Example: with 2 frozen and 5 scrollable columns, 7 gives footer column 0,
     * 4 gives scrollable column 2, 1 gives frozen column 1, and -2 gives header column 1.
     * Row-level cells are not allowed.
     */
    private Element getCellElement(GridFlexTable.Cell cell)
    {
        assert !cell.isRow();

        int section = cell.getSection();
        int row = cell.getRow();
        int column = cell.getColumn();

        int offset = m_frozen.getColumnCount() + m_scrollable.getColumnCount();
        if (column >= offset)
        {
            return m_rowFooter.getCellElement(section, row, column - offset);
        }
        offset -= m_scrollable.getColumnCount();
        if (column >= offset)
        {
            return m_scrollable.getCellElement(section, row, column - offset);
        }
        offset -= m_frozen.getColumnCount();
        if (column >= offset)
        {
            return m_frozen.getCellElement(section, row, column - offset);
        }
        return m_rowHeader.getCellElement(section, row, -column - 1);
    }

    /**
     * Holds one scrollable column's width, filter widget, auto-width flag and per-row data widgets
     * while moveColumn removes and reinserts it. The header widget is not stored, because the
     * whole span shares one.
     */
    private static class ColumnBackup
    {
        public int width;
        public Widget filter;
        public Widget[] data;
        public boolean autoWidth;
    }
    
    //Align the column to the started spanning element
    private int alignColumnIndex(int column) {
        // Any index at or past the last data column is clamped to the total column count, the
        // insertion point after the last column. Otherwise the index walks left while the previous
        // column shares the header widget. Example: if combined columns 3 to 5 share a header, 5
        // gives 3.
        if (column >= m_frozen.getColumnCount() + m_scrollable.getColumnCount()) {
            return m_frozen.getColumnCount() + m_scrollable.getColumnCount();
        }
        HorizontalDataTable table = m_frozen;
        int offset = 0;
        if (!isFrozenColumn(column))
        {
            offset = m_frozen.getColumnCount();
            table = m_scrollable;
        }
        column -= offset;
        Widget header = table.getHeaderWidget(column);
        for (; column > 0; column--)
        {
            if (table.getHeaderWidget(column - 1) != header)
            {
                break;
            }
        }
        return column + offset;
    }
    
    /**
     * Counts from the span start to the last column to the right of the given one that shares the
     * header. Example: a span of 3 to 5 with column 4 gives end 5, so 5-3+1 = 3. Given a non-first
     * column, this equals the full span width.
     */
    private int getColumnSpan(int column) {
        int start = alignColumnIndex(column);
        HorizontalDataTable table = m_frozen;
        if (!isFrozenColumn(start)) {
            start -= m_frozen.getColumnCount();
            column -= m_frozen.getColumnCount();
            table = m_scrollable;
        }
        Widget header = table.getHeaderWidget(start);
        
        int end = column;
        for (; end < table.getColumnCount(); end++)
        {
            if (table.getHeaderWidget(end + 1) != header)
            {
                break;
            }
        }
        return end - start + 1;
    }
    
    /**
     * Takes a combined data-column index and routes it to the owning table with its local index.
     */
    private void setColumnWidth(int column, int pxWidth) {
        if (isFrozenColumn(column))
        {
            m_frozen.setColumnWidth(column, pxWidth);
        }
        else
        {
            m_scrollable.setColumnWidth(column - m_frozen.getColumnCount(), pxWidth);
        }
    }

    /**
     * Moves the scrollable span containing column so that it starts at newIndex. Both are combined
     * indexes, and frozen positions are rejected. Called repeatedly during one drag: the first
     * call records the source and span, and every call records the target.
     */
    private void moveColumn(int column, int newIndex)
    {
        assert m_columnMoveAllowed;
        
        if (column < m_frozen.getColumnCount())
        {
            throw new IllegalArgumentException("Cannot move a frozen column");
        }
        else if (newIndex < m_frozen.getColumnCount())
        {
            throw new IllegalArgumentException("Cannot move a column in between frozen columns");
        }
        Widget header = m_scrollable.getHeaderWidget(column - m_frozen.getColumnCount());
        int count = getColumnSpan(column);
        if (m_moveColumnFrom == -1)
        {
            m_moveColumnFrom = column;
            m_moveColumnCount = count;
        }
        m_moveColumnTo = newIndex;
        
        // Converted to scrollable-local indexes. Both ends are aligned to the start of their
        // spans, so a drop never splits a spanning header.
        int fromStart = alignColumnIndex(column) - m_frozen.getColumnCount();
        int fromEnd = fromStart + count - 1;
        int toStart = alignColumnIndex(newIndex) - m_frozen.getColumnCount();

        // Dropping inside the span itself changes nothing, though m_moveColumnTo is already
        // updated.
        if (toStart >= fromStart && toStart <= fromEnd)
        {
            return;
        }
        
        ColumnBackup[] backups = new ColumnBackup[count];
        // Each iteration removes the column at fromStart, and the next one shifts into that index,
        // so count removals take the whole span in order.
        for (int n = 0; n < count; n++)
        {
            ColumnBackup backup = new ColumnBackup();
            backup.width = m_scrollable.getColumnWidth(fromStart);
            backup.filter = m_scrollable.getFilterWidget(fromStart);
            backup.autoWidth = m_scrollable.isColumnAutoWidth(fromStart);
            backup.data = new Widget[m_scrollable.getRowCount()];
            for (int r = 0; r < backup.data.length; r++)
            {
                backup.data[r] = m_scrollable.getDataWidget(r, fromStart);
            }
            backups[n] = backup;
            m_scrollable.removeColumn(fromStart);
        }
        // Moving right, the removal has shifted later indexes left by count. Example: span 2 to 3
        // moved to 6 is reinserted at 4 and 5.
        if (toStart > fromStart)
        {
            toStart -= count;
        }
        for (int n = 0; n < count; n++)
        {
            ColumnBackup backup = backups[n];
            // Every reinserted column gets the same header widget, so the span stays grouped.
            m_scrollable.insertColumn(toStart + n, header, backup.width, backup.autoWidth, !backup.autoWidth);
            m_scrollable.setFilterWidget(toStart + n, backup.filter);
            for (int r = 0; r < backup.data.length; r++)
            {
                m_scrollable.setDataWidget(r, toStart + n, backup.data[r]);
            }
        }
        // The drag column keeps its offset within the span. The index offsets cancel out, so the
        // mix of combined and local indexes in this calculation gives the right combined result.
        if (m_dragColumn >= column && m_dragColumn < column + count)
        {
            m_dragColumn = m_dragColumn - fromStart + toStart;
        }
    }
    
    @Override
    public void setScrollWidget(Widget widget)
    {
        // The footer holds the scroll widget. Whether one is set decides wheel handling in
        // onBrowserEvent.
        m_rowFooter.setScrollWidget(widget);
    }

    @Override
    public Widget getScrollWidget()
    {
        return m_rowFooter.getScrollWidget();
    }
    
    @Override
    public void setContextMenuCallback(ContextMenuCallback callback)
    {
        m_contextMenuCallback = callback;
    }

    @Override
    public void setPersonalizationAllowed(boolean columnMoveAllowed, boolean columnResizeAllowed)
    {
        // The flags are also reflected as style names on the widget, so styling can follow them.
        m_columnMoveAllowed = columnMoveAllowed;
        m_columnResizeAllowed = columnResizeAllowed;
        setStyleName("ColumnMoveAllowed", m_columnMoveAllowed);
        setStyleName("ColumnResizeAllowed", m_columnResizeAllowed);
    }
    
    /**
     * Adds a widget to the hidden panel.
     * 
     * @param widget
     *            Widget to add to the hidden panel
     */
    @Override
    public void addHiddenWidget(final Widget widget)
    {
        // The hidden panel has zero size, so the widget is attached but not visible.
        m_hiddenPanel.add(widget);
    }
    
    @Override
    public void removeHiddenWidget(final Widget widget)
    {
        m_hiddenPanel.remove(widget);
    }

    @Override
    public void setDragListener(DragListener listener)
    {
        // Set on all four tables so a drag can start from any part of a row.
        m_rowHeader.setDragListener(listener);
        m_frozen.setDragListener(listener);
        m_scrollable.setDragListener(listener);
        m_rowFooter.setDragListener(listener);
    }
    
    @Override
    public void setDropListener(DropListener listener)
    {
        // Set on all four tables so any part of a row accepts drops.
        m_rowHeader.setDropListener(listener);
        m_frozen.setDropListener(listener);
        m_scrollable.setDropListener(listener);
        m_rowFooter.setDropListener(listener);
    }

    @Override
    public void setFrozenColumnWidth(int column, int pxWidth)
    {
        // Takes an index local to the frozen table, unlike the private setColumnWidth, which takes
        // a combined index.
        m_frozen.setColumnWidth(column, pxWidth);
        scheduleTableLayout();
    }
    
    @Override
    public void setScrollableColumnWidth(int column, int pxWidth)
    {
        // Takes an index local to the scrollable table.
        m_scrollable.setColumnWidth(column, pxWidth);
        scheduleTableLayout();
    }
    
    @Override
    public void setStatusWidget(Widget widget)
    {
        // Only a different widget reschedules layout, because the status height sets the vertical
        // space of the tables.
        if (widget != m_statusPanel.getWidget())
        {
            m_statusPanel.setWidget(widget);
            scheduleTableLayout();
        }
    }

    @Override
    public Widget getStatusWidget()
    {
        return m_statusPanel.getWidget();
    }

    @Override
    public void makeRowVisible(final int row)
    {
        // Deferred until layout and row-height updates are done, so the footer scrolls using the
        // final row positions.
        queuePostUpdateCommand(new Command()
        {
            @Override
            public void execute()
            {
                m_rowFooter.makeRowVisible(row);
            }
        });
    }
    
    /**
     * Queues the command and runs a checker at once. While any update is pending, the checker
     * schedules itself deferred and checks again; otherwise it drains the whole queue. Each call
     * creates its own checker; the first one to find nothing pending runs every queued command,
     * and later ones find the queue empty.
     */
    private void queuePostUpdateCommand(Command command)
    {
        assert command != null;
        m_postUpdateCommands.add(command);
        (new ScheduledCommand()
        {
            @Override
            public void execute()
            {
                if (isUpdatesScheduled())
                {
                    // Updates are still pending, so retry after they have been applied.
                    Scheduler.get().scheduleDeferred(this);
                }
                else
                {
                    // Commands run in FIFO order. Each is removed before it executes, and any
                    // commands queued by a running command are run in this same loop.
                    while(! m_postUpdateCommands.isEmpty())
                    {
                        // Execute all commands in a row
                        Command cmd = m_postUpdateCommands.get(0);
                        m_postUpdateCommands.remove(0);
                        cmd.execute();
                    }
                }
            }
        }).execute();
    }

    private boolean isUpdatesScheduled()
    {
        // Pending work includes this renderer's own layout and row-height commands and each
        // table's own scheduled updates.
        return m_updateRowHeights.isScheduled()
                || m_layout.isScheduled() 
                || m_rowHeader.isUpdatesScheduled()
                || m_frozen.isUpdatesScheduled()
                || m_scrollable.isUpdatesScheduled()
                || m_rowFooter.isUpdatesScheduled();
    }
    
    private boolean isAutoWidthColumn(int col)
    {
        // Takes a combined data-column index and routes it to the owning table.
        if (isFrozenColumn(col))
        {
            return m_frozen.isColumnAutoWidth(col);
        }
        return m_scrollable.isColumnAutoWidth(col - m_frozen.getColumnCount());
    }
    
    @Override
    public int getFrozenColumnAutoWidth(int columnIndex)
    {
        // Index is local to the frozen table.
        return m_frozen.getColumnAutoWidth(columnIndex);
    }
    
    @Override
    public int getScrollableColumnAutoWidth(int columnIndex)
    {
        // Index is local to the scrollable table.
        return m_scrollable.getColumnAutoWidth(columnIndex);
    }

}
