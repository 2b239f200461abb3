/*
 * A GWT event with no data: handlers registered under the shared Type from getType() get this
 * instance through onSelectionEnabled, which dispatch calls.
 */
package com.branerix.component.client.widgets.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

public class SelectionEnabledEvent extends GwtEvent<SelectionEnabledEvent.Handler> {

   /**
    * Shared by every instance, so getAssociatedType and getType return the same key.
    */
   private static final Type<Handler> TYPE = new Type<Handler>();

   public interface Handler extends EventHandler {
      public void onSelectionEnabled(SelectionEnabledEvent event);
   }

   public SelectionEnabledEvent() {

   }

   @Override
   public Type<Handler> getAssociatedType() {
      return TYPE;
   }

   public static Type<Handler> getType() {
      return TYPE;
   }

   @Override
   protected void dispatch(final Handler handler) {
      handler.onSelectionEnabled(this);
   }
}
