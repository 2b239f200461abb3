/*
 * Browser tests of ShortcutHandler: a text box inside a focus panel is attached to the page,
 * commands are bound by shortcut id, and synthetic key events are dispatched to check which
 * commands run and in what order. A second test checks that shortcut info keeps its key,
 * description, category and goto flag through the JSON wrapper.
 */
package com.branerix.component.client.shortcut;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TextBox;

import java.util.ArrayList;
import java.util.List;

public class ShortcutHandlerGwtTest extends GWTTestCase {

    /**
     * Each bound command appends its name here, so one string comparison checks both which
     * commands ran and their order.
     */
    private final List<String> m_ran = new ArrayList<>();

    @Override
    public String getModuleName() {
        return "com.branerix.component.Component";
    }

    private Command command(final String name) {
        return new Command() {
            @Override
            public void execute() {
                m_ran.add(name);
            }
        };
    }

    /**
     * Sends a key-press with the given character and no modifier keys.
     */
    private static void press(Element element, char key) {
        element.dispatchEvent(Document.get().createKeyPressEvent(false, false, false, false, key));
    }

    /**
     * Sends a key-down with the given key code, with or without Ctrl.
     */
    private static void down(Element element, int keyCode, boolean ctrl) {
        element.dispatchEvent(Document.get().createKeyDownEvent(ctrl, false, false, false, keyCode));
    }

    public void testShortcutsRunTheirCommandsOutsideInputs() {
        FocusPanel container = new FocusPanel();
        FlowPanel content = new FlowPanel();
        TextBox input = new TextBox();
        content.add(input);
        container.setWidget(content);
        ShortcutHandler handler = new ShortcutHandler(container, true);
        handler.addCommand("file.save", command("save"));
        handler.addCommand("edit.copy", command("copy"));
        handler.addCommand("goto.session.toolbar", command("toolbar"));
        handler.setEscapeCommand(command("escape"));
        final List<ShortcutInfo> help = new ArrayList<>();
        handler.setShortcutHelpHandler(new ShortcutHandler.IShortcutHelpHandler() {
            @Override
            public void onShortcutHelp(List<ShortcutInfo> shortcuts) {
                help.addAll(shortcuts);
            }
        });
        // Attaching puts the container in the document so events dispatched to inner elements
        // reach the handler on it.
        RootPanel.get().add(container);
        Element panel = content.getElement();

        press(panel, 's');
        // The same key typed into the text box must not run save again; the expected log holds
        // only one save.
        press(input.getElement(), 's');
        // 't' alone is not bound; after 'g' it is the goto shortcut.
        press(panel, 't');
        press(panel, 'g');
        press(panel, 't');
        // A held key repeats its key-down; the command runs once until the key goes up.
        down(panel, 'C', true);
        down(panel, 'C', true);
        container.getElement().dispatchEvent(Document.get().createKeyUpEvent(true, false, false, false, 'C'));
        // After the key-up, a new key-down runs copy a second time.
        down(panel, 'C', true);
        // Escape runs its command even when it comes from the text box.
        down(input.getElement(), KeyCodes.KEY_ESCAPE, false);
        // Trace: s runs save, s in the input and a lone t run nothing, g then t runs toolbar, two
        // Ctrl+C key-downs run copy once, Ctrl+C after the key-up runs copy again, then escape.
        assertEquals("[save, toolbar, copy, copy, escape]", m_ran.toString());

        // The question mark passes 4 shortcut entries, among them file.save, to the help handler,
        // and goto mode is off again afterwards.
        press(panel, '?');
        assertEquals(4, help.size());
        assertTrue(help.contains(ShortcutHandler.getShortcut("file.save")));
        assertFalse(ShortcutHandler.isGotoMode());
    }

    public void testShortcutInfoTravelsAsJson() {
        ShortcutInfo copy = ShortcutHandler.getShortcut("edit.copy");
        // Wraps the registered info in JSON and reads it back, so each assertion compares a field
        // after the round trip.
        ShortcutInfo read = ShortcutInfoJSON.create("edit.copy", copy).getInfo();
        assertEquals(ShortcutKey.ctrlKeyDown('C'), read.getKey());
        assertEquals(copy.getDescription(), read.getDescription());
        assertEquals(ShortcutInfo.Category.ACTION, read.getCategory());
        // A goto shortcut must keep its goto flag after the same round trip.
        assertTrue(ShortcutInfoJSON.create("goto", ShortcutHandler.getShortcut("goto.session.toolbar")).getInfo()
                .isGoto());
    }
}
