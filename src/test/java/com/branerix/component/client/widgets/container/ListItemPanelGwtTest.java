/*
 * Tests a list item panel through DOM events: clicking an item's label, select all, typing in the
 * search field and the Delete key. Item element ids come from item ids and panel ids, such as
 * "banana-label" and "lip-searchField". The second test checks that, once the focused item is
 * deleted, the Delete and Space keys on the panel neither fire a delete event nor select anything.
 */
package com.branerix.component.client.widgets.container;

import com.branerix.component.client.themes.ThemedGwtTestCase;
import com.branerix.component.client.widgets.ListItem;
import com.branerix.component.client.widgets.events.DeleteEvent;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.view.client.SelectionChangeEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListItemPanelGwtTest extends ThemedGwtTestCase {

    private static void click(String id) {
        // getElementById gives null for an unknown id, so a wrong id ends the test with an
        // exception.
        Document.get().getElementById(id).dispatchEvent(
                Document.get().createClickEvent(1, 0, 0, 0, 0, false, false, false, false));
    }

    public void testSelectSearchAndDelete() {
        // All three boolean options are on here; the id "lip" prefixes the select-all and search
        // field ids.
        final ListItemPanel panel = new ListItemPanel("lip", 200, true, true, true, 300);
        final ListItem apple = new ListItem("apple", "Apple");
        final ListItem banana = new ListItem("banana", "Banana");
        final ListItem blueberry = new ListItem("blueberry", "Blueberry");
        final ListItem cherry = new ListItem("cherry", "Cherry");
        panel.insertItems(Arrays.asList(apple, banana, blueberry, cherry));
        // A one-element array lets the anonymous handler increment the count from inside the
        // class.
        final int[] changes = new int[1];
        panel.addSelectionChangeHandler(new SelectionChangeEvent.Handler() {
            @Override
            public void onSelectionChange(SelectionChangeEvent event) {
                changes[0]++;
            }
        });
        final List<ListItem> deleted = new ArrayList<>();
        panel.addDeleteHandler(new DeleteEvent.Handler<ListItem>() {
            @Override
            public void onDelete(DeleteEvent<ListItem> event) {
                deleted.add(event.getItem());
            }
        });
        RootPanel.get().add(panel);

        click("banana-label");
        // Clicking the label both selects the item and sets aria-checked to "true" on the item's
        // element.
        assertEquals("true", panel.getItemByListItem(banana).getElement().getAttribute("aria-checked"));
        assertEquals(1, panel.getSelectedItems().size());

        // Select all picks the other three, one change each.
        click("lip-item_selectAll");
        assertEquals(4, panel.getSelectedItems().size());
        // Four changes: one from the banana click, then one each for the three items select all
        // added.
        assertEquals(4, changes[0]);

        // Typing in the search field keeps the items starting with the text.
        Element searchBox = Document.get().getElementById("lip-searchField").getElementsByTagName("input").getItem(0);
        searchBox.focus();
        // Setting the value alone fires no event, so the next line sends a bubbling "input" event
        // for the panel to react to.
        InputElement.as(searchBox).setValue("b");
        searchBox.dispatchEvent(Document.get().createHtmlEvent("input", true, false));
        String shown = panel.getElement().getInnerText();
        // "b" keeps Banana and Blueberry, and drops Apple and Cherry.
        assertTrue(shown, shown.contains("Blueberry") && !shown.contains("Cherry"));

        panel.getItemByListItem(blueberry).getElement().focus();
        panel.getItemByListItem(blueberry).getElement().dispatchEvent(
                Document.get().createKeyDownEvent(false, false, false, false, KeyCodes.KEY_DELETE));
        // The Delete key reports the focused item to the delete handler; the test itself removes
        // it next with deleteItem.
        assertEquals(Arrays.asList(blueberry), deleted);
        panel.deleteItem(blueberry);
        assertFalse(panel.getElement().getInnerText().contains("Blueberry"));
        // Removing an item also takes it out of the selected items.
        assertFalse(panel.getSelectedItems().contains(blueberry));
    }

    public void testKeysAfterDeletingTheFocusedItemConcernNoItem() {
        // All three boolean options are off, unlike in the first test.
        final ListItemPanel panel = new ListItemPanel("lip2", 200, false, false, false, 300);
        final ListItem plum = new ListItem("plum", "Plum");
        final ListItem pear = new ListItem("pear", "Pear");
        panel.insertItems(Arrays.asList(plum, pear));
        final List<ListItem> deleted = new ArrayList<>();
        panel.addDeleteHandler(new DeleteEvent.Handler<ListItem>() {
            @Override
            public void onDelete(DeleteEvent<ListItem> event) {
                deleted.add(event.getItem());
            }
        });
        RootPanel.get().add(panel);

        panel.getItemByListItem(pear).getElement().focus();
        // pear is deleted while it has the focus, so the keys below have no focused item left to
        // act on.
        panel.deleteItem(pear);
        panel.getElement().dispatchEvent(
                Document.get().createKeyDownEvent(false, false, false, false, KeyCodes.KEY_DELETE));
        panel.getElement().dispatchEvent(
                Document.get().createKeyDownEvent(false, false, false, false, KeyCodes.KEY_SPACE));
        // Neither key fired a delete event or selected anything, so the removed item was not acted
        // on.
        assertTrue(deleted.isEmpty());
        assertTrue(panel.getSelectedItems().isEmpty());
    }
}
