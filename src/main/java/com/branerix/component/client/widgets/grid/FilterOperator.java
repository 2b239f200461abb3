package com.branerix.component.client.widgets.grid;

import com.branerix.component.client.utils.AsyncResource;
import com.branerix.component.client.widgets.Icon;

/**
 * Represents a filter operator that can be used to filter data values in a table column.
 */
public interface FilterOperator {

   /**
    * @return a normal-sized icon
    */
   public abstract AsyncResource<Icon> getIcon();

   /**
    * @return a small icon
    */
   public abstract AsyncResource<Icon> getSmallIcon();

   /**
    * @return a description for the operation (example: "Starts with")
    */
   public abstract String getDescription();

   /**
    * @return 'true' for an operator that requires a value, 'false' for a value-less operator (example: Empty or Not empty)
    */
   public abstract boolean hasValue();

}
