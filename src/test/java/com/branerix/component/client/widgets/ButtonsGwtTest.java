/*
 * Tests buttons, menu buttons and the toolbar in a themed page. The buttons are attached to the
 * root panel and driven by dispatched DOM events. Click handlers and commands append to one log,
 * and each test compares the whole log, so both the order of actions and any extra run show up.
 */
package com.branerix.component.client.widgets;

import static com.branerix.component.client.widgets.Events.byId;
import static com.branerix.component.client.widgets.Events.click;
import static com.branerix.component.client.widgets.Events.key;

import com.branerix.component.client.themes.ThemedGwtTestCase;
import com.branerix.component.client.utils.DataImageResource;
import com.branerix.component.client.widgets.menu.Menu;
import com.branerix.component.client.widgets.menu.SimpleMenuModel;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.RootPanel;

/**
 * Buttons, menu buttons and the toolbar: what a click or a key runs and what the button shows.
 */
public class ButtonsGwtTest extends ThemedGwtTestCase {

    /**
     * Each entry ends with ';', so the log shows every run in order.
     */
    private final StringBuilder m_log = new StringBuilder();

    private ClickHandler logClick(final String text) {
        return new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                m_log.append(text).append(';');
            }
        };
    }

    private Command log(final String text) {
        return new Command() {
            @Override
            public void execute() {
                m_log.append(text).append(';');
            }
        };
    }

    /**
     * A 16x16 image whose data URL carries the name between semicolons. A src containing ";on;"
     * shows which state image is in use.
     */
    private static ImageResource image(String name) {
        return new DataImageResource(name, UriUtils.fromSafeConstant("data:image/gif;" + name + ";base64,R0lGODlhAQABAAAAACw="), 0, 0, 16, 16);
    }

    /**
     * One "Export" entry that logs "export". The menu id prefixes the entry element ids, as in
     * "actions-0".
     */
    private Menu menu(String id) {
        SimpleMenuModel model = new SimpleMenuModel();
        model.add(model.new MenuItem("Export", log("export")));
        return new Menu(id, model);
    }

    /**
     * Dispatches a bubbling, cancelable mouse event of the given type with no modifier keys.
     */
    private static Element mouse(Element element, String type) {
        element.dispatchEvent(Document.get().createMouseEvent(type, true, true, 0, 0, 0, 0, 0, false, false, false, false, 1, null));
        return element;
    }

    public void testButtonShowsTheIconOfItsStateAndClicksOnlyWhileEnabled() {
        // The icon's images are, in order, for disabled, enabled, hover and pressed, as the
        // asserts below show.
        Button button = new Button(new Icon(image("off"), image("on"), image("hover"), image("down")), "Save");
        button.setId("save");
        RootPanel.get().add(button);
        button.addClickHandler(logClick("save"));
        // The image and label elements take their ids from the button id plus "-image" and
        // "-label".
        Element img = byId("save-image");
        assertTrue(img.getPropertyString("src").contains(";on;"));
        assertEquals("Save", byId("save-label").getInnerText());

        mouse(button.getElement(), "mouseover");
        assertTrue(img.getPropertyString("src").contains(";hover;"));
        mouse(button.getElement(), "mousedown");
        assertTrue(img.getPropertyString("src").contains(";down;"));
        mouse(button.getElement(), "mouseup");
        key(button.getElement(), ' ');
        button.getElement().dispatchEvent(Document.get().createKeyUpEvent(false, false, false, false, ' '));
        // The disabled click below adds nothing, so both "save;" entries come from the mouse and
        // space key input before setEnabled(false).
        button.setEnabled(false);
        assertTrue(img.getPropertyString("src").contains(";off;"));
        click(button.getElement());
        assertEquals("save;save;", m_log.toString());
    }

    public void testButtonIconSetAfterItsIdOrAfterClearingShowsTheImage() {
        Icon icon = new Icon(image("off"), image("on"), image("hover"), image("down"));
        Button button = new Button("Print");
        button.setId("print");
        RootPanel.get().add(button);
        // An icon set after the id and after attaching still gets the id-derived image element.
        button.setIcon(icon);
        assertTrue(byId("print-image").getPropertyString("src").contains(";on;"));

        // Clearing the icon and setting it again shows the enabled image again.
        button.setIcon((Icon) null);
        button.setIcon(icon);
        assertTrue(byId("print-image").getPropertyString("src").contains(";on;"));
    }

    public void testMenuButtonsOpenTheirMenuAndRunTheChosenEntry() {
        MenuButton button = new MenuButton("Actions");
        RootPanel.get().add(button);
        Menu menu = menu("actions");
        button.setMenu(menu);
        // Opening sets the button's active style and gives the menu its menu-button style.
        click(button.getElement());
        assertTrue(menu.isShowing());
        assertTrue(button.getStyleName().contains("Button-active"));
        assertTrue(menu.getStyleName().contains("MenuButtonMenu"));
        // The Enter key goes to the third ancestor of the first entry's element. It runs "Export",
        // closes the menu and drops the active style.
        key(byId("actions-0").getParentElement().getParentElement().getParentElement(), KeyCodes.KEY_ENTER);
        assertFalse(menu.isShowing());
        assertFalse(button.getStyleName().contains("Button-active"));

        VerticalMenuButton vertical = new VerticalMenuButton();
        RootPanel.get().add(vertical);
        Menu side = menu("side");
        vertical.setMenu(side);
        click(vertical.getElement());
        // The vertical menu button opens its menu at its right edge.
        assertEquals(vertical.getAbsoluteLeft() + vertical.getOffsetWidth(), side.getPopupLeft());

        SplitButton split = new SplitButton("Print");
        split.setId("print");
        RootPanel.get().add(split);
        split.setDefaultCommand(log("print"));
        Menu more = menu("more");
        split.setMenu(more);
        assertFalse(split.getStyleName().contains("SplitButton-disabled"));
        // The button part runs the default command, and the trigger part opens the menu. The log
        // is "export;print;export;": the first "export;" comes from the menu button above.
        click(byId("print-button"));
        click(byId("print-trigger"));
        assertTrue(more.isShowing());
        click(byId("more-0"));
        assertEquals("export;print;export;", m_log.toString());
    }

    public void testFormAndDashboardButtonsShowTheirState() {
        FormButton ok = new FormButton("OK");
        // A default form button gets a "Default" style.
        ok.setDefault(true);
        DashboardButton tile = new DashboardButton("Open orders");
        RootPanel.get().add(ok);
        RootPanel.get().add(tile);
        tile.addClickHandler(logClick("tile"));
        assertTrue(ok.getStyleName().contains("Default"));

        // Selecting item 1 checks the tile.
        tile.selectItem(1);
        assertTrue(tile.getStyleName().contains("DashboardButton-checked"));
        assertEquals(1, tile.getSelectedIndex());
        // Only this click is logged: the click after setEnabled(false) does nothing.
        click(tile.getElement());
        tile.setEnabled(false);
        click(tile.getElement());
        assertEquals("tile;", m_log.toString());
    }

    public void testCustomizableToolbarHidesAButtonThroughItsContextMenu() {
        // The true argument makes the toolbar customizable. The boolean of add marks a button as
        // hidable, so only "Drop" can be hidden.
        Toolbar toolbar = new Toolbar(true);
        toolbar.setId("tools");
        RootPanel.get().add(toolbar);
        Button keep = new Button("Keep");
        Button drop = new Button("Drop");
        toolbar.add(keep, false);
        toolbar.add(drop, true);
        // "Keep" dragged past "Drop" moves to the end and stays unhidable.
        drag(keep.getElement(), "dragstart", 0);
        // clientX 10000 lies past every button, so "Keep" moves behind "Drop".
        drag(drop.getElement(), "drop", 10000);
        assertEquals(keep, toolbar.getWidget(1));
        // The provider is set after the drag, so only the hiding below logs "customized;".
        toolbar.setCustomizationProvider(new Toolbar.CustomizationProvider() {
            @Override
            public void onCustomization() {
                m_log.append("customized;");
            }
        });
        assertEquals(2, toolbar.getWidgetCount());

        // A context menu on a hidable button offers "Hide button" as entry 0. Choosing it removes
        // the button and calls the provider.
        drop.getElement().dispatchEvent(Document.get().createContextMenuEvent());
        Element hide = byId("buttonContextMenu-0");
        assertEquals("Hide button", hide.getInnerText().trim());
        click(hide);
        assertEquals(1, toolbar.getWidgetCount());
        assertEquals(keep, toolbar.getWidget(0));
        assertEquals("customized;", m_log.toString());
        // The unhidable button gets no such entry.
        keep.getElement().dispatchEvent(Document.get().createContextMenuEvent());
        assertNull(byId("buttonContextMenu-0"));
    }

    /** A drag event as the browser sends it, with a data transfer that takes what is set. */
    private static native void drag(Element target, String type, int clientX) /*-{
        var event = $doc.createEvent('HTMLEvents');
        event.initEvent(type, true, true);
        event.clientX = clientX;
        event.dataTransfer = { setData: function() {}, setDragImage: function() {} };
        target.dispatchEvent(event);
    }-*/;

    /**
     * Clearing the toolbar keeps its overflow button. The widget count covers only the added
     * buttons.
     */
    public void testClearedToolbarKeepsItsOverflowButton() {
        Toolbar toolbar = new Toolbar();
        toolbar.setId("bar");
        RootPanel.get().add(toolbar);
        toolbar.add(new Button("Old"));
        toolbar.clear();
        toolbar.add(new Button("New"));
        assertEquals(1, toolbar.getWidgetCount());
        assertNotNull(byId("bar-overflowButton"));
    }
}
