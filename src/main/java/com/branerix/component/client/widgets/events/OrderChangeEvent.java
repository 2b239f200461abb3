/*
 * Signals an order change and carries no data. Handlers register under the static key from
 * getType, and the event bus sends each fired event to them through dispatch.
 */
package com.branerix.component.client.widgets.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * This class is just a customized event
 */
public class OrderChangeEvent extends GwtEvent<OrderChangeEvent.Handler>{
    /**
     * One key is shared by every instance, so registering and firing must both use it.
     */
    private final static Type<Handler> TYPE = new Type();
   
    
	@Override
    public Type<Handler> getAssociatedType() {
        return TYPE;
    }
   
    public static Type<Handler> getType() {
        return TYPE;
    }
   
    @Override
    protected void dispatch(Handler handler) {
        handler.onOrderChange(this);
    }
       
    public interface Handler extends EventHandler {
        void onOrderChange(OrderChangeEvent event);
    }
}
