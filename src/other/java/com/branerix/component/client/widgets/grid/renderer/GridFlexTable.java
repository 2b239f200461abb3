package com.branerix.component.client.widgets.grid.renderer;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;

/**
 * Abstract table used for rendering the grid sections.
 */
public abstract class GridFlexTable extends Composite {
    /**
     * These constants are the section argument taken by the section methods below.
     */
    public final static int SECTION_HEADER = 0;
    public final static int SECTION_DATA = 1;
    /**
     * Section used for filling the empty space in table
     */
    public final static int SECTION_FILLER = 2;
    /**
     * Section used for printing grand totals (including subtotals)
     */
    public final static int SECTION_FOOTER = 3;

    /**
     * Type used for locating cell at GridTable or whole row
     */
    public static class Cell {
        /**
         * Marks a Cell that stands for a whole row, so a real column index must never equal it.
         */
        private final static int COLUMN_INVALID = Integer.MAX_VALUE;
        private final int m_section;
        private final int m_row;
        private final int m_column;

        public final int getSection() {
            return m_section;
        }

        public final int getRow() {
            return m_row;
        }

        public final int getColumn() {
            return m_column;
        }

        public final boolean isRow() {
            return m_column == COLUMN_INVALID;
        }

        /**
         * Cells are made only through identifyCell and identifyRow.
         */
        private Cell(int section, int row, int column) {
            m_section = section;
            m_row = row;
            m_column = column;
        }

        public static Cell identifyCell(int section, int row, int column) {
            return new Cell(section, row, column);
        }

        /**
         * isRow is true for the result, and getColumn returns Integer.MAX_VALUE rather than a
         * column index.
         */
        public static Cell identifyRow(int section, int row) {
            return new Cell(section, row, COLUMN_INVALID);
        }
    }

    /**
     * Inserts a column together with the corresponding header widget.
     * @param column The column to insert
     * @param headerWidget The header widget of the column
     */
    public abstract void insertColumn(int column, Widget headerWidget);

    /**
     * Removes a column together with its header widget and all cell widgets.
     * @param column The column to remove
     */
    public abstract void removeColumn(int column);

    /**
     * Get number of columns in the grid
     */
    public abstract int getColumnCount();

    /**
     * Set number of rows
     */
    public abstract void setRowCount(int section, int rowCount);

    /**
     * Set the row height
     */
    public abstract void setRowHeight(int section, int row, int height);

    /**
     * Set cell widget
     */
    public abstract void setWidget(int section, int row, int column, Widget widget);

    /**
     * Get cell widget
     */
    public abstract Widget getWidget(int section, int row, int column);

    /**
     * Returns number of rows in section
     */
    public abstract int getRowCount(int section);

    /**
     * Set section style
     */
    public abstract void setSectionStyleName(int section, String name, boolean enabled);

    /**
     * Set row style
     */
    public abstract void setRowStyleName(int section, int row, String name, boolean enabled);

    /**
     * Set style of columns cells from all sections
     */
    public abstract void setColumnStyleName(int column, String name, boolean enabled);

    /**
     * Set style of columns cell from particular section
     */
    public abstract void setSectionColumnStyleName(int section, int column, String name, boolean enabled);

    /**
     * Returns element with section rows
     */
    public abstract Element getSectionElement(int section);

    /**
     * Returns scrollable container with section rows
     */
    public abstract Element getContainerElement(int section);

    /**
     * Returns element of <td> tag.
     */
    public abstract Element getCellElement(int section, int row, int column);

    /**
     * Returns row from section
     */
    public abstract Widget getRow(int section, int row);

    /**
     * Returns the cell row & column parameters based on element
     */
    public abstract Cell getCell(Element e);

    /**
     * Clear row cells
     */
    public abstract void clearRow(int section, int row);

    /**
     * Set column width.
     */
    public abstract void setColumnWidth(int column, int width);

    /**
     * Returns width of the column.
     */
    public abstract int getColumnWidth(int column);

    /**
     * Set the maximum grid width
     */
    public abstract void setWidth(int width);

    /**
     * Set the id for row in section
     */
    public abstract void setRowId(int section, int row, String id);

    /**
     * Widens the inherited protected method to public and only calls super.
     */
    @Override
    public void onAttach() {
        super.onAttach();
    }

    /**
     * Widens the inherited protected method to public and only calls super.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }
}
