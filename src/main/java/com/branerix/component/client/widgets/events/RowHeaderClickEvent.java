/*
 * A GWT event holding a row number; dispatch passes this instance to onRowHeaderClick of each
 * handler registered under getType(), and handlers read the row with getRow.
 */
package com.branerix.component.client.widgets.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

public class RowHeaderClickEvent extends GwtEvent<RowHeaderClickEvent.Handler>{

   private static final Type<Handler> TYPE = new Type<Handler> ();

   /**
    * Kept exactly as passed to the constructor; no bounds check is made here.
    */
   private int m_row;

   public RowHeaderClickEvent(int row) {
      m_row = row;
   }

   public final int getRow() {
      return m_row;
   }

   public interface Handler extends EventHandler{
      public void onRowHeaderClick(RowHeaderClickEvent event);
   }

   @Override
   public Type<Handler> getAssociatedType() {
      return TYPE;
   }

   public static Type<Handler> getType() {
      return TYPE;
   }

   @Override
   protected void dispatch (final Handler handler) {
      handler.onRowHeaderClick(this);
   }
}
