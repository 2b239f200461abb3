/*
 * An abstract table widget split into four sections (header, data, filler and footer); almost
 * every row-level method takes one of the SECTION_ constants as its first argument to choose the
 * section. Column insertion, removal, widths and column styles have no section argument, while
 * setSectionColumnStyleName targets one column within one section. Subclasses supply all layout
 * and DOM handling. Cell names a position within a section, and getCell maps a DOM element back to
 * one. The attach and detach overrides only call the Composite behaviour.
 */
package com.branerix.component.client.widgets.grid.renderer;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;

/**
 * Variant of {@link com.google.gwt.user.client.ui.Grid } with separate sections for header, data, filler and footer
 */
public abstract class GridFlexTable extends Composite
{
    /**
     * Section ids 0 to 3, passed as the section argument of the methods below.
     */
    public static final int SECTION_HEADER      = 0;
    public static final int SECTION_DATA        = 1;
    public static final int SECTION_FILLER      = 2;
    public static final int SECTION_FOOTER      = 3;
    
    /**
     * Immutable position value; the private constructor means instances come only from
     * identifyCell or identifyRow.
     */
    public static class Cell
    {
        /**
         * Sentinel column that marks a Cell as standing for a whole row rather than one cell.
         */
        private static final int  COLUMN_INVALID = Integer.MAX_VALUE;
        private final int m_section;
        private final int m_row;
        private final int m_column;

        public final int getSection()
        {
            return m_section;
        }

        public final int getRow()
        {
            return m_row;
        }

        public final int getColumn()
        {
            return m_column;
        }

        /**
         * True for any Cell from identifyRow, and also for identifyCell when it is given
         * Integer.MAX_VALUE as the column, because only the column value is compared.
         */
        public final boolean isRow()
        {
            return m_column == COLUMN_INVALID;
        }

        private Cell( int section, int row, int column )
        {
            m_section = section;
            m_row = row;
            m_column = column;
        }

        public static Cell identifyCell( int section, int row, int column )
        {
            return new Cell( section, row, column );
        }

        /**
         * The column is set to the sentinel, so getColumn on the result returns Integer.MAX_VALUE.
         */
        public static Cell identifyRow( int section, int row )
        {
            return new Cell( section, row, COLUMN_INVALID );
        }
    };

    public GridFlexTable(){}
    
    public abstract void insertColumn( int column, Widget widget, boolean rowHead, boolean rowFoot );
    
    public abstract void removeColumn( int column );
    
    public abstract int getColumnCount();

    public abstract void setRowCount( int section, int rows );

    public abstract void setRowHeight( int section, int row, int height );

    public abstract void setWidget( int section, int row, int column, Widget widget );

    public abstract Widget getWidget( int section, int row, int column );

    public abstract int getRowCount( int section );

    public abstract void setSectionStyleName( int section, String name, boolean isEnabled );

    public abstract void setRowStyleName( int section, int row, String name, boolean isEnabled );

    public abstract void setColumnStyleName( int column, String name, boolean isEnabled );

    public abstract void setSectionColumnStyleName( int section, int column, String name, boolean isEnabled );

    public abstract Element getSectionElement( int section );
    
    public abstract Element getContainerElement( int section );

    public abstract Element getCellElement( int section, int row, int column );

    public abstract Widget getRow( int section, int row );

    public abstract Cell getCell( Element element );

    public abstract void clearRow( int section, int row );

    public abstract void setColumnWidth( int column, int width );

    public abstract int getColumnWidth( int column );

    public abstract void setWidth( int width );

    public abstract void setRowId( int section, int row, String id );

    public abstract int getCellContentWidth( int section, int row, int column );
    
    /**
     * @see com.google.gwt.user.client.ui.Widget#onAttach()
     */
    @Override
    public void onAttach()
    {
        // Declared public, wider than GWT's protected Widget.onAttach, so code outside the widget
        // can call it; it only delegates.
        super.onAttach();
    }

    /**
     * @see com.google.gwt.user.client.ui.Widget#onDetach()
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
    }
}
