/*
 * Puts framed windows, a modal dialog, an about dialog, a popup window and tooltips into a window
 * manager or on the page, and drives them with synthetic mouse, click and key events. Stacking is
 * checked by comparing the inline z-index of window elements. The owner and its dialog are checked
 * through a glass element, which is the manager's first child. A shared log records button
 * selections and shortcut commands. The tooltip test is asynchronous and waits on timers before it
 * calls finishTest.
 */
package com.branerix.component.client.widgets.windows;

import com.branerix.component.client.commands.StandardCommands;
import com.branerix.component.client.themes.StandardIcons;
import com.branerix.component.client.themes.ThemedGwtTestCase;
import com.branerix.component.client.widgets.Button;
import com.branerix.component.client.widgets.Events;
import com.branerix.component.client.widgets.Label;
import com.branerix.component.client.widgets.Tooltip;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.RootPanel;

/**
 * Framed windows in their window manager, dialogs, popup windows and tooltips.
 */
public class WindowsGwtTest extends ThemedGwtTestCase {

    private final StringBuilder m_log = new StringBuilder();

    private static Element byId(String id) {
        return Document.get().getElementById(id);
    }

    /**
     * Makes a bubbling, cancelable mouse event of the given type, with screen and client
     * coordinates both at x and y and button value 1.
     */
    private static void mouse(Element element, String type, int x, int y) {
        element.dispatchEvent(Document.get().createMouseEvent(type, true, true, 0, x, y, x, y, false, false, false, false, 1, null));
    }

    private static void click(Element element) {
        element.dispatchEvent(Document.get().createClickEvent(1, 0, 0, 0, 0, false, false, false, false));
    }

    /**
     * The element must have a numeric inline z-index. An empty or missing value makes parseInt
     * throw.
     */
    private static int z(Element element) {
        return Integer.parseInt(element.getStyle().getZIndex());
    }

    /**
     * An 800 by 600 manager attached to the page, so that its windows are rendered and can be
     * found by id.
     */
    private WindowManager manager() {
        WindowManager manager = new WindowManager();
        manager.setPixelSize(800, 600);
        RootPanel.get().add(manager);
        return manager;
    }

    public void testWindowsStackAndAModalDialogKeepsItsOwnerBehindUntilItIsAnswered() {
        WindowManager manager = manager();
        FramedWindow orders = new FramedWindow(manager, "Orders");
        orders.setId("orders");
        orders.setContent(new Label("Order list"));
        FramedWindow items = new FramedWindow(manager, "Items");
        items.setId("items");
        orders.show();
        items.show();
        assertSame(manager, WindowManager.getWindowManager(byId("orders-title-label")));
        assertEquals("Orders", byId("orders-title-label").getInnerText());
        // The window shown last is on top. A mouse-down on orders raises it above items.
        assertTrue(z(byId("items")) > z(byId("orders")));
        mouse(byId("orders"), "mousedown", 5, 5);
        assertTrue(z(byId("orders")) > z(byId("items")));

        final DialogWindow dialog = new DialogWindow(manager, "Delete", orders);
        dialog.setId("ask");
        dialog.setContent(new Label("Delete the order?"));
        // Buttons "Yes" and "No". The handler logs the selected index and hides the dialog.
        dialog.setButtons(new String[] {"Yes", "No"}, 0, 1);
        dialog.addSelectionHandler(new SelectionHandler<Integer>() {
            @Override
            public void onSelection(SelectionEvent<Integer> event) {
                m_log.append(event.getSelectedItem()).append(';');
                dialog.hide();
            }
        });
        dialog.show();
        // While the dialog is open, the glass sits between the dialog and every other window.
        // Activating orders or items doesn't raise them above it.
        Element glass = manager.getElement().getFirstChildElement();
        assertTrue(orders.hasChildWindows());
        orders.activateWindow();
        items.activateWindow();
        assertTrue(z(byId("ask")) > z(glass));
        assertTrue(z(glass) > z(byId("items")));
        assertFalse("none".equals(glass.getStyle().getDisplay()));

        // The title close button reports selection 1, the same index as the "No" button. Hiding
        // the dialog then removes its element, hides the glass and detaches it from orders.
        click(byId("ask-title-close"));
        assertEquals("1;", m_log.toString());
        assertNull(byId("ask"));
        assertEquals("none", glass.getStyle().getDisplay());
        assertFalse(orders.hasChildWindows());
        // orders keeps the top place it had before the dialog opened.
        assertTrue(z(byId("orders")) > z(byId("items")));

        click(byId("items-title-close"));
        assertNull(byId("items"));
    }

