package com.branerix.component.client.widgets.grid;

import java.util.List;

/**
 * Row access for a table. setDataRows(list) is the same as setDataRows(0, list).
 */
public interface HasDataRows<T> {

   /**
    * Remove all rows from the table.
    */
   public abstract void clear();

   /**
    * Set the value of a list of rows of data starting at index 0.
    *
    * @param dataRows the list of data rows
    */
   public abstract void setDataRows(List<? extends T> dataRows);

   /**
    * Set the value of a list of rows of data starting at a specific index within the table.
    *
    * @param startIndex the starting row index
    * @param dataRows   the list of data rows
    */
   public abstract void setDataRows(int startIndex, List<? extends T> dataRows);

   /**
    * Get the list of rows.
    *
    * @return a list of rows
    */
   public abstract List<T> getDataRows();
}
