/*
 * Builds a dock of west, center and south widgets with a JSON personalizer attached, then checks
 * that minimizing, moving and maximizing widgets both fire moved events and change the
 * personalizer's data. Every check waits on a repeating timer until the personalizer reports it is
 * initialized. The data saved after the moves is given to a second dock with the same widget names
 * before that dock is attached. The test then expects the same layout back and identical data. The
 * test is asynchronous, and finishTest is reached only in the innermost check, so a check that
 * never runs fails by timeout.
 */
package com.branerix.component.client.widgets.container;

import com.branerix.component.client.themes.ThemedGwtTestCase;
import com.branerix.component.client.widgets.container.DockLayoutContainer.DockPosition;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;

import java.util.ArrayList;
import java.util.List;

public class DockLayoutContainerGwtTest extends ThemedGwtTestCase {

    /**
     * Both docks are built here so that they share the widget names nav, main, notes and log,
     * which the saved data refers to. Only the id differs, and it prefixes tab panel element ids
     * such as "dock-WEST-tabpanel".
     */
    private static DockLayoutContainer createDock(String id) {
        DockLayoutContainer dock = new DockLayoutContainer();
        dock.setId(id);
        dock.setSize("800px", "600px");
        dock.setWestSize("200px");
        dock.addWest(new Label("nav text"), "Navigation", "nav");
        dock.addCenter(new Label("main text"), "Main", "main");
        dock.addCenter(new Label("notes text"), "Notes", "notes");
        dock.addSouth(new Label("log text"), "Log", "log", true);
        return dock;
    }

    private static String text(String id) {
        Element element = Document.get().getElementById(id);
        // A missing element gives null, so a later contains() call throws and fails the test.
        return element == null ? null : element.getInnerText();
    }

    /**
     * Runs the check once the personalizer is initialized and the dock is shown.
     */
    private void whenInitialized(final DockPanelPersonalizerJSON personalizer, final Runnable check) {
        // The timer polls every 50 ms and cancels itself before running the check, so the check
        // runs once; if initialization never comes, delayTestFinish ends the test as failed.
        new Timer() {
            @Override
            public void run() {
                if (personalizer.isInitialized()) {
                    cancel();
                    check.run();
                }
            }
        }.scheduleRepeating(50);
    }

    public void testDockingMinimizingAndPersonalizationRoundTrip() {
        final DockLayoutContainer dock = createDock("dock");
        final DockPanelPersonalizerJSON personalizer = new DockPanelPersonalizerJSON(dock);
        dock.setPersonalizationProvider(personalizer);
        final List<String> moves = new ArrayList<>();
        dock.addDockWidgetMovedHandler(new DockWidgetMovedEvent.Handler() {
            @Override
            public void onWidgetMoved(DockWidgetMovedEvent event) {
                // The entry reads name:fromPosition fromIndex, then ">" and either "min" or
                // toPosition toIndex; for example, main going from center index 0 to west index 0
                // gives "main:CENTER0>WEST0".
                moves.add(event.getName() + ":" + event.getFromPosition() + event.getFromIndex() + ">"
                        + (event.isMinimized() ? "min" : event.getToPosition() + "" + event.getToIndex()));
            }
        });
        RootPanel.get().add(dock);
        // Ten seconds must cover both waits, on the first dock and on the restored one.
        delayTestFinish(10000);
        whenInitialized(personalizer, new Runnable() {
            @Override
            public void run() {
                assertTrue(text("dock-WEST-tabpanel").contains("Navigation"));
                assertTrue(text("dock-CENTER-tabpanel").contains("Notes"));
                String data = personalizer.getData();
                assertTrue(data, data.contains("\"position\":\"WEST\",\"childNames\":[\"nav\"]"));
                assertTrue(data, data.contains("\"position\":\"CENTER\",\"childNames\":[\"main\",\"notes\"]"));
                // At start, log appears as an entry with fromPosition SOUTH and fromIndex -1,
                // which matches the south widget added with the extra true flag.
                assertTrue(data, data.contains("{\"name\":\"log\",\"fromPosition\":\"SOUTH\",\"fromIndex\":-1}"));

                dock.minimizeWidget("notes", true);
                dock.moveWidget("main", DockPosition.WEST, 0, true);
                dock.maximizeWidget("log", true);
                // Maximizing log reports fromPosition null and fromIndex -1, then lands at SOUTH
                // index 0; notes left center index 1 and reports "min" instead of a target.
                assertEquals("[notes:CENTER1>min, main:CENTER0>WEST0, log:null-1>SOUTH0]", moves.toString());
                assertFalse(text("dock-CENTER-tabpanel").contains("Notes"));
                assertTrue(text("dock-SOUTH-tabpanel").contains("Log"));
                final String saved = personalizer.getData();
                // main was moved to index 0 of WEST, so it comes before nav in childNames.
                assertTrue(saved, saved.contains("\"position\":\"WEST\",\"childNames\":[\"main\",\"nav\"]"));

                // A new page with the same widgets gets the saved layout back.
                RootPanel.get().clear();
                DockLayoutContainer restored = createDock("restored");
                final DockPanelPersonalizerJSON restorer = new DockPanelPersonalizerJSON(restored);
                restored.setPersonalizationProvider(restorer);
                // The data is set before the dock is attached, so the saved layout is there when
                // the restorer initializes.
                restorer.setData(saved);
                RootPanel.get().add(restored);
                whenInitialized(restorer, new Runnable() {
                    @Override
                    public void run() {
                        assertTrue(text("restored-WEST-tabpanel").contains("Main"));
                        assertFalse(text("restored-CENTER-tabpanel").contains("Notes"));
                        assertTrue(text("restored-SOUTH-tabpanel").contains("Log"));
                        // Equal data after the restore shows the layout survived a full save and
                        // load unchanged.
                        assertEquals(saved, restorer.getData());
                        finishTest();
                    }
                });
            }
        });
    }
}