    public void testTheTitleBarMovesTheWindowAndTheShortcutsOfStandardCommandsRun() {
        WindowManager manager = manager();
        FramedWindow window = new FramedWindow(manager, "Orders");
        window.setId("moved");
        window.show();
        int left = byId("moved").getOffsetLeft();
        int top = byId("moved").getOffsetTop();
        // Mouse-down on the title starts a drag and the move shifts the window by (30, 20). After
        // mouse-up, the move to (200, 200) no longer moves it.
        mouse(byId("moved-title-label"), "mousedown", 100, 100);
        mouse(Document.get().getBody(), "mousemove", 130, 120);
        mouse(Document.get().getBody(), "mouseup", 130, 120);
        mouse(Document.get().getBody(), "mousemove", 200, 200);
        assertEquals(left + 30, byId("moved").getOffsetLeft());
        assertEquals(top + 20, byId("moved").getOffsetTop());

        assertEquals("Save", StandardCommands.getCommandInfo(StandardCommands.ID.FILE_SAVE).getLabel());
        assertSame(StandardIcons.INSTANCE.icn_save(), StandardCommands.getCommandInfo(StandardCommands.ID.FILE_SAVE).getImage());
        assertSame(StandardIcons.INSTANCE.icn_favorites(), StandardCommands.getCommandInfo(StandardCommands.ID.FAVORITES).getImage());
        window.getShortcutHandler().addCommand(StandardCommands.ID.FILE_SAVE, new Command() {
            @Override
            public void execute() {
                m_log.append("saved;");
            }
        });
        // A plain 's' key press on the window element reaches the FILE_SAVE command registered
        // with the shortcut handler.
        byId("moved").dispatchEvent(Document.get().createKeyPressEvent(false, false, false, false, 's'));
        assertEquals("saved;", m_log.toString());
    }

    public void testAboutDialogClosesWithItsButton() {
        AboutDialog about = new AboutDialog(manager(), "Branerix", null, "Version 1");
        about.show();
        Element dialog = Events.find(Document.get().getBody(), "AboutDialog");
        assertTrue(dialog.getInnerText().contains("Version 1"));
        // The first child of the close-button container is the button, and clicking it removes the
        // about dialog from the page.
        click(Events.find(dialog, "CloseButtonContainer").getFirstChildElement());
        assertNull(Events.find(Document.get().getBody(), "AboutDialog"));
    }

    public void testPopupWindowAndTooltipShowNextToTheirTarget() {
        Label target = new Label("Total");
        RootPanel.get().add(target);
        PopupWindow popup = new PopupWindow(true);
        popup.setId("hint");
        // The tooltip content is rendered inside the popup's element, which has id "hint".
        popup.showTooltip(target, "Total", new Label("Sum of the lines"), true);
        assertTrue(popup.isShowing());
        assertTrue(byId("hint").getInnerText().contains("Sum of the lines"));
        popup.hide();

        Button button = new Button("Save");
        button.setId("save");
        RootPanel.get().add(button);
        Tooltip.setTooltip(button, "Saves the order");
        Tooltip.showTooltip(button);
        // The test becomes asynchronous. It fails unless finishTest is called within 5000 ms.
        delayTestFinish(5000);
        new Timer() {
            @Override
            public void run() {
                // After 100 ms the tooltip element, whose id is the button id plus "-tooltip",
                // shows the text. After hideTooltip and another 800 ms it is gone.
                assertEquals("Saves the order", byId("save-tooltip").getInnerText().trim());
                Tooltip.hideTooltip();
                new Timer() {
                    @Override
                    public void run() {
                        assertNull(byId("save-tooltip"));
                        finishTest();
                    }
                }.schedule(800);
            }
        }.schedule(100);
    }
}
