/*
 * Tests a tab layout panel, an accordion of collapsible field sets and a carousel, all driven by
 * synthetic mouse and key events on elements found by id. The tab tests follow the selected index,
 * the visible deck page and the selection events when tabs are clicked, disabled, replaced or
 * removed. The accordion test checks that only one group stays open and that arrow keys collapse
 * groups and move focus. The carousel tests wait on timers for layout, then check page counts,
 * content offsets and child widths. Tear down empties the root panel so ids from one test are not
 * found in another.
 */
package com.branerix.component.client.widgets.container;

import com.branerix.component.client.themes.ThemedGwtTestCase;
import com.branerix.component.client.widgets.FieldSet;
import com.branerix.component.client.widgets.events.StateChangeEvent;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.logical.shared.BeforeSelectionEvent;
import com.google.gwt.event.logical.shared.BeforeSelectionHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.DeckLayoutPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab panels, accordions of field sets and carousels, driven by mouse and keys.
 */
public class TabPanelsGwtTest extends ThemedGwtTestCase {

    @Override
    protected void gwtTearDown() {
        RootPanel.get().clear();
    }

    private static void mouseDown(Element element) {
        // The tabs and other elements here react to mouse down, so no click is needed.
        element.dispatchEvent(Document.get().createMouseDownEvent(1, 0, 0, 0, 0, false, false, false, false,
                NativeEvent.BUTTON_LEFT));
    }

    private static void keyDown(Element element, int keyCode) {
        element.dispatchEvent(Document.get().createKeyDownEvent(false, false, false, false, keyCode));
    }

    private static Element byId(String id) {
        return Document.get().getElementById(id);
    }

    public void testTabsSwitchByClickAndArrowKeys() {
        final TabLayoutPanel tabs = new TabLayoutPanel();
        tabs.setId("tabs");
        tabs.setSize("400px", "300px");
        tabs.add(new Label("first page"), "First");
        tabs.add(new Label("second page"), "Second");
        tabs.add(new Label("third page"), "Third");
        final List<String> events = new ArrayList<>();
        tabs.addBeforeSelectionHandler(new BeforeSelectionHandler<Integer>() {
            @Override
            public void onBeforeSelection(BeforeSelectionEvent<Integer> event) {
                events.add("before" + event.getItem());
            }
        });
        tabs.addSelectionHandler(new SelectionHandler<Integer>() {
            @Override
            public void onSelection(SelectionEvent<Integer> event) {
                events.add("selected" + event.getSelectedItem());
            }
        });
        RootPanel.get().add(tabs);
        DeckLayoutPanel deck = (DeckLayoutPanel) tabs.getContents();
        assertEquals(0, deck.getVisibleWidgetIndex());
        // Tab element ids count from 1, so "tabs-bar-page-2" is the tab at index 1.
        assertEquals("Second", byId("tabs-bar-page-2").getInnerText());

        mouseDown(byId("tabs-bar-page-3"));
        assertEquals(2, tabs.getSelectedIndex());
        assertEquals(2, deck.getVisibleWidgetIndex());
        // Only the selected tab has aria-selected "true"; the others are set to "false".
        assertEquals("true", byId("tabs-bar-page-3").getAttribute("aria-selected"));
        assertEquals("false", byId("tabs-bar-page-1").getAttribute("aria-selected"));

        // A disabled tab is skipped by the arrow keys.
        tabs.setTabEnabled(1, false);
        // Arrow keys are sent to the tab list, which is two levels above a tab element.
        Element tabList = byId("tabs-bar-page-1").getParentElement().getParentElement();
        // Moving left from index 2 skips the disabled index 1 and selects index 0.
        keyDown(tabList, KeyCodes.KEY_LEFT);
        assertEquals(0, tabs.getSelectedIndex());
        assertEquals(0, deck.getVisibleWidgetIndex());
        // Mouse down on the disabled tab fires no selection events, as the final event list shows.
        mouseDown(byId("tabs-bar-page-2"));
        // With index 0 selected, LEFT leaves the selection at 0 and fires no further events.
        keyDown(tabList, KeyCodes.KEY_LEFT);
        assertEquals(0, tabs.getSelectedIndex());
        // Only the two real changes appear, each as a before-selection event followed by a
        // selection event.
        assertEquals("[before2, selected2, before0, selected0]", events.toString());
    }

    public void testReplacingOrRemovingTheSelectedTabKeepsASelectablePageShown() {
        final TabLayoutPanel tabs = new TabLayoutPanel();
        tabs.setSize("400px", "300px");
        tabs.add(new Label("first page"), "First");
        tabs.add(new Label("second page"), "Second");
        tabs.add(new Label("third page"), "Third");
        RootPanel.get().add(tabs);
        DeckLayoutPanel deck = (DeckLayoutPanel) tabs.getContents();
        tabs.selectTab(1);
        Label replacement = new Label("new second page");
        tabs.replaceTab(1, replacement);
        // Replacing the selected tab shows the replacement page at once, without a new selectTab
        // call.
        assertSame(replacement, deck.getVisibleWidget());

        // Removing the selected tab moves the selection to the first tab that can be selected.
        tabs.setTabEnabled(0, false);
        tabs.remove(1);
        // After the removal the old third tab is at index 1; index 0 is disabled, so index 1 is
        // selected.
        assertEquals(1, tabs.getSelectedIndex());
        assertEquals("third page", deck.getVisibleWidget().getElement().getInnerText());
    }

