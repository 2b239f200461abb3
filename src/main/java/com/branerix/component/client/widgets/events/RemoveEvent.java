/*
 * Tells handlers that an item was removed and carries that item. Dispatch calls onRemove on each
 * handler registered under the getType key.
 */
package com.branerix.component.client.widgets.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Fired when an item was removed.
 *
 * @param <T> the type of the item
 */
public class RemoveEvent<T> extends GwtEvent<RemoveEvent.Handler<T>> {

    private static final Type<Handler<?>> TYPE = new Type<Handler<?>>();

    public interface Handler<T> extends EventHandler {
        void onRemove(RemoveEvent<T> event);
    }

    private final T m_item;

    public RemoveEvent(T item) {
        m_item = item;
    }

    public T getItem() {
        return m_item;
    }

    public static Type<Handler<?>> getType() {
        return TYPE;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Type<Handler<T>> getAssociatedType() {
        // The unchecked cast lets typed handlers share the one raw key. Since generics are erased,
        // handlers receive removals of every item type.
        return (Type) TYPE;
    }

    @Override
    protected void dispatch(Handler<T> handler) {
        handler.onRemove(this);
    }
}
