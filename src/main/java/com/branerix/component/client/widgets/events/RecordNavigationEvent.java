/*
 * A GWT event that tells handlers which of four directions to move in. The direction is fixed at
 * construction and read back with getDirection inside onRecordNavigation, which dispatch calls for
 * each handler registered under getType().
 */
package com.branerix.component.client.widgets.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

public class RecordNavigationEvent extends GwtEvent<RecordNavigationEvent.Handler> {
    
    public interface Handler extends EventHandler {
         public void onRecordNavigation(RecordNavigationEvent event);
      }
    
    public enum Direction {
        UP, DOWN, LEFT, RIGHT
    }

    private static final Type<Handler> TYPE = new Type<Handler> ();

    /**
     * Never reassigned after the constructor; a null passed in is kept and returned by
     * getDirection.
     */
    private Direction m_direction;
    
    public RecordNavigationEvent(Direction i_direction) {
        m_direction = i_direction;
    }

    public final Direction getDirection() {
        return m_direction;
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
      handler.onRecordNavigation(this);
   }
}
