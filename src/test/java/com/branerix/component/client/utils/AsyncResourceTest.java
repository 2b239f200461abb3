/*
 * Tests that AsyncResource runs its load handlers once the resource is set, runs a handler at once
 * if the resource is set already, and skips removed handlers.
 */
package com.branerix.component.client.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.event.shared.HandlerRegistration;

public class AsyncResourceTest {

    /**
     * Records the resource's value when the handler runs, so the list shows that the value is
     * already set by then.
     */
    private static LoadHandler recorder(final AsyncResource<String> resource, final List<String> seen) {
        return new LoadHandler() {
            @Override
            public void onLoad(LoadEvent event) {
                seen.add(resource.getResource());
            }
        };
    }

    @Test
    public void handlersRunWhenLoadedOrAtOnceIfLoadedAlready() {
        List<String> seen = new ArrayList<String>();
        AsyncResource<String> pending = new AsyncResource<String>();
        pending.addLoadHandler(recorder(pending, seen));
        HandlerRegistration removed = pending.addLoadHandler(recorder(pending, seen));
        // Removed before loading, so only one handler records "icon".
        removed.removeHandler();
        assertEquals(0, seen.size());
        pending.setResource("icon");
        assertEquals("[icon]", seen.toString());

        // Created with its value, so the handler added here runs during addLoadHandler.
        AsyncResource<String> loaded = new AsyncResource<String>("ready");
        loaded.addLoadHandler(recorder(loaded, seen));
        assertEquals("[icon, ready]", seen.toString());
    }
}
