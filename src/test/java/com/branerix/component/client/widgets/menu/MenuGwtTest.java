/*
 * Runs a popup menu built from menu models through synthetic key and click events and records what
 * happened in one shared log. Each command made by log appends its text and a semicolon, and the
 * close handler appends "closed;", so an assertion on the log checks both which entries ran and
 * the order of closing and running. The helpers send key-downs to the element that holds the item
 * table, and clicks with no modifier keys. The tests cover skipping of entries that can't be
 * chosen, accelerators, sub-menus filled by an asynchronous provider, and the quick-flow symbol at
 * the end of an entry.
 */
package com.branerix.component.client.widgets.menu;

import com.branerix.component.client.themes.ThemedGwtTestCase;
import com.branerix.component.client.widgets.Accelerator;
import com.branerix.component.shared.QuickFlowState;
import com.branerix.component.shared.VisualState;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.PopupPanel;

/**
 * The popup menu over the menu models: keyboard navigation, accelerators, sub-menus and the
 * quick-flow symbol.
 */
public class MenuGwtTest extends ThemedGwtTestCase {

    /**
     * Shared by the commands and the close handler so that one string shows the order of every
     * event in a test.
     */
    private final StringBuilder m_log = new StringBuilder();

    private Command log(final String text) {
        return new Command() {
            @Override
            public void execute() {
                m_log.append(text).append(';');
            }
        };
    }

    /**
     * Key events go to the parent of the first table in the menu, where the menu listens for keys;
     * the sub-menu test reaches the same level by going three parents up from an entry.
     */
    private static Element panel(Menu menu) {
        return menu.getElement().getElementsByTagName("table").getItem(0).getParentElement();
    }

    private static void key(Menu menu, int keyCode) {
        panel(menu).dispatchEvent(Document.get().createKeyDownEvent(false, false, false, false, keyCode));
    }

    private static void click(Element element) {
        element.dispatchEvent(Document.get().createClickEvent(1, 0, 0, 0, 0, false, false, false, false));
    }

    /**
     * Entries by index: 0 Open, 1 separator, 2 disabled Print, 3 hidden Mail, 4 Save with
     * accelerator 'v'.
     */
    public void testArrowsSkipSeparatorsDisabledAndHiddenEntriesAndEnterRunsTheCommand() {
        SimpleMenuModel model = new SimpleMenuModel();
        model.add(model.new MenuItem("Open", log("open")));
        model.addSeparator();
        SimpleMenuModel.MenuItem disabled = model.new MenuItem("Print", log("print"));
        disabled.setVisualState(VisualState.DISABLED);
        model.add(disabled);
        SimpleMenuModel.MenuItem hidden = model.new MenuItem("Mail", log("mail"));
        hidden.setVisualState(VisualState.HIDDEN);
        model.add(hidden);
        model.add(model.new MenuItem(null, "Save", false, new Accelerator('v'), false, null, log("save"), null));

        Menu menu = new Menu("file", model);
        menu.addCloseHandler(new CloseHandler<PopupPanel>() {
            @Override
            public void onClose(CloseEvent<PopupPanel> event) {
                m_log.append("closed;");
            }
        });
        menu.showAtPosition(10, 10);
        menu.setFocusAndSelect();
        assertEquals(0, menu.getItemIndex(menu.getSelectedItem()));
        // The separator at index 1 has no menu item, so getItem returns null for it.
        assertNull(menu.getItem(1));
        // Item ids are the menu id, a dash and the entry index, which gives "file-0" here.
        assertEquals("file-0", menu.getItem(0).getId());

        // Down from Open skips indexes 1 to 3 and lands on Save at 4.
        key(menu, KeyCodes.KEY_DOWN);
        assertEquals("Save", menu.getSelectedItem().getText());
        assertTrue(menu.getSelectedItem().getStyleName().contains("MenuItem-selected"));
        // Down from the last usable entry wraps to index 0, and Up from 0 wraps back to 4.
        key(menu, KeyCodes.KEY_DOWN);
        assertEquals(0, menu.getItemIndex(menu.getSelectedItem()));
        key(menu, KeyCodes.KEY_UP);
        assertEquals(4, menu.getItemIndex(menu.getSelectedItem()));
        // A second Up goes from 4 back to Open, passing over the hidden, disabled and separator
        // entries.
        key(menu, KeyCodes.KEY_UP);
        key(menu, KeyCodes.KEY_ENTER);
        // The menu closes before the chosen command runs, so "closed;" comes before "open;".
        assertEquals("closed;open;", m_log.toString());
        assertFalse(menu.isShowing());

        // The accelerator chooses its entry; a disabled entry can't be chosen by a click.
        menu.showAtPosition(10, 10);
        // Index 2 is the disabled Print entry: clicking it neither closes the menu nor adds to the
        // log.
        click(menu.getItem(2).getTextElement());
        assertTrue(menu.isShowing());
        // The key code for 'V' reaches the entry whose accelerator is 'v', which closes the menu
        // and then runs save.
        key(menu, 'V');
        assertEquals("closed;open;closed;save;", m_log.toString());
    }

