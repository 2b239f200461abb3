package com.branerix.component.client.widgets.grid.personalizer;

import com.google.gwt.core.client.JavaScriptObject;
import com.branerix.component.client.personalization.JsonPersonalizer;
import com.branerix.component.client.utils.StringUtils;
import com.branerix.component.client.widgets.grid.Column;
import com.branerix.component.client.widgets.grid.DataGrid;

/**
 * The DataGrid personalizer which will save/restore 
 * 1) the column visibility
 * 2) the column order
 * 3) the column width
 * 4) frozen column counts
  */
public class DataGridPersonalizerJSON extends JsonPersonalizer<DataGridPersonalizerJSON.LayoutData>
{
    private final DataGrid<?> m_grid; 
    
    /**
     *  The column data object used by the {@link DataGridPersonalizerJSON} to save settings:
     *  1) name
     *  2) size
     *  3) visibility
     */
    public final static class ColumnData extends JavaScriptObject
    {
        //Mandatory protected constructor for JavaScriptObjects
        protected ColumnData() 
        {
        }

        /**
         * Gets the column name
         */
        public final native String getName() /*-{ 
            return this.name;
        }-*/;
        
        public final native int getSize() /*-{
            return this.size;
        }-*/;
        
        public final native boolean isVisible() /*-{
             return this.visible;
        }-*/;

        /**
         * The keys must match those read by getName, getSize and isVisible, or restored values
         * come back undefined.
         */
        public static native ColumnData create(String name, int size, boolean visible) /*-{
             return {"name" : name, "size" : size, "visible" : visible};
        }-*/;
    }    

    /**
     *  The layout data object used by the {@link DataGridPersonalizerJSON} to save settings:
     *  1) columns
     *  2) frozen column count
     */
    public final static class LayoutData extends JavaScriptObject
    {
        //Mandatory protected constructor for JavaScriptObjects
        protected LayoutData()
        {
        }

        /**
         * Starts with no columns and no frozen columns, so an empty grid saves as an empty layout.
         */
        public static native LayoutData create() /*-{
             return {columns: [], frozen: 0};
        }-*/;
        
        public final native ColumnData getColumn(int index) /*-{ 
            return this.columns[index];
        }-*/;
        
        public final native int getColumnCount() /*-{ 
            return this.columns.length;
        }-*/;
        
        public final native void addColumn(ColumnData data) /*-{ 
             this.columns.push(data);
        }-*/;
        
        public final native void setFrozenCount(int count) /*-{ 
             this.frozen = count;
        }-*/;
        
        public final native int getFrozenCount() /*-{
            return this.frozen;
        }-*/;

        public final native boolean isColumnVisible(int index) /*-{ 
            return this.columns[index].visible;
        }-*/;
    }  
    
    /**
     * Construct the DataGridPersonalizerJSON instance
     * @param grid The {@link DataGrid} aware of this GridPersonalizer
     */
    public DataGridPersonalizerJSON( DataGrid<?> grid )
    {
        super();
        // Checked only when assertions are enabled. Otherwise a null grid fails at the first use
        // of m_grid.
        assert(grid != null);
        m_grid = grid;
    }
    
    /**
     * Saves the current column and frozen column layout of the DataGrid
     */
    @Override
    protected LayoutData getDataObject() 
    {
         LayoutData result = LayoutData.create();
         for( int i = 0; i < m_grid.getColumnCount(); i++) 
         {
             Column<?> currColumn = m_grid.getColumn(i);
             String name = currColumn.getName();
             boolean visible = m_grid.isColumnVisible(currColumn);
             // Columns without a name are not saved, because restoring matches columns by name.
             if( StringUtils.isNotEmpty( name ))
             {
                 int size = m_grid.getColumnWidth(currColumn);
                 result.addColumn(ColumnData.create(name, size, visible));
             }
         }
         result.setFrozenCount(m_grid.getFrozenColumnCount());
         return result;
    }

    /**
     * Restore the column layout and currently set frozen column counts. Columns are matched by name
     */
    @Override
    protected void setDataObject( LayoutData object )
    {
         // -1 means no restored column has yet been found at or past the saved frozen count.
         int frozenCol = -1;
         int orderIndex = 0;
         
         for( int i = 0; i < object.getColumnCount(); i++) 
         {
             ColumnData currColumnData = object.getColumn(i);
             if( currColumnData != null )
             {
               // The first grid column with the same name wins. Saved columns missing from the
               // grid are skipped and do not use up a position.
               for( int j = 0; j < m_grid.getColumnCount(); j++) 
               {
                   Column<?> col = m_grid.getColumn(j);
                   if( currColumnData.getName().equals(col.getName()))
                   {
                       //the first restored column at or past the saved frozen count marks the frozen boundary
                       if( ( i >= object.getFrozenCount() ) && ( frozenCol == -1) )
                       {
                           frozenCol = orderIndex;
                       }
                       m_grid.setColumnVisible(col, currColumnData.isVisible());
                       m_grid.setColumnWidth(col, currColumnData.getSize());
                       // orderIndex grows only on a match, so restored columns take positions 0,
                       // 1, 2 and so on, in saved order.
                       m_grid.setColumnIndex(col, orderIndex++);
                       break;
                   }
               }
             }
         }
         // Example: saved frozen count 2 with saved columns A, B, C, where B no longer exists. A
         // goes to position 0 and C (i = 2) to position 1, so the frozen count becomes 1. If no
         // restored column is found at or past the saved frozen count, every restored column stays frozen.
         m_grid.setFrozenColumnCount(frozenCol == -1 ? orderIndex : frozenCol);
    }
}
