/*
 * Lays grid data out with its axes swapped: each section is a div holding row divs, and each row
 * holds one div per cell, so rows run across the screen and columns run down it. Because of the
 * swap, a row height is applied as CSS width and a column width as each cell's CSS height;
 * getPhysicalRowHeight, setWidth and getCellContentWidth follow the same exchange. Row 0 of
 * section 0 is the header row, whose cells follow the ColumnIndex header cells and may span
 * several columns, while every other row has one cell per data cell. Column changes update
 * m_columns first, then rebuild m_index and the header row, then insert or remove the matching
 * cell in every data row.
 */
package com.branerix.component.client.widgets.grid.renderer;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical counterpart of the {@link HorizontalGridFlexTable}.
 * <p>
 * This version does not use a table-element to physically render the data contained in the table,
 * instead it uses div-elements styled with a css-rule to lay them out like a table.
 * </p>
 * <p>
 * The use of div is in fact the reason why this widget is not really a normal FlexTable,
 * because the use of div-elements makes it impossible to size the row-elements appropriately
 * to support the column-value of the data inside the cells. Therefore this FlexTable themes the 
 * data cells with an explicit height to make it lay out predictably. 
 * </p>
 */
public final class VerticalGridFlexTable extends GridFlexTable
{
    private static final String STYLENAME = "VerticalGridFlexTable";

    /**
     * Wraps a FlowPanel of Row widgets in a SimplePanel, so the DOM path runs section wrapper, row
     * container, row, cell; getCell(Element) depends on this nesting.
     */
    private static class Section extends Composite {
        
        FlowPanel m_container = new FlowPanel();
        
        public void add(Row r) {
            m_container.add(r);
        }
        
        public int getWidgetCount() {
            return m_container.getWidgetCount();
        }
        
        public Row getRow(int index) {
            return (Row) m_container.getWidget(index);
        }
        
        public void remove(int index) {
            m_container.remove(index);
        }
        
        public Element getContainerElement() {
            return m_container.getElement();
        }
        
        /**
         * Sizes the inner row container rather than the outer wrapper.
         */
        @Override
        public void setHeight(String cssWidth)
        {
            m_container.setHeight(cssWidth);
        }
        
        public Section() {
            SimplePanel panel = new SimplePanel(m_container);
            initWidget(panel);
            
            m_container.setStyleName("RowContainer");
            m_container.getElement().getStyle().setDisplay(Style.Display.INLINE_BLOCK );
            setStyleName("Section");
        }
    }
    
    private static class Row extends FlowPanel {
        
        public Row() {
            setStyleName("Row");
        }
    }
    
    /**
     * Keeps each column's header widget together with its width in px; insertColumn starts every
     * column at -1, the automatic width.
     */
    private static final class ColumnInfo extends ColumnIndex.ColumnInfo {
        
        private int m_width;

        public ColumnInfo(Widget headerWidget, int width) {
            super(headerWidget);

            m_width = width;
        }
        
        public int getWidth() {
            return m_width;
        }
        
        public void setWidth(int width) {
            m_width = width;
        }
    }
    
    private final FlowPanel m_sections = new FlowPanel();
    
    /**
     * One entry per column in column order; m_index is rebuilt from this list whenever a column is
     * added or removed.
     */
    private final List<ColumnInfo> m_columns = new ArrayList<ColumnInfo>();
    private ColumnIndex m_index;
    
    public VerticalGridFlexTable()
    {
        initWidget(m_sections);
        setStyleName(STYLENAME);
        
        m_index = new ColumnIndex(m_columns);
        
        // Creates four sections, and sections 0 and 1 start with one row each; row 0 of section 0
        // becomes the header row.
        setSectionCount(4);
        setRowCount(0, 1);
        setRowCount(1, 1);
    }
    