    public void testAccordionKeepsOneFieldSetOpen() {
        final Accordion accordion = new Accordion();
        final FieldSet one = new FieldSet(true);
        one.setId("one");
        one.setCaptionText("One");
        one.setContentWidget(new Label("first"));
        final FieldSet two = new FieldSet(true);
        two.setId("two");
        two.setCaptionText("Two");
        two.setContentWidget(new Label("second"));
        accordion.addChild(one);
        accordion.addChild(two);
        RootPanel.get().add(accordion);
        // Multi-expand is turned off after the accordion is attached, and the states checked next
        // already show only one open group.
        accordion.setMultiExpandEnabled(false);
        final List<String> states = new ArrayList<>();
        two.addStateChangeHandler(new StateChangeEvent.Handler() {
            @Override
            public void onStateChange(StateChangeEvent event) {
                states.add(two.isCollapsed() ? "collapsed" : "expanded");
            }
        });
        assertFalse(one.isCollapsed());
        assertTrue(two.isCollapsed());
        // A collapsed group's content gets a 0 px height and a FieldSet-collapsed style name.
        assertEquals("0px", byId("two-content").getStyle().getHeight());
        assertTrue(two.getStyleName().contains("FieldSet-collapsed"));
        // The theme hides a collapsed group's content: its 0 px height alone lets the text overflow.
        assertEquals("none", display(byId("two-content")));
        assertEquals("block", display(byId("one-content")));

        // Opening the second group by its header closes the first.
        byId("two-header-label").dispatchEvent(Document.get().createClickEvent(1, 0, 0, 0, 0, false, false, false,
                false));
        // One click on the second header opens it and collapses the first.
        assertFalse(two.isCollapsed());
        assertTrue(one.isCollapsed());
        // LEFT on the header of an open group collapses it.
        keyDown(byId("two-header"), KeyCodes.KEY_LEFT);
        assertTrue(two.isCollapsed());
        // The handler runs after each change, so it records the new state: open from the click,
        // then closed from the key.
        assertEquals("[expanded, collapsed]", states.toString());

        // Up and down move the focus between the headers.
        one.getHeaderWidget().getElement().focus();
        // DOWN goes to the accordion's root panel, which moves focus from the first header to the
        // second.
        keyDown(accordion.getRootPanel().getElement(), KeyCodes.KEY_DOWN);
        assertSame(two.getHeaderWidget(), accordion.getFocusManager().getCurrentFocus());
    }

    public void testCarouselPagesThroughItsChildren() {
        final Carousel carousel = new Carousel();
        carousel.setId("carousel");
        carousel.setSize("400px", "200px");
        carousel.setMinimumChildWidth(100);
        // Five children with three to a page make two pages.
        for (int i = 1; i <= 5; i++) {
            carousel.add(new Label("item " + i), "Header " + i);
        }
        RootPanel.get().add(carousel);
        delayTestFinish(5000);
        // The first check waits 100 ms for the carousel to lay out after attaching.
        new Timer() {
            @Override
            public void run() {
                Element status = byId("carousel-pagestatus");
                // 340 pixels between the buttons hold three 100 pixel children: two pages.
                assertEquals(2, status.getChildCount());
                // The first page shows with the content at a left offset of 0.
                assertEquals("0px", byId("carousel-content").getStyle().getLeft());
                byId("carousel-next").dispatchEvent(Document.get().createClickEvent(1, 0, 0, 0, 0, false, false,
                        false, false));
                new Timer() {
                    @Override
                    public void run() {
                        // The second page starts at the third child: two children of 103 + 10.
                        assertEquals("-226px", byId("carousel-content").getStyle().getLeft());
                        // The second page's status element now carries the selected style.
                        assertTrue(Element.as(byId("carousel-pagestatus").getChild(1)).getClassName()
                                .contains("-selected"));
                        finishTest();
                    }
                }.schedule(100);
            }
        }.schedule(100);
    }

    public void testCarouselLaysOutChildrenAddedWhileShown() {
        final Carousel carousel = new Carousel();
        carousel.setId("carousel2");
        carousel.setSize("400px", "200px");
        carousel.setMinimumChildWidth(100);
        final Label first = new Label("item 1");
        carousel.add(first, "Header 1");
        RootPanel.get().add(carousel);
        delayTestFinish(5000);
        new Timer() {
            @Override
            public void run() {
                // One child fills a single page.
                assertEquals(1, byId("carousel2-pagestatus").getChildCount());
                final Label late = new Label("item 2");
                // These children are added after the carousel is shown, so they must be laid out
                // then as well.
                carousel.add(late, "Header 2");
                carousel.add(new Label("item 3"), "Header 3");
                carousel.add(new Label("item 4"), "Header 4");
                new Timer() {
                    @Override
                    public void run() {
                        // Four children, three to a page: two pages, the new children as wide as the first.
                        assertEquals(2, byId("carousel2-pagestatus").getChildCount());
                        // Widths are compared through the style width, so a new child must get the
                        // same explicit width as the first.
                        assertEquals(first.getElement().getStyle().getWidth(), late.getElement().getStyle().getWidth());
                        finishTest();
                    }
                }.schedule(100);
            }
        }.schedule(100);
    }
}
