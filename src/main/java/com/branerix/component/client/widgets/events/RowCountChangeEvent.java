/*
 * A GWT event carrying a row count fixed at construction. Dispatch passes this instance to
 * onRowCountChange of every handler registered under the shared Type from getType(), and handlers
 * read the count with getRowCount.
 */
package com.branerix.component.client.widgets.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

public class RowCountChangeEvent extends GwtEvent<RowCountChangeEvent.Handler> {

   private static final Type<Handler> TYPE = new Type<Handler> ();

   /**
    * Stored as given with no range check, so zero or negative values reach handlers unchanged.
    */
   private int m_rowCount;

   public RowCountChangeEvent(int rowCount) {
      m_rowCount = rowCount;
   }

   public final int getRowCount() {
      return m_rowCount;
   }

   public interface Handler extends EventHandler{
      public void onRowCountChange(RowCountChangeEvent event);
   }

   @Override
   public com.google.gwt.event.shared.GwtEvent.Type<Handler> getAssociatedType() {
      return TYPE;
   }

   public static com.google.gwt.event.shared.GwtEvent.Type<Handler> getType() {
      return TYPE;
   }

   @Override
   protected void dispatch (final Handler handler) {
      handler.onRowCountChange(this);
   }
}