    @Override
    public void insertColumn(int columnIndex, Widget header, boolean autoWidth, boolean resizable) {
        // New columns start with automatic width (-1). onColumnCountChanged rebuilds the header
        // row, so the loop below starts at row 1 in section 0 and inserts a data cell at position
        // columnIndex in every other row.
        m_columns.add(columnIndex, new ColumnInfo(header, -1));

        onColumnCountChanged();

        for (int sectionIndex = 0; sectionIndex < m_sections.getWidgetCount(); sectionIndex++) {
            Section section = (Section)m_sections.getWidget(sectionIndex);
            int rowIndex = isHeaderRow(sectionIndex, 0) ? 1 : 0;
            for (; rowIndex < section.getWidgetCount(); rowIndex++) {
                insertCell(sectionIndex, rowIndex, columnIndex);
            }
        }
    }

    @Override
    public void removeColumn(int column) {
        m_columns.remove(column);
        
        onColumnCountChanged();

        for (int sectionIndex = 0; sectionIndex < m_sections.getWidgetCount(); sectionIndex++) {
            Section section = (Section)m_sections.getWidget(sectionIndex);
            int rowIndex = isHeaderRow(sectionIndex, 0) ? 1 : 0;
            for (; rowIndex < section.getWidgetCount(); rowIndex++) {
                removeCell(sectionIndex, rowIndex, column);
            }
        }
    }

    /**
     * Rebuilds the index, resizes the header row to the new header cell count, then puts each
     * header widget into its cell and sets the spanned width as that cell's height when no column
     * in the span is automatic.
     */
    private void onColumnCountChanged() {
        m_index = new ColumnIndex(m_columns);
        
        setRowCellCount(0, 0, m_index.getNumHeaderCells());
        
        for (int thIndex = 0; thIndex < m_index.getNumHeaderCells(); thIndex++) {
            int columnIndex = m_index.getColumnFromHeaderCell(thIndex);
            setWidget(0, 0, columnIndex, m_columns.get(columnIndex).getHeader());
            int pxWidth = getHeaderWidth(columnIndex);
            if (pxWidth != -1) {
                getCell(0, 0, m_index.getHeaderCellIndex(columnIndex)).setHeight(String.valueOf(pxWidth) + "px");
            }
        }
    }
    
    @Override
    public int getColumnCount() {
        return m_columns.size();
    }

    /**
     * Trims sections from the end, then appends empty ones until the count matches; sections that
     * remain are left untouched.
     */
    private void setSectionCount(int sectionCount) {
        assert sectionCount >= 1;
        
        while (sectionCount < m_sections.getWidgetCount()) {
            m_sections.remove(sectionCount);
        }
        
        for (int i = m_sections.getWidgetCount(); i < sectionCount; i++) {
            m_sections.add(new Section());
        }
    }
    
    @Override
    public void setRowCount(int sectionIndex, int rowCount) 
    {
        // Rows are removed from the end or appended; each new row gets one cell per data cell,
        // including section 0 row 0, whose cells onColumnCountChanged later sets to the header
        // count. A section index that does not exist is ignored.
        assert rowCount >= 0;

        Section section = getSection(sectionIndex);
        if (section != null) {
            while (rowCount < section.getWidgetCount()) {
                section.remove(rowCount);
            }
    
            for (int i = section.getWidgetCount(); i < rowCount; i++) {
                section.add(new Row());
                setRowCellCount(sectionIndex, i, m_index.getNumDataCells());
            }
        }
    }
    
    @Override
    public void setRowHeight(int section, int row, int height) {
        Row rowElement = getRow(section, row);
        if (rowElement != null) {
            // A row's height goes into its CSS width because rows run across the screen in this
            // layout.
            rowElement.setWidth(height + "px");
        }
    }
    
    private static boolean isHeaderRow(int section, int row)
    {
        return section == 0 && row == 0;
    }
    
    private int getCellIndex(int section, int tr, int column) {
        // The header row maps columns through header cell indices and every other row through data
        // cell indices; callers check the result for -1 before using it.
        return isHeaderRow(section, tr) ? m_index.getHeaderCellIndex(column) : m_index.getDataCellIndex(column);
    }
    
    @Override
    public void setWidget(int section, int tr, int column, Widget widget)
    {
        int td = getCellIndex(section, tr, column);
        if (td != -1) {
            SimplePanel cell = getCell(section, tr, td);
            if (cell != null) {
                cell.setWidget(widget);
            }
        }
    }
    
