/*
 * Edits a time of day in a text box that has a trigger button opening a TimePopup picker. The
 * value lives in a State holding at most one of an absolute Date or a relative-time string. Typed
 * text is parsed on value change into m_currentState; text that cannot be parsed restores the
 * snapshot taken on focus and calls the optional invalid-input handler. m_originalState is the
 * last reported value, and fireChangeEvent compares it with m_currentState, so typing, blur and
 * popup selection raise a Date ValueChangeEvent only when the value differs. Up and down arrows
 * step the hour, minute, second or AM/PM part under the cursor.
 */
package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasAllFocusHandlers;
import com.google.gwt.event.dom.client.HasKeyDownHandlers;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.PopupPanel;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.themes.ColorScheme;
import com.branerix.component.client.themes.ThemedResources;
import com.branerix.component.client.utils.AccessibilityUtils;
import com.branerix.component.client.utils.AsyncResource;
import com.branerix.component.client.utils.DateInputFieldUtils;
import com.branerix.component.client.utils.DateUtils;
import com.branerix.component.client.utils.ImageUtils;

import java.util.Date;

public class TimeInputField extends Composite implements HasId, HasColor, HasTooltip, HasAllFocusHandlers,
        Focusable, HasKeyDownHandlers, HasEnabled, HasFontSize, HasDate, HasFlexibleWidth,
        HasTextSelection, HasReadOnly, HasValueChangeHandlers<Date>, KeyDownHandler {

    private static final String STYLENAME                        = "TimeInputField";

    /**
     * Minutes per picker division used by constructors that take no granularity.
     */
    private static final int DEFAULTGRANULARITY = 15;

    /**
     * Outer widget holding the text box and trigger button; it takes clicks, the id, and the
     * enabled and read-only flags.
     */
    private final TriggerInputField m_field;

    /**
     * Inner text box that holds the displayed time text and raises the focus, blur, key and value
     * events used below.
     */
    private final TextInputField m_control;

    public interface Resources {

        /* State: enabled */
        ImageResource btn_trigger_enabled();
    }

    /**
     * {@link DefaultResources} is a default implementation of {@link Resources}.
     */
    public interface DefaultResources extends Resources, ThemedResources {
    }

    /**
     * DefaultResources - our default values.
     */
    private static final Resources DEFAULT_RESOURCES = GWT.create(DefaultResources.class);

    private final Resources m_resources;

    /**
     * Created on first open and reused afterwards; its seconds, granularity, font size and id are
     * set only when it is created.
     */
    private TimePopup m_timePopup;

    /**
     * Holds at most one value, because each setter clears the other field. Dates are copied on the
     * way in and out, so a caller changing its own Date does not alter the stored value.
     */
    private static final class State {
        private Date   m_absoluteValue;
        private String m_relativeValue;

        public State() {
            m_absoluteValue = null;
            m_relativeValue = null;
        }

        /**
         * Reads through the copying getters, so the new snapshot shares no Date with the source.
         */
        public State(State other) {
            m_absoluteValue = other.getAbsoluteDate();
            m_relativeValue = other.getRelativeDate();
        }

        public Date getAbsoluteDate() {
            return m_absoluteValue != null ? new Date(m_absoluteValue.getTime()) : null;
        }

        public String getRelativeDate() {
            return m_relativeValue;
        }

        public void setAbsoluteDate(Date date) {
            m_absoluteValue = date != null ? new Date(date.getTime()) : null;
            m_relativeValue = null;
        }

        public void setRelativeDate(String date) {
            m_relativeValue = date;
            m_absoluteValue = null;
        }

        public void clear() {
            m_absoluteValue = null;
            m_relativeValue = null;
        }

        @Override
        public boolean equals(Object other) {
            // Each field matches when both are null or both are equal, so two cleared states are
            // equal and an absolute state never equals a relative one.
            if (!(other instanceof State)) return false;
            @SuppressWarnings("cast")
            State otherState = (State) other;
            if (m_absoluteValue == null && otherState.m_absoluteValue != null) return false;
            if (m_absoluteValue != null && !m_absoluteValue.equals(otherState.m_absoluteValue)) return false;
            if (m_relativeValue == null && otherState.m_relativeValue != null) return false;
            if (m_relativeValue != null && !m_relativeValue.equals(otherState.m_relativeValue)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int absoluteHash = m_absoluteValue != null ? m_absoluteValue.hashCode() : 0;
            int relativeHash = m_relativeValue != null ? m_relativeValue.hashCode() : 0;
            // Mixes both hashes so states that are equal hash alike; a cleared state hashes to 0.
            return absoluteHash * 17 + relativeHash;
        }
    }

    /**
     * Kept so a popup created later gets the same font size.
     */
    private String m_fontSize = "";

    private boolean m_showSeconds;

    /**
     * Receives the trimmed text that failed to parse; null means no callback.
     */
    private InvalidInputHandler<String> m_invalidInputHandler = null;

    private int m_granularityOfPicker;

    /**
     * Pattern letters matched under the cursor to choose which part of the time the arrow keys
     * change.
     */
    private static final char HOUR12 = 'h';
    private static final char HOUR24 = 'H';
    private static final char MINUTE = 'm';
    private static final char SECOND = 's';
    private static final char AMPM = 'a';

    /**
     * Current value and the baseline last reported or taken on focus; fireChangeEvent fires only
     * while they differ.
     */
    private State m_currentState  = new State();
    private State m_originalState = new State();

    public TimeInputField() {
        this(DEFAULT_RESOURCES, false, DEFAULTGRANULARITY);
    }

    public TimeInputField(Resources resources) {
        this(resources, false, DEFAULTGRANULARITY);
    }

    public TimeInputField(boolean showSeconds) {
        this(showSeconds, DEFAULTGRANULARITY);
    }

    public TimeInputField(Resources resources, boolean showSeconds) {
        this(resources, showSeconds, DEFAULTGRANULARITY);
    }

    /**
     * @param granularity as per {@link TimePicker}: minutes per clock division - default 15
     */
    public TimeInputField(boolean showSeconds, int granularity) {
        this(DEFAULT_RESOURCES, showSeconds, granularity);
    }

    /**
     * @param granularity as per {@link TimePicker}: minutes per clock division - default 15
     */
    public TimeInputField(Resources resources, boolean showSeconds, int granularity) {
        // The text box is built before TriggerInputField wraps it, and initWidget runs before
        // addStyleName and setStaticAria, which both need this widget's element.
        m_resources = resources;
        m_granularityOfPicker = granularity;
        m_control = new TextInputField("");
        m_showSeconds = showSeconds;
        AsyncResource<Icon> icon = ImageUtils.createIcon(m_resources.btn_trigger_enabled(), ColorScheme.Type.TOOLBAR);
        m_field = new TriggerInputField(m_control, icon);
        initWidget(m_field);
        addStyleName(STYLENAME);
        setStaticAria();

        m_field.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                openTimePopup();
            }
        });
        m_control.addFocusHandler(new FocusHandler() {
            public void onFocus(FocusEvent event) {
                // The snapshot taken on focus is both the baseline for change events and what
                // resetState restores after invalid input.
                m_originalState = new State(m_currentState);
            }
        });
        m_control.addBlurHandler(new BlurHandler() {
            public void onBlur(BlurEvent event) {
                // Leaving the box reports any change not yet reported; with none, fireChangeEvent
                // does nothing.
                fireChangeEvent();
            }
        });
        m_control.addValueChangeHandler(new ValueChangeHandler<String>(){

            public void onValueChange(ValueChangeEvent<String> event) {
                // Trimmed so blank input such as "  " clears the value; relative text is stored as
                // typed, and anything else must parse as a time.
                String value = event.getValue().trim();
                if (value.isEmpty()) {
                    m_currentState.clear();
                } else if (DateUtils.isRelativeTime(value)) {
                    m_currentState.setRelativeDate(value);
                } else {
                    Date date = DateUtils.parseInputTime(value);
                    if (date == null) {
                        // When the snapshot holds neither value, the field is cleared.
                        resetState();
                        if (m_invalidInputHandler != null) {
                            m_invalidInputHandler.onInvalidInput(value);
                        }
                        return;
                    }
                    // Stored through setAbsoluteDate, so the box is rewritten in the display
                    // format for the parsed time.
                    setAbsoluteDate(date);
                }
                fireChangeEvent();
            }
        });
        m_control.addKeyDownHandler(this);
    }

    /**
     * The baseline is updated before firing, so a later blur or a handler that triggers another
     * check finds no pending change and the same value is not reported twice. The event carries
     * only the absolute date, which is null for relative or empty values.
     */
    private void fireChangeEvent() {
        if (!m_originalState.equals(m_currentState)) {
            m_originalState = new State(m_currentState);
            ValueChangeEvent.fire(this, getAbsoluteDate());
        }
    }

    private void openTimePopup() {
        if (m_timePopup == null) {
            // Takes the seconds and granularity settings in force at first open.
            m_timePopup = new TimePopup(true, isShowSeconds(), m_granularityOfPicker);
            m_timePopup.setFontSize(m_fontSize);
            // The popup id is the field's id plus a suffix, e.g. "start" gives "start-popup".
            m_timePopup.setId(getId() + "-popup");
            // Marks this widget's element as an auto-hide partner, so clicks on the field itself
            // do not auto-hide the popup.
            m_timePopup.addAutoHidePartner(getElement());
            m_timePopup.addCloseHandler(new CloseHandler<PopupPanel>() {
                public void onClose(CloseEvent<PopupPanel> event) {
                    closeTimePopup(event);
                }
            });
        }
        setFocus(true);
        // Starts the picker at the current absolute time, or at the present time when the value is
        // empty or relative.
        m_timePopup.setDate(m_currentState.getAbsoluteDate() != null
                ? m_currentState.getAbsoluteDate()
                : new Date());
        m_timePopup.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
            public void setPosition(int offsetWidth, int offsetHeight) {
                // Candidate x positions: just right of the field, or so the popup's right edge
                // meets the field's left edge.
                int rightPosition = getAbsoluteLeft() + getOffsetWidth();
                int leftPosition = getAbsoluteLeft() - offsetWidth;
                
                /* First assume pointing to right (or left, if RTL.)
                 * Because x is an int, -ve values will be included.
                 */
                int x = LocaleInfo.getCurrentLocale().isRTL() ? leftPosition : rightPosition;
                
                /* Adjust if the picker would be outside visible area. */
                if(x < 0 || (x + offsetWidth) > Window.getClientWidth()) {
                    
                    /* Alternatives. Which if either, have whole picker visible? */
                    int rightVisible = Window.getClientWidth() - rightPosition;
                    // Pixels of the popup that stay on screen at each candidate. Example: field
                    // left 100, width 150, popup width 200, client width 400 gives rightPosition
                    // 250 and leftPosition -100; 250+200 exceeds 400, rightVisible is 150,
                    // leftVisible is 100, neither fits, so the larger one picks x = 250.
                    int leftVisible = leftPosition + offsetWidth;
                    if(leftVisible >= offsetWidth) {
                        x = leftPosition;
                    } else if (rightVisible >= offsetWidth) {
                        x = rightPosition;
                    } else if (leftVisible > rightVisible) {
                        /* No option where picker is completely visible. */
                        x = leftPosition;
                    } else if (rightVisible > leftVisible) {
                        x = rightPosition;
                    }
                    /* if equal, leave x intact: Base position default is right (or left for RTL).*/
                }
                // The popup's top lines up with the field's top.
                m_timePopup.setPopupPosition(x, getAbsoluteTop());
            }
        });
    }

    private void closeTimePopup(CloseEvent<PopupPanel> event) {
        // A read-only field ignores the picker's result and leaves focus as it is.
        assert m_timePopup != null;
        if (isReadOnly()) {
            return;
        }
        // An auto-close, such as a click outside, applies the picked time just as an explicit
        // accept does.
        if (event.isAutoClosed() || m_timePopup.isAccepted()) {
            Date selectedTime = m_timePopup.getDate();
            setAbsoluteDate(selectedTime);
            fireChangeEvent();
        }
        // Returns focus to the text box once the popup has closed.
        setFocus(true);
    }

    /**
     * Return whether TimeInputField is configured to display seconds
     * as part of the time.
     *
     * @return show seconds.
     */
    public boolean isShowSeconds(){
        return m_showSeconds;
    }

    public Date getAbsoluteDate() {
        return m_currentState.getAbsoluteDate();
    }

    public String getRelativeDate() {
        return m_currentState.getRelativeDate();
    }

    public void setAbsoluteDate(Date date) {
        m_currentState.setAbsoluteDate(date);
        // Null shows as empty text; otherwise the current display format is used. The box is
        // written only when its text differs, and with events off, so the value-change handler
        // does not run again.
        String text = date == null ? "" : DateUtils.getTimeDisplayFormat(m_showSeconds).format(date);
        if (!m_control.getValue().equals(text)) {
            m_control.setValue(text, false);
        }
    }

    public void setRelativeDate(String date) {
        m_currentState.setRelativeDate(date);
        // Written with events off, like setAbsoluteDate, so no value-change handling runs.
        if (!m_control.getValue().equals(date)) {
            m_control.setValue(date, false);
        }
    }

    /**
     * Restores whichever value the focus snapshot holds, preferring the absolute one, which leaves
     * the current state equal to the baseline.
     */
    private void resetState() {
        if (m_originalState.getAbsoluteDate() != null) {
            setAbsoluteDate(m_originalState.getAbsoluteDate());
        } else if (m_originalState.getRelativeDate() != null) {
            setRelativeDate(m_originalState.getRelativeDate());
        } else {
            setAbsoluteDate(null);
        }
    }

    @Override
    public void setTooltip(String text) {
        Tooltip.setTooltip(this, text);
    }

    public void setId(String id) {
        // The id goes on the outer field; the popup's id is derived from it when the popup is
        // created.
        m_field.setId(id);
    }

    public String getId() {
        return m_field.getId();
    }

    public void setForegroundColor(String color) {
        m_control.setForegroundColor(color);
    }

    public void setBackgroundColor(String color) {
        m_control.setBackgroundColor(color);
    }

    /**
     * @param granularity as per {@link TimePicker}: minutes per clock division
     */
   public void setGranularityOfPicker(int granularity) {
        // Takes effect only for a popup not yet created, as the popup gets its granularity at
        // creation.
        this.m_granularityOfPicker = granularity;
    }

   /**
   * Set whether this field should display seconds.
   *
   * @param showSeconds show seconds
   */
    public void setShowSeconds(boolean showSeconds) {
        // Changes the format used by later formatting and parsing steps; text already shown is not
        // reformatted, and an existing popup and the ARIA label keep the earlier setting.
        this.m_showSeconds = showSeconds;
    }

    /**
     * @return granularity as per {@link TimePicker}: minutes per clock division
     */
    public int getGranularityOfPicker() {
        return m_granularityOfPicker;
    }

    public boolean getShowSeconds() {
        return m_showSeconds;
    }

    public HandlerRegistration addFocusHandler(FocusHandler handler) {
        // Focus and blur handlers attach to the inner text box, so its events are the ones
        // delivered.
        return m_control.addFocusHandler(handler);
    }

    public HandlerRegistration addBlurHandler(BlurHandler handler) {
        return m_control.addBlurHandler(handler);
    }

    public int getTabIndex() {
        return m_control.getTabIndex();
    }

    public void setAccessKey(char key) {
        m_control.setAccessKey(key);
    }

    public void setFocus(boolean focus) {
        m_control.setFocus(focus);
    }

    public void setTabIndex(int index) {
        m_control.setTabIndex(index);
    }

    public HandlerRegistration addKeyDownHandler(KeyDownHandler handler) {
        return m_control.addKeyDownHandler(handler);
    }

    public boolean isEnabled() {
        return m_control.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        m_control.setEnabled(enabled);
        // Both are switched so the trigger button follows the text box.
        m_field.setEnabled(enabled);
    }

    public boolean isReadOnly() {
        return m_control.isReadOnly();
    }

    public void setReadOnly(boolean readOnly) {
        m_control.setReadOnly(readOnly);
        m_field.setReadOnly(readOnly);
    }

    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Date> handler) {
        // Registered on this composite, these get the Date events from fireChangeEvent, apart from
        // the String events of the inner text box.
        return addHandler(handler, ValueChangeEvent.getType());
    }

    public void setCursorPos(int pos) {
        m_control.setCursorPos(pos);
    }

    public int getCursorPos() {
        return m_control.getCursorPos();
    }

    public String getSelectedText() {
        return m_control.getSelectedText();
    }

    public int getSelectionLength() {
        return m_control.getSelectionLength();
    }

    public void setSelectionRange(int pos, int length) {
        m_control.setSelectionRange(pos, length);
    }

    public void selectAll() {
        m_control.selectAll();
    }

    public boolean hasAmPm() {
        // True when the current display pattern contains the 'a' letter; with no format it is
        // false.
        DateTimeFormat format = DateUtils.getTimeDisplayFormat(m_showSeconds);
        if (format != null) {
            return format.getPattern().indexOf('a') != -1;
        }
        return false;
    }

    public void onKeyDown(KeyDownEvent event) {
        // Read-only blocks both opening the popup and stepping values with arrows.
        if (isReadOnly()) {
            return;
        }
        // Support displayed highlighted portion of time string using up and down arrow keys
        int keyCode = event.getNativeEvent().getKeyCode();
        // Alt+Down opens the popup; it then reaches the arrow check below, where the held Alt key
        // prevents stepping.
        if (keyCode == KeyCodes.KEY_DOWN && event.isAltKeyDown()) {
            // Open popup
            openTimePopup();
        }

        if (keyCode == KeyCodes.KEY_UP || keyCode == KeyCodes.KEY_DOWN) {
            // Ignore shift, ctrl, alt, or meta modified keys
            if (!event.isShiftKeyDown() && !event.isControlKeyDown() && !event.isAltKeyDown() && !event.isMetaKeyDown() && !m_control.isAllContentSelected()) {
                DateTimeFormat timeFormat = DateUtils.getTimeDisplayFormat(m_showSeconds);
                Date newDate;
                String timeText = m_control.getValue();
                if (!DateUtils.isRelativeTime(timeText)) {
                    int cursorPosition = m_control.getCursorPos();
                    // Finds which of the five pattern letters lies under the cursor; a space means
                    // the cursor is on none of them.
                    DateInputFieldUtils util = new DateInputFieldUtils(timeFormat.getPattern(), new char[] {HOUR12, HOUR24, MINUTE, SECOND, AMPM});
                    char timeCharMatched = util.match(m_control.getValue(), cursorPosition);

                    if (timeCharMatched != ' ') {
                        Date date = DateUtils.parseInputTime(timeText);
                        // Text that no longer parses swallows the key and changes nothing.
                        if (date == null) {
                            event.preventDefault();
                            event.stopPropagation();
                            return;
                        }
                        // newDate is the same object as date and is changed in place.
                        newDate  = date;
                        // Roll the date value up or down based on the pattern character that is highlighted.
                        if (timeCharMatched == HOUR12 || timeCharMatched == HOUR24 || timeCharMatched == AMPM) {
                            int hours = date.getHours();
                            int newHours;
                            if (timeCharMatched == AMPM) {
                                // The AM/PM part moves 12 hours whichever arrow is pressed: hour 9
                                // with "AM" in the text becomes 21, otherwise 12 is taken off.
                                newHours = timeText.contains("AM") ? hours + 12 : hours - 12;
                            } else {
                                // java.util.Date is lenient, so out-of-range hours roll over, e.g.
                                // stepping down from hour 0 sets -1, which becomes 23 of the day
                                // before.
                                newHours = keyCode == KeyCodes.KEY_UP ? ++hours : --hours;
                            }
                            newDate.setHours(newHours);
                        } else if (timeCharMatched == MINUTE) {
                            int minute = date.getMinutes();
                            minute = keyCode == KeyCodes.KEY_UP ? ++minute : --minute;
                            // Minutes carry the same way, e.g. 59 stepped up gives 60, which
                            // becomes minute 0 of the next hour.
                            newDate.setMinutes(minute);
                        } else if (timeCharMatched == SECOND) {
                            int second = date.getSeconds();
                            second = keyCode == KeyCodes.KEY_UP ? ++second : --second;
                            // Seconds likewise, e.g. 0 stepped down becomes 59 of the previous
                            // minute.
                            newDate.setSeconds(second);
                        }
                        // Update the value and reselect the appropriate highlighted area.
                        setAbsoluteDate(newDate);

                        timeText = m_control.getValue();
                        // Reads the reformatted text, then finds the same part again from the old
                        // cursor position; the result is a start and length, or null when nothing
                        // is found.
                        int selection[] = util.getSelectPart(timeText, cursorPosition, timeCharMatched);
                        if (selection != null) {
                            m_control.setSelectionRange(selection[0], selection[1]);
                        }
                    }
                    // Consumed for any absolute time text, even when no part matched, so the arrow
                    // does not move the caret.
                    event.preventDefault();
                    event.stopPropagation();
                }
            }
        }
    }

    public void setFontSize(String size) {
        // Cached for a popup created later; a popup that already exists keeps its earlier size.
        m_fontSize = size;
        getElement().getStyle().setProperty("fontSize", size);
    }

    public String getFontSize() {
        return getElement().getStyle().getProperty("fontSize");
    }

    /**
     * Set invalid input handler.
     *
     * @param handler invalid input handler
     */
    public void setInvalidInputHandler(InvalidInputHandler<String> handler) {
        m_invalidInputHandler = handler;
    }

    private void setStaticAria() {
        // Sets no ARIA roles or labels when accessibility support is turned off.
        if (!AccessibilityUtils.getAriaEnabled()) {
            return;
        }
        // The wrapper is marked presentational and the button hidden from assistive technology, so
        // only the text box is announced.
        Roles.getPresentationRole().set(getElement());
        m_field.setButtonAriaHidden(true);
        String format = DateUtils.getTimeDisplayFormat(m_showSeconds) != null ? DateUtils.getTimeDisplayFormat(m_showSeconds).getPattern() : "";
        // The label combines the localized field name and "Format" text with the pattern chosen by
        // the seconds setting at construction.
        String ariaLabel =  LabelConstants.INSTANCE.TimeInputField() + ", " + LabelConstants.INSTANCE.Format() + " " + format;
        Roles.getApplicationRole().setAriaLabelProperty(m_control.getElement(), ariaLabel);
    }
}
