/*
 * Tests check boxes, radio groups, combo box, drop-down list box and suggest box in a themed page.
 * Clicks, keys and typed text are dispatched as DOM events. Every value change is appended to one
 * log, so each assert shows which choices fired events and in what order.
 */
package com.branerix.component.client.widgets;

import static com.branerix.component.client.widgets.Events.byId;
import static com.branerix.component.client.widgets.Events.click;
import static com.branerix.component.client.widgets.Events.input;
import static com.branerix.component.client.widgets.Events.key;

import com.branerix.component.client.themes.ThemedGwtTestCase;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.RootPanel;

/**
 * Check boxes, radio buttons, combo box, drop-down list box and suggest box: a click, a key or a
 * typed text chooses, and the widget shows and reports the choice.
 */
public class ChoiceFieldsGwtTest extends ThemedGwtTestCase {

    private final StringBuilder m_log = new StringBuilder();

    /**
     * Logs each new value followed by ';'.
     */
    private <T> ValueChangeHandler<T> log() {
        return new ValueChangeHandler<T>() {
            @Override
            public void onValueChange(ValueChangeEvent<T> event) {
                m_log.append(event.getValue()).append(';');
            }
        };
    }

    /**
     * One ListItem per text, in the given order.
     */
    private static ListItem[] items(String... texts) {
        ListItem[] items = new ListItem[texts.length];
        for (int i = 0; i < texts.length; i++) {
            items[i] = new ListItem(texts[i]);
        }
        return items;
    }

    public void testCheckboxesToggleOnClickUnlessReadOnly() {
        Checkbox box = new Checkbox("Active");
        CheckboxControl control = new CheckboxControl();
        RootPanel.get().add(box);
        RootPanel.get().add(control);
        box.addValueChangeHandler(this.<Checkbox.State>log());
        // Setting a value with false fires no event, so the log starts with the first click.
        box.setValue(Checkbox.State.PARTIAL, false);

        // From PARTIAL, a click selects and the next one unselects. The click while read-only
        // changes nothing.
        click(box.getElement());
        click(box.getElement());
        box.setReadOnly(true);
        click(box.getElement());
        assertEquals("SELECTED;UNSELECTED;", m_log.toString());
        assertEquals("Active", box.getText());

        // Item 0 of the control is SELECTED, and a click moves it to item 1.
        control.selectItem(0);
        assertEquals(Checkbox.State.SELECTED, control.getValue());
        click(control.getElement());
        assertEquals(1, control.getSelectedIndex());
    }

    public void testRadioGroupSelectsOneButtonAtATime() {
        RadioButton a = new RadioButton();
        RadioButton b = new RadioButton();
        RadioButton c = new RadioButton();
        FlowPanel panel = new FlowPanel();
        panel.add(a);
        panel.add(b);
        panel.add(c);
        RootPanel.get().add(panel);
        // Three buttons but two items, so the third button is hidden.
        RadioGroup group = new RadioGroup(a, b, c);
        group.setItems(items("Low", "High"));
        group.addValueChangeHandler(this.<Integer>log());
        assertFalse(c.isVisible());

        // A click logs the new index. The later selectItem(0) adds no entry, as the log holds only
        // "1;".
        click(b.getElement());
        assertEquals(1, group.getSelectedIndex());
        group.selectItem(0);
        assertTrue(a.getValue());
        assertFalse(b.getValue());
        assertEquals("High", group.getItem(1).getText());
        assertEquals("1;", m_log.toString());
    }

    public void testRadioGroupShowsAllButtonsOfALongerItemList() {
        RadioButton a = new RadioButton();
        RadioButton b = new RadioButton();
        RadioButton c = new RadioButton();
        RadioGroup group = new RadioGroup(a, b, c);
        group.setItems(items("Low", "High"));
        // A longer item list shows the hidden button again with its text.
        group.setItems(items("Low", "Mid", "High"));
        assertTrue(c.isVisible());
        assertEquals("High", c.getText());
    }

    public void testRadioGroupWithoutItemsIsDisabledAsAWhole() {
        RadioButton a = new RadioButton();
        RadioButton b = new RadioButton();
        RadioGroup group = new RadioGroup(a, b);
        // Disabling the group disables each button, even with no items set.
        group.setEnabled(false);
        assertFalse(a.isEnabled());
        assertFalse(b.isEnabled());
        assertFalse(group.isEnabled());
    }

