/*
 * A GWT event that carries the widget focus moved to. The event bus reaches each handler
 * registered under getType() through dispatch, which calls onFocusChange, and a handler reads the
 * widget back with getCurrentWidget.
 */
package com.branerix.component.client.widgets.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.ui.Widget;

public class FocusChangeEvent extends GwtEvent<FocusChangeEvent.Handler> {

    private static final Type<Handler> TYPE = new Type<Handler>();

    /**
     * Set only by the constructor and returned as is by getCurrentWidget, including null if null
     * was passed.
     */
    private Widget m_widget = null;
    
    public FocusChangeEvent(Widget a_child) {

        m_widget = a_child;
    }

    public Widget getCurrentWidget() {
      
      return m_widget;
    }
    
    public interface Handler extends EventHandler {

        public void onFocusChange(FocusChangeEvent a_event);
    }

    @Override
    public com.google.gwt.event.shared.GwtEvent.Type<Handler> getAssociatedType() {

        return TYPE;
    }

    public static com.google.gwt.event.shared.GwtEvent.Type<Handler> getType() {

        return TYPE;
    }

    @Override
    protected void dispatch(final Handler handler) {

        handler.onFocusChange(this);
    }

}