    /**
     * The root has Home at index 0 and Edit at index 1. Edit gets its items from a provider that
     * answers at once with a one-entry model.
     */
    public void testSubMenusOpenBesideTheirEntryAndLeftGoesBack() {
        final SimpleMenuModel edit = new SimpleMenuModel();
        edit.add(edit.new MenuItem("Copy", log("copy")));
        NavMenuModel model = new NavMenuModel();
        model.createMenuItem("home", "Home", true, log("home"));
        model.createSubMenu("edit menu", "Edit", false, new NavMenuModel.MenuModelProvider() {
            @Override
            public void getMenuModel(AsyncCallback<IMenuModel> callback) {
                callback.onSuccess(edit);
            }
        });

        Menu menu = new Menu("nav", model);
        menu.showAtPosition(10, 10);
        menu.setFocusAndSelect();
        // Home has no sub-menu, so Right opens nothing and no element with the sub-menu's item id
        // exists.
        key(menu, KeyCodes.KEY_RIGHT);
        assertNull(Document.get().getElementById("edit_menu-0"));
        key(menu, KeyCodes.KEY_DOWN);
        key(menu, KeyCodes.KEY_RIGHT);
        // The sub-menu's item ids use its id "edit menu" with the space turned into an underscore.
        // Its first entry is selected as soon as it opens.
        Element copy = Document.get().getElementById("edit_menu-0");
        assertEquals("Copy", copy.getInnerText().trim());
        assertTrue(copy.getClassName().contains("MenuItem-selected"));

        // Left is sent to the sub-menu's own key element, which closes only the sub-menu and
        // leaves the root menu showing.
        copy.getParentElement().getParentElement().getParentElement().dispatchEvent(Document.get().createKeyDownEvent(false, false, false, false, KeyCodes.KEY_LEFT));
        assertNull(Document.get().getElementById("edit_menu-0"));
        assertTrue(menu.isShowing());

        // Clicking Edit opens the sub-menu again. Choosing Copy there runs copy and closes both
        // menus.
        click(menu.getItem(1).getTextElement());
        click(Document.get().getElementById("edit_menu-0"));
        assertEquals("copy;", m_log.toString());
        assertFalse(menu.isShowing());
        assertNull(Document.get().getElementById("edit_menu-0"));
    }

    /**
     * Entries: 0 Print with quick-flow DISABLED, whose quick command would set Post to ADVANCED; 1
     * Post, QUICK, with no quick command; 2 Check, QUICK, with a quick command that logs. The tail
     * image ids are the item id plus "-tailimage".
     */
    public void testTheQuickFlowSymbolRunsTheQuickFlowCommandAndKeepsTheMenuOpen() {
        SimpleMenuModel model = new SimpleMenuModel();
        final SimpleMenuModel.MenuItem post = model.new MenuItem(null, "Post", false, null, false, null, log("post"), null);
        SimpleMenuModel.MenuItem toggle = model.new MenuItem(null, "Print", false, null, false, null, log("print"), new Command() {
            @Override
            public void execute() {
                post.setQuickFlowState(QuickFlowState.ADVANCED);
            }
        });
        toggle.setQuickFlowState(QuickFlowState.DISABLED);
        post.setQuickFlowState(QuickFlowState.QUICK);
        model.add(toggle);
        model.add(post);
        SimpleMenuModel.MenuItem quick = model.new MenuItem(null, "Check", false, null, false, null, log("check"), log("quick check"));
        quick.setQuickFlowState(QuickFlowState.QUICK);
        model.add(quick);

        Menu menu = new Menu("flow", model);
        // With auto-close off, choosing an entry leaves the menu open, which the last assertion
        // relies on.
        menu.setAutoClose(false);
        menu.showAtPosition(10, 10);
        click(Document.get().getElementById("flow-2-tailimage"));
        click(Document.get().getElementById("flow-0-tailimage"));
        // Only Check's quick command ran. The symbol of the DISABLED entry ran nothing.
        assertEquals("quick check;", m_log.toString());
        // Post still has the title of its QUICK state because the Print quick command never ran.
        assertEquals("Quick flow enabled", Document.get().getElementById("flow-1-tailimage").getTitle());

        click(menu.getItem(1).getTextElement());
        assertEquals("quick check;post;", m_log.toString());
        assertTrue(menu.isShowing());
    }
}
