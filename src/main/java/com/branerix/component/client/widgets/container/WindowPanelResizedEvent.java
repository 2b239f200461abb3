/*
 * Delivers a widget and an integer size to handlers through the GWT event system. The single
 * static type key links handlers registered under getType to dispatch, which calls
 * onWindowPanelResized on each of them.
 */
package com.branerix.component.client.widgets.container;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.ui.Widget;

public class WindowPanelResizedEvent extends GwtEvent<WindowPanelResizedEvent.Handler>
{
   /**
    * Every event shares this one instance, so handlers added under getType receive the events that
    * return it from getAssociatedType.
    */
   private static final Type<Handler> TYPE = new Type<Handler>();

   private final Widget m_widget;
   private final int m_size;

   public WindowPanelResizedEvent(Widget widget, int size)
   {
      m_widget = widget;
      m_size = size;
   }

   public Widget getWidget()
   {
      return m_widget;
   }

   /**
    * WindowLayoutPanel passes the new offset height or width here, depending on its layout
    * orientation, and never zero.
    */
   public int getSize()
   {
      return m_size;
   }

   @Override
   public Type<Handler> getAssociatedType()
   {
      return TYPE;
   }

   public static Type<Handler> getType()
   {
      return TYPE;
   }

   @Override
   protected void dispatch(WindowPanelResizedEvent.Handler handler)
   {
      handler.onWindowPanelResized(this);
   }

   public interface Handler extends EventHandler
   {
      void onWindowPanelResized(WindowPanelResizedEvent event);
   }
}
