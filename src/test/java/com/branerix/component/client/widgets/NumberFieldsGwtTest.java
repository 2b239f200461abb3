/*
 * Tests IntegerInputField, DoubleInputField and Slider under a number format set by LocaleUtils.
 * The first argument is the decimal separator and the second the grouping separator, so "1,234.6"
 * under (".", ",") and "1.234,5" under (",", ".") both read as about 1234. The value-change and
 * invalid-input handlers collect into two lists that each test compares as strings. The local type
 * helper commits text the way a user does: setText followed by a change event.
 */
package com.branerix.component.client.widgets;

import com.branerix.component.client.themes.ThemedGwtTestCase;
import com.branerix.component.client.utils.LocaleUtils;
import com.google.gwt.dom.client.Document;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ValueBoxBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Integer and decimal input fields and the slider: typed text is parsed in the configured
 * separators, rejected text restores the last value.
 */
public class NumberFieldsGwtTest extends ThemedGwtTestCase {

    private final List<Object> m_values = new ArrayList<Object>();
    private final List<String> m_invalid = new ArrayList<String>();

    @Override
    protected void gwtSetUp() {
        super.gwtSetUp();
        LocaleUtils.setNumberFormat(".", ",");
    }

    private <T> void record(HasValueChangeHandlers<T> source) {
        source.addValueChangeHandler(new ValueChangeHandler<T>() {
            @Override
            public void onValueChange(ValueChangeEvent<T> event) {
                m_values.add(event.getValue());
            }
        });
    }

    private final InvalidInputHandler<String> m_invalidHandler = new InvalidInputHandler<String>() {
        @Override
        public void onInvalidInput(String input) {
            m_invalid.add(input);
        }
    };

    /**
     * setText alone commits nothing, as the test of uncommitted text shows; the dispatched change
     * event makes the field parse the text.
     */
    private static void type(ValueBoxBase<?> field, String text) {
        field.setText(text);
        field.getElement().dispatchEvent(Document.get().createChangeEvent());
    }

    public void testIntegerFieldRoundsTypedNumbersAndRejectsText() {
        IntegerInputField field = new IntegerInputField(5);
        RootPanel.get().add(field);
        record(field);
        field.setInvalidInputHandler(m_invalidHandler);

        // "1,234.6" is rounded to 1235 and shown grouped. 3000000000 exceeds Integer.MAX_VALUE
        // (2147483647) and is rejected like "abc". Each rejection restores "1,235", so only one
        // value change is recorded.
        type(field, "1,234.6");
        assertEquals("1,235", field.getText());
        type(field, "3000000000");
        type(field, "abc");
        assertEquals("1,235", field.getText());
        assertEquals(Integer.valueOf(1235), field.getValue());
        assertEquals("[1235]", m_values.toString());
        assertEquals("[3000000000, abc]", m_invalid.toString());
    }

    public void testIntegerFieldReportsNoValueForTextNotYetCommitted() {
        IntegerInputField field = new IntegerInputField(5);
        RootPanel.get().add(field);
        field.setText("abc");
        assertNull(field.getValue());
    }

    public void testDecimalFieldUsesTheConfiguredSeparators() {
        // The format is switched before the field is built, so the initial 1.5 already shows as
        // "1,50", with two decimals.
        LocaleUtils.setNumberFormat(",", ".");
        DoubleInputField field = new DoubleInputField(1.5);
        RootPanel.get().add(field);
        assertEquals("1,50", field.getText());
        record(field);
        field.setInvalidInputHandler(m_invalidHandler);

        type(field, "1.234,5");
        assertEquals("1.234,50", field.getText());
        type(field, "x");
        assertEquals("1.234,50", field.getText());
        // Once empty text is allowed, committing "" sets the value to null and fires a change
        // carrying null.
        field.setAllowEmpty(true);
        type(field, "");
        assertNull(field.getValue());
        assertEquals("[1234.5, null]", m_values.toString());
        assertEquals("[x]", m_invalid.toString());
    }

    public void testSliderSnapsToStepsAndFollowsArrowKeys() {
        Slider slider = new Slider(0, 100);
        RootPanel.get().add(slider);
        slider.setStep(10);
        record(slider);

        // 44 snaps to the step below, 40, and that change is recorded. Right steps to 50 and End
        // jumps to 100; the second Right, already at the maximum, records nothing.
        slider.setValue(44);
        assertEquals(Integer.valueOf(40), slider.getValue());
        DomEvent.fireNativeEvent(Document.get().createKeyDownEvent(false, false, false, false, KeyCodes.KEY_RIGHT), slider);
        DomEvent.fireNativeEvent(Document.get().createKeyDownEvent(false, false, false, false, KeyCodes.KEY_END), slider);
        DomEvent.fireNativeEvent(Document.get().createKeyDownEvent(false, false, false, false, KeyCodes.KEY_RIGHT), slider);
        assertEquals("[40, 50, 100]", m_values.toString());
        // While read-only, the slider ignores Home and stays at 100.
        slider.setReadOnly(true);
        DomEvent.fireNativeEvent(Document.get().createKeyDownEvent(false, false, false, false, KeyCodes.KEY_HOME), slider);
        assertEquals(Integer.valueOf(100), slider.getValue());
    }

    public void testSliderStaysWithinARangeAboveTheDefaultMaximum() {
        Slider slider = new Slider(150, 260);
        RootPanel.get().add(slider);
        slider.setStep(20);
        record(slider);
        // A new slider starts at its minimum, 150. With step 20 the reachable values are 150, 170,
        // …, 250; 270 would pass 260, so End stops at 250.
        assertEquals(Integer.valueOf(150), slider.getValue());

        DomEvent.fireNativeEvent(Document.get().createKeyDownEvent(false, false, false, false, KeyCodes.KEY_END), slider);
        assertEquals("[250]", m_values.toString());
    }
}
