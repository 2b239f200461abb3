/*
 * Checks how TextInputField, TextAreaField, TextOutputField and Label render, through their style
 * names, DOM properties and inner HTML.
 */
package com.branerix.component.client.widgets;

import com.branerix.component.client.themes.ThemedGwtTestCase;
import com.google.gwt.dom.client.Document;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.ui.RootPanel;

/**
 * Text input, text area, text output and label as a form shows them.
 */
public class TextFieldsGwtTest extends ThemedGwtTestCase {

    public void testTextInputMarksAWholeUriAsHyperlink() {
        TextInputField field = new TextInputField("see www.example.com");
        RootPanel.get().add(field);
        field.setHyperlinksEnabled(true);
        assertFalse(field.getStyleName().contains("Hyperlink"));

        field.setText("www.example.com");
        assertTrue(field.getStyleName().contains("Hyperlink"));
        field.setPassword(true);
        assertEquals("password", field.getElement().getPropertyString("type"));
    }

    public void testTextAreaInsertsATabAtTheCursor() {
        TextAreaField area = new TextAreaField();
        RootPanel.get().add(area);
        area.setInsertTabs(true);
        area.setText("ab");
        area.setFocus(true);
        area.setCursorPos(1);

        // Tab at cursor 1 in "ab" gives "a\tb" and leaves the cursor after the tab, at 2.
        area.getElement().dispatchEvent(Document.get().createKeyDownEvent(false, false, false, false, KeyCodes.KEY_TAB));
        assertEquals("a\tb", area.getText());
        assertEquals(2, area.getCursorPos());
    }

    public void testTextOutputMasksAPassword() {
        TextOutputField output = new TextOutputField();
        RootPanel.get().add(output);
        output.setText("abc");
        output.setPassword(true);
        // The shown text has one mask character per character of "abc", while getText still
        // returns the real text.
        assertEquals("\u25CF\u25CF\u25CF", output.getElement().getInnerText());
        assertEquals("abc", output.getText());

        output.setPassword(false);
        output.setHyperlinksEnabled(true);
        output.setText("http://example.com/a");
        assertTrue(output.getStyleName().contains("Hyperlink"));
    }

    public void testLabelUnderlinesItsAcceleratorAndBreaksLines() {
        Label label = new Label("Save <all>");
        RootPanel.get().add(label);
        label.setAccelerator(new Accelerator('a'));
        // Only the first "a", in "Save", is underlined. The angle brackets of the text are
        // escaped, not read as markup.
        assertEquals("S<u>a</u>ve &lt;all&gt;", label.getElement().getInnerHTML());

        label.setAccelerator(null);
        label.setMultiLine(true);
        label.setText("one\ntwo");
        // In multi-line mode each "\n" is shown as a line break, while getText keeps the newline.
        assertEquals("one<br>two", label.getElement().getInnerHTML());
        assertEquals("one\ntwo", label.getText());
    }
}