    @Override
    public Widget getWidget(int section, int row, int column)
    {
        assert section >= 0;
        assert row >= 0;
        
        // A td outside the row makes getCell return null, so the result is null rather than an
        // exception.
        int td = getCellIndex(section, row, column);
        SimplePanel cell = getCell(section, row, td);
        return cell != null ? cell.getWidget() : null;
    }

    @Override
    public int getRowCount(int section) {
        Section sectionElement = getSection(section);
        // -1 signals a section index outside the created sections.
        return sectionElement != null ? sectionElement.getWidgetCount() : -1;
    }

    @Override
    public void setSectionStyleName(int section, String style, boolean add)
    {
        Section sectionElement = getSection(section);
        if (sectionElement != null) {
            sectionElement.setStyleName(style, add);
        }
    }
    
    @Override
    public void setRowStyleName(int section, int row, String style, boolean add)
    {
        Row rowElement = getRow(section, row);
        if (rowElement != null) {
            rowElement.setStyleName(style, add);
        }
    }

    /**
     * In the column-layout TDs and TRs can be mixed. This means that we must determine
     * the TD-index differently in each body. 
     */
    @Override
    public void setSectionColumnStyleName(int sectionIndex, int columnIndex, String styleName, boolean add)
    {
        // The header row holds header cells and the other rows hold data cells, so section 0
        // styles its header cell first and then every data row; sectionIndex must name an existing
        // section.
        final int td = m_index.getDataCellIndex(columnIndex);
        
        if (sectionIndex == 0) {
            final int th = m_index.getHeaderCellIndex(columnIndex);
            if (th != -1) {
                setCellStyleName(0, 0, th, styleName, add);
            }
        }
        
        if (td != -1) {
            Section section = (Section)m_sections.getWidget(sectionIndex);
            int cellIndex = isHeaderRow(sectionIndex, 0) ? 1 : 0;
            for (int rowIndex = cellIndex; rowIndex < section.getWidgetCount(); rowIndex++) {
                setCellStyleName(sectionIndex, rowIndex, td, styleName, add);
            }
        }
    }
    
    @Override
    public void setColumnStyleName(int columnIndex, String style, boolean add)
    {
        for (int sectionIndex = 0; sectionIndex < m_sections.getWidgetCount(); sectionIndex++) {
            setSectionColumnStyleName(sectionIndex, columnIndex, style, add);
        }
    }
    
    private void setCellStyleName(int section, int row, int cell, String styleName, boolean add)
    {
        SimplePanel cellPanel = getCell(section, row, cell);
        if (cellPanel != null) {
            cellPanel.setStyleName(styleName, add);
        }
    }
    
