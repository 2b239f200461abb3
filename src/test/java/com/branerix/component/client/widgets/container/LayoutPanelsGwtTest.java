/*
 * Four independent tests of layout containers: windows in a dock's center area, a header/footer
 * split panel, the header layout panel, and keyboard movement across toolbars. Helpers find
 * elements by a class-name substring, send synthetic click and mouse events, and run later steps
 * after 200 ms so that deferred layout has settled. Asynchronous tests chain these delayed steps
 * and call finishTest in the last one. Tear down empties the root panel, so a class or id lookup
 * in one test cannot find another test's elements.
 */
package com.branerix.component.client.widgets.container;

import com.branerix.component.client.themes.ThemedGwtTestCase;
import com.branerix.component.client.widgets.Button;
import com.branerix.component.client.widgets.SplitPanel;
import com.branerix.component.client.widgets.Toolbar;
import com.branerix.component.client.widgets.container.DockLayoutContainer.DockPosition;
import com.branerix.component.client.widgets.container.DockLayoutContainer.DockStyle;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Windows in a dock, the header/footer split panel, the header layout panel and the toolbar container.
 */
public class LayoutPanelsGwtTest extends ThemedGwtTestCase {

    @Override
    protected void gwtTearDown() {
        // Without clearing, widgets from earlier tests stay attached and would add to the counts
        // from byClass or getElementById.
        RootPanel.get().clear();
    }

    /**
     * Walks descendants depth first in document order, without testing root itself. A class name
     * that contains the text anywhere counts, so suffixed style names match too.
     */
    private static void findByClass(Element root, String className, List<Element> found) {
        for (Element child = root.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
            if (child.getClassName().contains(className)) {
                found.add(child);
            }
            findByClass(child, className, found);
        }
    }

    private static List<Element> byClass(Widget root, String className) {
        List<Element> found = new ArrayList<>();
        findByClass(root.getElement(), className, found);
        return found;
    }

    private static void click(Element element) {
        // A left-button click at 0,0 with no modifier keys; the handlers seen here do not use the
        // position.
        element.dispatchEvent(Document.get().createClickEvent(1, 0, 0, 0, 0, false, false, false, false));
    }

    private static void mouse(Element element, boolean down) {
        NativeEvent event = down
                ? Document.get().createMouseDownEvent(1, 0, 0, 0, 0, false, false, false, false, NativeEvent.BUTTON_LEFT)
                : Document.get().createMouseUpEvent(1, 0, 0, 0, 0, false, false, false, false, NativeEvent.BUTTON_LEFT);
        element.dispatchEvent(event);
    }

    /**
     * Runs the step once, 200 ms later; nested calls give each later step another wait.
     */
    private static void later(Runnable step) {
        new Timer() {
            @Override
            public void run() {
                step.run();
            }
        }.schedule(200);
    }

    public void testWindowsOfADockAreSizedAndMinimized() {
        final DockLayoutContainer dock = new DockLayoutContainer();
        dock.setSize("800px", "400px");
        dock.setCenterStyle(DockStyle.WINDOW);
        dock.addCenter(new Label("alpha text"), "Alpha", "alpha");
        dock.addCenter(new Label("beta text"), "Beta", "beta");
        dock.addCenter(new Label("gamma text"), "Gamma", "gamma");
        final List<String> moves = new ArrayList<>();
        dock.addDockWidgetMovedHandler(new DockWidgetMovedEvent.Handler() {
            @Override
            public void onWidgetMoved(DockWidgetMovedEvent event) {
                moves.add(event.getName() + event.getFromIndex() + (event.isMinimized() ? "min" : ""));
            }
        });
        RootPanel.get().add(dock);
        // The size is set after attaching; the check looks at the style width of the first
        // window's parent element.
        dock.setWidgetPixelSize("alpha", 150);
        delayTestFinish(5000);
        later(() -> {
            List<Element> windows = byClass(dock, "WindowPanel");
            // With the center style set to WINDOW, each of the three center widgets gets its own
            // window panel, in the order they were added.
            assertEquals(3, windows.size());
            assertTrue(windows.get(1).getInnerText().contains("Beta"));
            assertEquals("150px", windows.get(0).getParentElement().getStyle().getWidth());

            // The minimize button in the title bar of the second window.
            click(byClass(dock, "TitleWidget").get(1));
            // The moved event fires during the click, with beta's fromIndex of 1 and the minimized
            // flag set.
            assertEquals("[beta1min]", moves.toString());
            later(() -> {
                assertEquals(2, byClass(dock, "WindowPanel").size());
                // Beta leaves the window layout but its text stays somewhere in the dock, so a
                // minimized widget is still shown outside the windows.
                assertFalse(byClass(dock, "WindowLayoutPanel").get(0).getInnerText().contains("Beta"));
                assertTrue(dock.getElement().getInnerText().contains("Beta"));
                dock.maximizeWidget("beta", false);
                dock.moveWidget("gamma", DockPosition.CENTER, 0, true);
                // maximizeWidget with false adds no entry, while moveWidget with true records
                // gamma from index 2.
                assertEquals("[beta1min, gamma2]", moves.toString());
                finishTest();
            });
        });
    }

