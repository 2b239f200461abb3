/*
 * Drives DateInputField, TimeInputField and DateOutputField through DOM events from Events, under
 * the date, time and short time patterns that gwtSetUp installs. The recorder and invalid-input
 * handlers append to one shared list. A value is written as "yyyy-MM-dd HH:mm" or "null", and a
 * rejected text as "invalid " plus the text, so one toString comparison checks every event and its
 * order. Popups are looked up by ids built from the field id.
 */
package com.branerix.component.client.widgets;

import static com.branerix.component.client.widgets.Events.byId;
import static com.branerix.component.client.widgets.Events.click;
import static com.branerix.component.client.widgets.Events.input;
import static com.branerix.component.client.widgets.Events.key;
import static com.branerix.component.client.widgets.Events.type;

import com.branerix.component.client.themes.ThemedGwtTestCase;
import com.branerix.component.client.utils.DateUtils;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.ui.RootPanel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Date and time input with their calendar and time popups, and the date output, in the formats
 * the host sets.
 */
public class DateTimeFieldsGwtTest extends ThemedGwtTestCase {

    /**
     * Both handlers append here, so values and rejected texts interleave in the order the field
     * reported them.
     */
    private final List<String> m_values = new ArrayList<String>();

    private static DateTimeFormat day() {
        return DateTimeFormat.getFormat("yyyy-MM-dd HH:mm");
    }

    @Override
    protected void gwtSetUp() {
        super.gwtSetUp();
        // Every expected text below follows these patterns: typed "2/4/21" is shown as
        // "02/04/2021" and "2:30 pm" as "02:30 PM".
        DateUtils.setDateTimeFormats("MM/dd/yyyy", "hh:mm:ss a", "hh:mm a");
    }

    private final ValueChangeHandler<Date> m_recorder = new ValueChangeHandler<Date>() {
        @Override
        public void onValueChange(ValueChangeEvent<Date> event) {
            // A field holding a relative date reports null here, which is how typing "+3" appears
            // as "null" in the list.
            m_values.add(event.getValue() == null ? "null" : day().format(event.getValue()));
        }
    };

    private final InvalidInputHandler<String> m_invalid = new InvalidInputHandler<String>() {
        @Override
        public void onInvalidInput(String input) {
            m_values.add("invalid " + input);
        }
    };

    public void testDateFieldParsesShortInputStepsWithArrowsAndTakesTheCalendarDay() {
        DateInputField field = new DateInputField();
        field.setId("due");
        RootPanel.get().add(field);
        field.addValueChangeHandler(m_recorder);
        field.setInvalidInputHandler(m_invalid);
        Element input = input(field.getElement());

        // Text is committed by a change event. Text that does not parse keeps the previous value
        // on screen and goes to the invalid handler, while "+3" is taken as a relative date with
        // no absolute date.
        type(input, "2/4/21");
        assertEquals("02/04/2021", input.getPropertyString("value"));
        type(input, "3.x");
        assertEquals("02/04/2021", input.getPropertyString("value"));
        type(input, "+3");
        assertEquals("+3", field.getRelativeDate());
        assertNull(field.getAbsoluteDate());

        field.setAbsoluteDate(day().parse("2021-02-28 00:00"));
        // Position 4 lies in the day part of "02/28/2021", so Up adds one day; 2021 is no leap
        // year, so 28 February becomes 1 March. Neither setAbsoluteDate nor the arrow step adds to
        // m_values, as the final assertion shows.
        field.setCursorPos(4);
        key(input, KeyCodes.KEY_UP);
        assertEquals("03/01/2021", input.getPropertyString("value"));

        // The calendar opens on the field's date; the next month and Enter take the 1st of April.
        click(byId("due-trigger-button"));
        assertTrue(byId("due-popup").getInnerText(), byId("due-popup").getInnerText().contains("Mar"));
        click(byId("next-month"));
        key(byId("due-popup-month"), KeyCodes.KEY_ENTER);
        assertNull(byId("due-popup"));
        assertEquals("04/01/2021", input.getPropertyString("value"));
        assertEquals("[2021-02-04 00:00, invalid 3.x, null, 2021-04-01 00:00]", m_values.toString());
    }