    @Override
    public Element getSectionElement(int section)
    {
        Section sectionElement = getSection(section);
        return sectionElement != null ? sectionElement.getElement() : null;
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public Element getContainerElement(int section)
    {
        Section sectionElement = getSection(section);
        return sectionElement != null ? sectionElement.getContainerElement() : null;
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public Element getCellElement(int section, int tr, int column)
    {
        int td = getCellIndex(section, tr, column);
        SimplePanel cell = getCell(section, tr, td);
        return cell != null ? cell.getElement() : null;
    }
    
    @Override
    public Cell getCell(Element element)
    {
        // Collects the path from element up to this widget's root. From the root down, the path is
        // section wrapper, row container, row, cell, so with five or more entries the fifth from
        // the end is taken as a cell, and with exactly four the fourth from the end is taken as a
        // row. Each guess is confirmed against the widget found at the computed indices; anything
        // else returns null.
        List<Element> elements = new ArrayList<Element>();

        while( element != null) {
            elements.add(element);
            if (element == getElement()) {
                if (elements.size() >= 5) {
                    // For an element inside a cell's content the list reads content, cell, row,
                    // container, section, root; size 6 gives the section at index 4, the row at
                    // index 2 and the cell at index 1.
                    Element ts = elements.get(elements.size() - 2);
                    Element tr = elements.get(elements.size() - 4);
                    Element td = elements.get(elements.size() - 5);
                    int ts_index = DOM.getChildIndex(getElement(), ts);
                    // The row sits inside the section's inner container, its first child, not
                    // directly inside the section element.
                    int tr_index = DOM.getChildIndex(DOM.getChild(ts, 0), tr);
                    int td_index = DOM.getChildIndex(tr, td);
                    SimplePanel cell = getCell(ts_index, tr_index, td_index);
                    if (cell != null && cell.getElement() == td) {
                        // Turns the cell index back into a column with the header or data mapping,
                        // matching getCellIndex.
                        final int column = isHeaderRow(ts_index, tr_index) ? m_index.getColumnFromHeaderCell(td_index) : m_index.getColumnFromDataCell(td_index);
                        return Cell.identifyCell(ts_index, tr_index, column);
                    }
                }
                else if (elements.size() >= 4) {
                    Element ts = elements.get(elements.size() - 2);
                    Element tr = elements.get(elements.size() - 4);
                    int ts_index = DOM.getChildIndex(getElement(), ts);
                    int tr_index = DOM.getChildIndex(DOM.getChild(ts, 0), tr);
                    Row row = getRow(ts_index, tr_index);
                    if (row != null && row.getElement() == tr) {
                        return Cell.identifyRow(ts_index, tr_index);
                    }
                }
                
                // this is a bit unexpected so stop looking, since we've probably reached the
                // dom element of the gridtable that is being displayed.
                break;
            }
            else {
                element = DOM.getParent(element);
            }
        }
        
        return null;
    }
    
    @Override
    public void clearRow(int section, int row) {
        // Expects an existing row; each cell panel is emptied but kept, so the row's cell count
        // does not change.
        FlowPanel rowElement = getRow(section, row);
        for (Widget cell : rowElement) {
            ((SimplePanel) cell).clear();
        }
    }
    
    @Override
    public void setColumnWidth(int columnIndex, int width) {
        // Columns out of range are ignored. The width is stored, then applied as height to the
        // column's data cell in each non-header row; a negative width clears the explicit height.
        if (columnIndex >= 0 && columnIndex < m_columns.size()) {
            ColumnInfo info = m_columns.get(columnIndex);
            info.setWidth(width);
            
            final int td = m_index.getDataCellIndex(columnIndex);
            for (int sectionIndex = 0; sectionIndex < m_sections.getWidgetCount(); sectionIndex++) {
                Section section = (Section)m_sections.getWidget(sectionIndex);
                int rowIndex = isHeaderRow(sectionIndex, 0) ? 1 : 0;
                for (; rowIndex < section.getWidgetCount(); rowIndex++) 
                {
                    Row row = getRow(sectionIndex, rowIndex);
                    if (td >= 0 && td < row.getWidgetCount()) {
                        row.getWidget(td).setHeight(width >= 0 ? String.valueOf(width) + "px" : "");
                    }
                }
            }
            
            // The header cell may span several columns, so its height is recomputed from the whole
            // span; for example, spanned widths of 30 and 40 give 70px.
            int pxWidth = getHeaderWidth(columnIndex);
            getCell(0, 0, m_index.getHeaderCellIndex(columnIndex)).setHeight(pxWidth >= 0 ? String.valueOf(pxWidth) + "px" : "");
        }
    }

    @Override
    public int getColumnWidth(int column) {
        if (column >= 0 && column < m_columns.size()) {
            ColumnInfo info = m_columns.get(column);
            return info.getWidth();
        }
        else {
            // Out of range gives 0, unlike a column with automatic width, which reports -1.
            return 0;
        }
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void setWidth(int pxWidth)
    {
        // Table width maps to CSS height because the layout is turned.
        setHeight(pxWidth + "px");
    }
    
    /**
     * Sums the widths of all columns under the same header cell as columnIndex. The span ends
     * where the next header cell starts, or at the last column when that lookup gives -1. With
     * four columns of widths 30, 40, 50 and 60 and header cells starting at columns 0 and 2,
     * column 1 gives 30+40=70 and column 3 gives 50+60=110.
     */
    private int getHeaderWidth(int columnIndex) {
        int thIndex = m_index.getHeaderCellIndex(columnIndex);
        int columnStart = m_index.getColumnFromHeaderCell(thIndex);
        int columnEnd = m_index.getColumnFromHeaderCell(thIndex + 1);
        if (columnEnd == -1) {
            columnEnd = m_columns.size();
        }
        
        int width = 0;
        for (int index = columnStart; index < columnEnd; index++) {
            ColumnInfo info = m_columns.get(index);
            if (info.getWidth() < 0) {
                // Any automatic column in the span makes the header automatic (-1).
                return -1;
            }
            width += info.getWidth();
        }
        
        return width >= 0 ? width : -1;
    }

    
    public int getPhysicalRowHeight(int section, int row) {
        // Returns the rendered width of the row element, which is its height in the turned layout;
        // the row must exist.
        return getRow(section, row).getElement().getOffsetWidth();
    }

    /**
     * Sets the number of cells in the given row. This method
     * will add or remove cells as needed.
     * 
     * @param section the section containing the row
     * @param row the row whose cells are to be set
     * @param cellCount the number of cells to be set
     */
    protected final void setRowCellCount(int section, int row, int cellCount)
    {
        Row rowElement = getRow(section, row);
        if (rowElement != null) {
            // Remove extra cells.
            while (cellCount < rowElement.getWidgetCount()) {
                // Removes the cell at index cellCount repeatedly, trimming from the end until only
                // cellCount cells remain.
                rowElement.remove(cellCount);
            }
    
            // Add new cells.
            for (int i = rowElement.getWidgetCount(); i < cellCount; i++) {
                insertCell(section, row, i);
            }
        }
    }
    
    @SuppressWarnings("deprecation")
    private void insertCell(int section, int tr, int td) {
        Row rowElement = getRow(section, tr);
        if (rowElement != null) {
            SimplePanel cell = new SimplePanel();
            cell.setStyleName("Cell");
            // Header cells get the spanned header width and data cells their own column width; a
            // negative value leaves the height empty so the cell sizes itself.
            int width = isHeaderRow(section, tr) ? getHeaderWidth(m_index.getColumnFromHeaderCell(td)) 
                                                 : m_columns.get(m_index.getColumnFromDataCell(td)).getWidth();
            if (width >= 0) {
                cell.setHeight(String.valueOf(width) + "px");
            }
            else {
                cell.setHeight("");
            }
            
            rowElement.insert(cell, td);
        }
    }
    
    private void removeCell(int section, int tr, int td) {
        Row rowElement = getRow(section, tr);
        if (rowElement != null) {
            rowElement.remove(td);
        }
    }
    
    private @SuppressWarnings("deprecation") SimplePanel getCell(int section, int tr, int td)
    {
        Row rowElement = getRow(section, tr);

        // Indices out of range, including -1 from the column lookups, give null.
        return rowElement != null && td >= 0 && td < rowElement.getWidgetCount() ? 
                (SimplePanel)rowElement.getWidget(td) : null;
    }
    
    @Override
    public Row getRow(int section, int row)
    {
        Section s = getSection(section);
        return s != null && row >= 0 && row < s.getWidgetCount() ? s.getRow(row) : null;
    }
    
    private Section getSection(int sectionIndex)
    {
        return sectionIndex >= 0 && sectionIndex < m_sections.getWidgetCount() ? 
                (Section)m_sections.getWidget(sectionIndex) : null;
    }
    
    @Override
    public void setRowId(int section, int row, String id)
    {
        Row rowElement = getRow(section, row);
        if (rowElement != null) {
            rowElement.getElement().setId(id);
        }
    }

    @Override
    public int getCellContentWidth(int section, int row, int column) {
        @SuppressWarnings("deprecation")
        Widget cell = getWidget(section, row, column);
        if (cell != null) {
            // Measures the first child element inside the cell's widget and uses its height,
            // because content width runs vertically here; gives 0 when the cell or the child is
            // missing.
            Element dataCell = DOM.getFirstChild(cell.getElement());
            if (dataCell != null) {
                return dataCell.getOffsetHeight();
            }
        }
        return 0;
    }
}
