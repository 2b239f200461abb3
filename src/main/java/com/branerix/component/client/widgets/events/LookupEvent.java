/*
 * A GWT event with no payload; dispatch hands this instance to onLookup of each handler registered
 * under the Type that getType() returns.
 */
package com.branerix.component.client.widgets.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

public class LookupEvent extends GwtEvent<LookupEvent.Handler> {

   /**
    * Static, so all LookupEvent instances share one Type and one set of handlers.
    */
   private static final Type<Handler> TYPE = new Type<Handler> ();

   public LookupEvent() {
   }

   public interface Handler extends EventHandler{
      public void onLookup(LookupEvent event);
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
      handler.onLookup(this);
   }
}