    public void testComboBoxTakesTheEntryChosenInItsMenu() {
        final ComboBox combo = new ComboBox();
        combo.setId("color");
        combo.setItems(items("Red", "Green", "Blue"));
        RootPanel.get().add(combo);
        combo.addValueChangeHandler(this.<String>log());
        combo.addSelectionHandler(new SelectionHandler<Integer>() {
            @Override
            public void onSelection(SelectionEvent<Integer> event) {
                m_log.append("#").append(event.getSelectedItem()).append(';');
            }
        });

        // The trigger's id is the combo id plus "-trigger-button". The entries get ids such as
        // "color-item-1".
        click(byId("color-trigger-button"));
        assertNotNull(byId("ComboBox-menu"));
        assertEquals("Green", byId("color-item-1").getInnerText().trim());
        // The test ends when finishTest runs in the deferred command, which must happen within
        // 5000 ms.
        delayTestFinish(5000);
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                // The keys go to the third ancestor of the first entry's element, the part that
                // handles menu keys.
                Element panel = byId("color-item-0").getParentElement().getParentElement().getParentElement();
                key(panel, KeyCodes.KEY_DOWN);
                key(panel, KeyCodes.KEY_ENTER);
                // Choosing closes the menu. The value change is logged before the selection event.
                assertNull(byId("color-item-1"));
                assertEquals("Green", combo.getText());
                assertEquals("Green;#2;", m_log.toString());

                combo.setText("Cyan");
                assertEquals(5, combo.getItemCount());
                assertEquals(1, combo.getSelectedIndex());
                finishTest();
            }
        });
    }

    public void testDropdownListboxSelectsWithArrowsAndFirstLetters() {
        DropdownListbox list = new DropdownListbox(items("Apple", "Banana", "Cherry"));
        list.setId("fruit");
        RootPanel.get().add(list);
        list.addValueChangeHandler(this.<Integer>log());
        // Banana is disabled, so the arrow keys skip it.
        list.getItem(1).setEnabled(false);

        // The first Down selects Apple (0). The second skips Banana to Cherry (2). Typing 'a'
        // jumps back to Apple (0).
        key(list.getElement(), KeyCodes.KEY_DOWN);
        key(list.getElement(), KeyCodes.KEY_DOWN);
        assertEquals(2, list.getSelectedIndex());
        list.getElement().dispatchEvent(Document.get().createKeyPressEvent(false, false, false, false, 'a'));
        assertEquals("Apple", list.getElement().getInnerText().trim());
        assertEquals("0;2;0;", m_log.toString());

        // The trigger opens a panel with id "fruit-panel", and Escape closes and removes it.
        click(byId("fruit-control-trigger-button"));
        assertNotNull(byId("fruit-panel"));
        key(byId("fruit-panel"), KeyCodes.KEY_ESCAPE);
        assertNull(byId("fruit-panel"));
    }

    public void testSuggestBoxFiltersAsYouTypeAndTakesTheChosenSuggestion() {
        SuggestBox box = new SuggestBox();
        box.setId("city");
        RootPanel.get().add(box);
        box.setSuggestItems(new SuggestBox.SuggestItem[] {suggestion("Berlin"), suggestion("Bern"), suggestion("Boston")});
        Element input = input(box.getElement());

        // Setting the value alone doesn't filter. The key-up makes the box filter against "Ber".
        input.setPropertyString("value", "Ber");
        input.dispatchEvent(Document.get().createKeyUpEvent(false, false, false, false, 'R'));
        Element popup = Events.find(Document.get().getBody(), "SuggestPopup");
        assertNotNull(popup);
        Element boston = Events.find(popup, "Items").getChild(2).cast();
        assertEquals("Boston", boston.getInnerText());
        // Entries that don't match stay in the list but are hidden with display none.
        assertEquals("none", boston.getStyle().getDisplay());
        // Down then Enter takes Bern, the second matching entry.
        key(input, KeyCodes.KEY_DOWN);
        key(input, KeyCodes.KEY_ENTER);
        assertEquals("Bern", box.getText());
    }

    /**
     * A suggestion with the given text and no hint.
     */
    private static SuggestBox.SuggestItem suggestion(final String text) {
        return new SuggestBox.SuggestItem() {
            @Override
            public String getText() {
                return text;
            }

            @Override
            public String getHint() {
                return null;
            }
        };
    }
}