    /**
     * No date was set before, so the unparseable text is cleared instead of restored, yet it is
     * still reported as invalid.
     */
    public void testDateFieldWithoutDateClearsUnparseableText() {
        DateInputField field = new DateInputField();
        RootPanel.get().add(field);
        field.setInvalidInputHandler(m_invalid);
        Element input = input(field.getElement());

        type(input, "3.x");
        assertEquals("", input.getPropertyString("value"));
        assertNull(field.getAbsoluteDate());
        assertEquals("[invalid 3.x]", m_values.toString());
    }

    public void testTimeFieldParsesInputStepsMinutesAndAcceptsThePopupTime() {
        final TimeInputField field = new TimeInputField(false, 15);
        field.setId("start");
        RootPanel.get().add(field);
        field.addValueChangeHandler(m_recorder);
        field.setInvalidInputHandler(m_invalid);
        Element input = input(field.getElement());

        type(input, "2:30 pm");
        assertEquals("02:30 PM", input.getPropertyString("value"));
        // "noon" does not parse, so it is reported and "02:30 PM" stays.
        type(input, "noon");
        assertEquals("02:30 PM", input.getPropertyString("value"));
        // Position 4 is in the minutes of "02:30 PM", so Up adds one minute.
        field.setCursorPos(4);
        key(input, KeyCodes.KEY_UP);
        assertEquals("02:31 PM", input.getPropertyString("value"));

        field.setAbsoluteDate(day().parse("2021-02-04 09:45"));
        // Down with Alt opens the popup. The assertion requires its first table to hold 4 or 5
        // cells, since integer half plus one must be 3.
        key(input, KeyCodes.KEY_DOWN, false, true);
        final Element popup = byId("start-popup");
        assertEquals(3, popup.getElementsByTagName("table").getItem(0).getElementsByTagName("td").getLength() / 2 + 1);
        // The test fails unless finishTest runs within 5000 ms; the popup is checked in a deferred
        // command.
        delayTestFinish(5000);
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                key(Events.find(popup, "TimeView"), KeyCodes.KEY_ENTER);
                assertNull(byId("start-popup"));
                assertEquals("09:45 AM", input(field.getElement()).getPropertyString("value"));
                assertEquals(9, field.getAbsoluteDate().getHours());
                // The popup keeps the field's day, so taking the same time again changes nothing.
                assertEquals("2021-02-04 09:45", day().format(field.getAbsoluteDate()));
                // Only the typed "2:30 pm" and the rejected "noon" were recorded: the arrow step,
                // setAbsoluteDate and the popup's Enter add nothing.
                assertEquals(2, m_values.size());
                assertEquals("invalid noon", m_values.get(1));
                finishTest();
            }
        });
    }

    public void testTimeFieldLeavesUnreadableTextToTheArrowKeys() {
        TimeInputField field = new TimeInputField();
        RootPanel.get().add(field);
        Element input = input(field.getElement());
        // The text is set without a change event, so the field never parsed it; Up on text that
        // does not read as a time changes neither text nor date.
        input.setPropertyString("value", "ab:cd PM");
        field.setCursorPos(4);
        key(input, KeyCodes.KEY_UP);
        assertEquals("ab:cd PM", input.getPropertyString("value"));
        assertNull(field.getAbsoluteDate());
    }

    public void testDateOutputShowsTheDateInItsFormat() {
        DateOutputField output = new DateOutputField(DateTimeFormat.getFormat("dd.MM.yyyy"));
        RootPanel.get().add(output);
        output.setAbsoluteDate(day().parse("2021-02-04 00:00"));
        assertEquals("04.02.2021", output.getElement().getInnerText());
        // setFormat re-renders the date already held. A relative date is shown verbatim and clears
        // the absolute one.
        output.setFormat(DateTimeFormat.getFormat("yyyy/MM/dd"));
        assertEquals("2021/02/04", output.getElement().getInnerText());
        output.setRelativeDate("-2");
        assertEquals("-2", output.getElement().getInnerText());
        assertNull(output.getAbsoluteDate());
    }
}
