/*
 * Saves and restores a DataGrid's column layout as a JavaScript object holding named columns with
 * their widths plus the frozen column count. getDataObject walks the grid's columns in order and
 * records only those with a non-empty name. setDataObject reapplies stored widths and order by
 * matching names, removes grid columns that no stored entry matched, and sets the frozen count
 * lowered by each stored frozen entry whose name matches no grid column. The two overlay classes
 * read and write the plain object fields columns, frozen, name and size.
 */
package com.branerix.component.client.widgets.grid.personalizer;

import com.google.gwt.core.client.JavaScriptObject;
import com.branerix.component.client.personalization.JsonPersonalizer;
import com.branerix.component.client.utils.StringUtils;
import com.branerix.component.client.widgets.grid.Column;
import com.branerix.component.client.widgets.grid.DataGrid;

import java.util.HashSet;
import java.util.Set;

/**
 * Personalizer class that stores/loads the grid layout in JSON format.
 */
public class DataGridPersonalizerJSON extends JsonPersonalizer<DataGridPersonalizerJSON.LayoutData> {
    private final DataGrid<?> m_grid;

    /**
     * Overlay on a plain object with name and size fields, built by create.
     */
    public final static class ColumnData extends JavaScriptObject {
        protected ColumnData() {
        }

        public native String getName() /*-{
            return this.name;
        }-*/;

        public native int getSize() /*-{
            return this.size;
        }-*/;

        public static native ColumnData create(String name, int size) /*-{
            return { name:name, size:size };
        }-*/;
    }

    public final static class LayoutData extends JavaScriptObject {
        protected LayoutData() {
        }

        /**
         * A fresh layout has no columns and a frozen count of zero.
         */
        public static native LayoutData create() /*-{
            return { columns:new Array(), frozen:0 };
        }-*/;

        public native ColumnData getColumn(int index) /*-{
            return this.columns[index];
        }-*/;

        public native int getColumnCount() /*-{
            return this.columns.length;
        }-*/;

        public native void addColumn(ColumnData data) /*-{
            this.columns.push(data);
        }-*/;

        public native void setFrozenCount(int count) /*-{
            this.frozen = count;
        }-*/;

        public native int getFrozenCount() /*-{
            return this.frozen;
        }-*/;
    }

    public DataGridPersonalizerJSON(DataGrid<?> grid) {
        super();
        assert grid != null;
        m_grid = grid;
    }

    @Override
    protected LayoutData getDataObject() {
        LayoutData data = LayoutData.create();

        for (int i = 0; i < m_grid.getColumnCount(); ++i) {
            Column<?> column = m_grid.getColumn(i);
            String name = column.getName();
            // Unnamed columns are left out, since restore finds columns by name.
            if (StringUtils.isNotEmpty(name)) {
                int size = m_grid.getColumnWidth(column);
                data.addColumn(ColumnData.create(name, size));
            }
        }
        data.setFrozenCount(m_grid.getFrozenColumnCount());
        return data;
    }

    @Override
    protected void setDataObject(LayoutData obj) {
        // Starts with every grid column; each one matched below is taken out, and whatever is left
        // is removed from the grid at the end.
        Set<Column<?>> columns = new HashSet<Column<?>>();
        for (int i = 0; i < m_grid.getColumnCount(); ++i)
            columns.add(m_grid.getColumn(i));

        int frozenCount = obj.getFrozenCount();

        // index counts matched columns only, so stored entries that match nothing leave no gap in
        // the new order. Example: stored A, B, C with frozen 2 against grid B, C, D leaves A
        // unmatched, so frozen drops to 1; B goes to 0, C to 1, and D is removed.
        int index = 0;
        for (int i = 0; i < obj.getColumnCount(); ++i) {
            ColumnData columnData = obj.getColumn(i);
            // A missing entry is skipped and does not lower the frozen count.
            if (columnData == null) continue;

            boolean found = false;
            for (int c = 0; c < m_grid.getColumnCount(); ++c) {
                Column<?> column = m_grid.getColumn(c);
                if (columnData.getName().equals(column.getName())) {
                    m_grid.setColumnWidth(column, columnData.getSize());
                    m_grid.setColumnIndex(column, index++);
                    columns.remove(column);
                    found = true;
                    break;
                }
            }
            // a stored frozen column that no longer exists shrinks the frozen area
            if (!found && i < obj.getFrozenCount()) frozenCount--;
        }
        for (Column<?> column : columns)
            m_grid.removeColumn(column);
        m_grid.setFrozenColumnCount(frozenCount);
    }
}