    public void testSplitPanelFooterFillsAndCollapses() {
        FlowPanel host = new FlowPanel();
        host.setSize("600px", "500px");
        final Label header = new Label("header form");
        final Label footer = new Label("list");
        final SplitPanel split = new SplitPanel(header, footer);
        host.add(split);
        RootPanel.get().add(host);
        delayTestFinish(5000);
        later(() -> {
            // The header keeps its own height (plus one pixel) and the footer takes the rest.
            final double size = 500 - header.getOffsetHeight() - 1 - split.getSplitterSize();
            // For example, with a 20 px header and an 8 px splitter, the footer gets 500 - 20 - 1
            // - 8 = 471 px.
            assertEquals(size, split.getWidgetSize(footer));

            // A double click on the splitter hides the footer, the next one shows it again.
            final Element splitter = split.getWidget(1).getElement();
            // The double click is built from two down/up pairs on the splitter; no click events
            // are sent.
            for (int i = 0; i < 2; i++) {
                mouse(splitter, true);
                mouse(splitter, false);
            }
            later(() -> {
                assertEquals("none", split.getWidgetContainerElement(footer).getStyle().getDisplay());
                // With the footer hidden, the splitter's container sits at the bottom edge of the
                // panel.
                assertEquals("0px", split.getWidgetContainerElement(split.getWidget(1)).getStyle().getBottom());
                for (int i = 0; i < 2; i++) {
                    mouse(splitter, true);
                    mouse(splitter, false);
                }
                later(() -> {
                    assertEquals("", split.getWidgetContainerElement(footer).getStyle().getDisplay());
                    // When it reappears, the footer gets back the same size that was computed
                    // before the collapse.
                    assertEquals(size, split.getWidgetSize(footer));
                    finishTest();
                });
            });
        });
    }

    public void testHeaderLayoutPanelResizesAllItsParts() {
        final List<String> resized = new ArrayList<>();
        // Each part records its own text when asked to resize, so the list shows which parts were
        // reached and in what order.
        class Part extends Label implements RequiresResize {
            Part(String text) {
                super(text);
            }

            @Override
            public void onResize() {
                resized.add(getText());
            }
        }
        HeaderLayoutPanel panel = new HeaderLayoutPanel();
        panel.setHeaderWidget(new Part("header"));
        panel.setContentWidget(new Part("content"));
        panel.setFooterWidget(new Part("footer"));
        RootPanel.get().add(panel);
        // A header laid out before it had its width (a tab bar, the Gantt chart's time ruler) is told again.
        panel.onResize();
        // There is exactly one entry per part, so nothing was recorded while adding or attaching;
        // the order header, footer, content comes from this one call.
        assertEquals("[header, footer, content]", resized.toString());
    }

    public void testToolbarContainerArrowKeysSkipDisabledButtons() {
        ToolbarContainer container = new ToolbarContainer();
        container.setId("tc");
        Toolbar left = new Toolbar();
        Toolbar right = new Toolbar();
        right.setRightAlignment(true);
        final List<String> focused = new ArrayList<>();
        Button first = null;
        for (String name : new String[] { "New", "Open", "Save", "Help" }) {
            final Button button = new Button(name);
            button.addFocusHandler(new FocusHandler() {
                @Override
                public void onFocus(FocusEvent event) {
                    focused.add(button.getText());
                }
            });
            // Open is the only disabled button, so the arrow keys must skip it.
            button.setEnabled(!"Open".equals(name));
            ("Help".equals(name) ? right : left).add(button);
            // first keeps the first button created, which is New.
            first = first == null ? button : first;
        }
        container.add(left);
        container.add(right);
        RootPanel.get().add(container);
        // The container makes a resize separator whose id is built from its own id.
        assertNotNull(Document.get().getElementById("tc-resizeseparator"));

        first.setFocus(true);
        Element element = container.getElement();
        // The keys go to the container element. Tracing from New: RIGHT skips the disabled Open
        // and reaches Save, RIGHT crosses into the right toolbar to Help, RIGHT wraps to New, and
        // LEFT wraps back to Help.
        for (int key : new int[] { KeyCodes.KEY_RIGHT, KeyCodes.KEY_RIGHT, KeyCodes.KEY_RIGHT, KeyCodes.KEY_LEFT }) {
            element.dispatchEvent(Document.get().createKeyDownEvent(false, false, false, false, key));
        }
        assertEquals("[New, Save, Help, New, Help]", focused.toString());
    }
}
