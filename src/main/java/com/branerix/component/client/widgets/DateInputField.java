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
import com.google.gwt.user.datepicker.client.CalendarUtil;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.themes.ColorScheme;
import com.branerix.component.client.themes.ThemedResources;
import com.branerix.component.client.utils.AccessibilityUtils;
import com.branerix.component.client.utils.AsyncResource;
import com.branerix.component.client.utils.DateInputFieldUtils;
import com.branerix.component.client.utils.DateUtils;
import com.branerix.component.client.utils.ImageUtils;

import java.util.Date;

/**
 * Date input field.
 * 
 */
public class DateInputField extends Composite implements HasId,
        HasColor, HasTooltip, HasAllFocusHandlers, Focusable, HasKeyDownHandlers,
        HasEnabled, HasDate, HasFlexibleWidth, HasTextSelection, HasReadOnly,
        HasValueChangeHandlers<Date>, KeyDownHandler, HasFontSize {

    /**
     * Default resources.
     */
    private static final Resources DEFAULT_RESOURCES = GWT
            .create(DefaultResources.class);

    /** Style name. */
    private static final String STYLENAME = "DateInputField";

    /** Resources. */
    private final Resources m_resources;

    /** Widget. */
    private final TriggerInputField m_field;

    /**
     * State of the field.
     * 
     * 
     */
    private static final class State {
        /** Absolute date value. */
        private Date m_absoluteValue;
        /** Relative date value. */
        private String m_relativeValue;

        /**
         * Constructor.
         */
        public State() {
            m_absoluteValue = null;
            m_relativeValue = null;
        }

        /**
         * Copy Constructor.
         * 
         * @param other
         *            other state
         */
        public State(State other) {
            // This goes through the getters, so the snapshot owns its own Date copy and later
            // edits to the current state can't alter it.
            m_absoluteValue = other.getAbsoluteDate();
            m_relativeValue = other.getRelativeDate();
        }

        /**
         * Getter.
         * 
         * @return absolute date value
         */
        public Date getAbsoluteDate() {
            // Date is mutable, so the stored value is copied on the way in and out; callers can't
            // change the state through a Date they passed or received.
            return (m_absoluteValue != null) ? new Date(m_absoluteValue
                    .getTime()) : m_absoluteValue;
        }

        /**
         * Getter.
         * 
         * @return relative date value
         */
        public String getRelativeDate() {
            return m_relativeValue;
        }

        /**
         * Set absolute date value.
         * 
         * @param date
         *            date
         */
        public void setAbsoluteDate(Date date) {
            // At most one of the two values is non-null. Setting either one clears the other, and
            // clear() empties both.
            m_absoluteValue = (date != null) ? new Date(date.getTime()) : null;
            m_relativeValue = null;
        }

        /**
         * Set relative date value.
         * 
         * @param date
         *            date
         */
        public void setRelativeDate(String date) {
            m_relativeValue = date;
            m_absoluteValue = null;
        }

        /** Clear the state. */
        public void clear() {
            m_absoluteValue = null;
            m_relativeValue = null;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof State)) {
                return false;
            }
            State otherState = (State) other;

            // Compare absolute values
            if (m_absoluteValue == null && otherState.m_absoluteValue != null) {
                return false;
            }
            // Both fields are compared null-safely, so two empty states are equal and
            // fireChangeEvent stays quiet when nothing was entered.
            if (m_absoluteValue != null
                    && !m_absoluteValue.equals(otherState.m_absoluteValue)) {
                return false;
            }

            // Compare relative values
            if (m_relativeValue == null && otherState.m_relativeValue != null) {
                return false;
            }
            if (m_relativeValue != null
                    && !m_relativeValue.equals(otherState.m_relativeValue)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // This is consistent with equals: equal states hash their fields equally, and a null
            // field contributes 0.
            return (m_absoluteValue == null ? 0 : m_absoluteValue.hashCode()) * 17
                    + (m_relativeValue == null ? 0 : m_relativeValue.hashCode());
        }
    }

    /**
     * Resources interface.
     * 
     * 
     */
    public static interface DefaultResources extends Resources, ThemedResources {
    }

    /**
     * Resources interface.
     * 
     * 
     */
    public static interface Resources {
        /** Trigger button icon. 
         * @return resource */
        ImageResource btn_trigger_enabled();
    }

    /** Text control. */
    private final TextInputField m_control = new TextInputField();

    /** Invalid input handler. */
    private InvalidInputHandler<String> m_invalidInputHandler = null;

    /** Calendar popup. */
    private CalendarPopup m_calendar = null;

    /** Font size for this widget. */
    private String m_fontSize = "";

    /** Current state. */
    private State m_currentState = new State();

    /** Original state when focus received. */
    private State m_originalState = new State();

    /** Day character. */
    private static final char DAY = 'd';
    /** Month character. */
    private static final char MONTH = 'M';
    /** Year character. */
    private static final char YEAR = 'y';

    /** Flag to enable relative date value to be converted to an absolute date. */
    private boolean m_relativeDateEnabled = false;

    /** Flag to indicate whether calendar should include week numbers. */
    private boolean m_showWeekNumbers = true;

    /** Constructor. */
    public DateInputField() {
        this(DEFAULT_RESOURCES);
    }

    /**
     * Constructor.
     * 
     * @param resources
     *            resources to use
     */
    public DateInputField(Resources resources) {
        m_resources = resources;

        final AsyncResource<Icon> icon = ImageUtils.createIcon(
                m_resources.btn_trigger_enabled(),
                ColorScheme.Type.TOOLBAR);
        m_field = new TriggerInputField(m_control, icon);
        initWidget(m_field);
        addStyleName(STYLENAME);
        setStaticAria();

        m_field.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                openCalendarPopup();
            }
        });

        // hook up focus handler
        m_control.addFocusHandler(new FocusHandler() {
            // The snapshot taken on focus is the baseline fireChangeEvent compares against, so a
            // value edited and restored within one focus session fires nothing.
            @Override
            public void onFocus(FocusEvent event) {
                // Be aware of when focus is received
                m_originalState = new State(m_currentState);
            }
        });

        // hook up blur handler
        m_control.addBlurHandler(new BlurHandler() {
            // Blur and the value-change handler both call fireChangeEvent; the snapshot comparison
            // limits this to one event per actual change.
            @Override
            public void onBlur(BlurEvent event) {
                // Fire a change event when the control loses focus
                fireChangeEvent();
            }
        });

        // hook up change handler
        m_control.addValueChangeHandler(new ValueChangeHandler<String>() {
            @Override
            public void onValueChange(ValueChangeEvent<String> event) {
                String value = event.getValue().trim();
                // Blank text clears the state, which is reported as a change to null.
                if (value.isEmpty()) {
                    m_currentState.clear();
                } else {
                    if (DateUtils.isRelativeDate(value)) {
                        // Set relative date value
                        m_currentState.setRelativeDate(value);

                        // setAbsoluteDate clears the relative value just stored. With this flag
                        // on, the state keeps only the computed date and the text shows it in
                        // display format.
                        if (m_relativeDateEnabled) {
                            // Determine the absolute value of the relative date
                            setAbsoluteDate(determineAbsoluteDate(value));
                        }
                    } else {
                        Date date = DateUtils.parseInputDate(value);
                        if (date == null) {
                            // Invalid input. Reset and abort the change
                            resetState();
                            // The rollback target is the state captured at focus, and the handler
                            // receives the trimmed text.
                            if (m_invalidInputHandler != null) {
                                m_invalidInputHandler.onInvalidInput(value);
                            }
                            return;
                        }
                        setAbsoluteDate(date);
                    }
                }
                fireChangeEvent();
            }
        });

        m_control.addKeyDownHandler(this);
    }

    /**
     * Enable the ability to show a relative date converted to an absolute date.
     * 
     * @param enabled
     *            true to enable, false to disable
     */
    public void setRelativeDateEnabled(boolean enabled) {
        // This affects only text entered after the call; values already stored are not converted.
        m_relativeDateEnabled = enabled;
    }

    /**
     * Determine the absolute date value for the given relative date value.
     * 
     * @param value
     *            relative date value
     * @return new date
     */
    private Date determineAbsoluteDate(String value) {
        // Parse days from relative value.
        int days = Integer.parseInt(value.substring(1));

        // Add/subtract days
        Date date = new Date();
        // The first character gives the sign, and any character other than '+' subtracts. Example:
        // "+3" gives now plus three days and "-2" gives now minus two, keeping the current time of
        // day. Non-integer text after the sign throws NumberFormatException.
        CalendarUtil.addDaysToDate(date, value.startsWith("+") ? days : -days);

        return date;
    }

    /** Fire a change event if the value has actually changed. */
    private void fireChangeEvent() {
        // Listeners receive getAbsoluteDate(). It is null when the state is cleared or holds only
        // a relative date, so a change between two relative values arrives as null.
        if (!m_originalState.equals(m_currentState)) {
            // Remember the new state so listeners won't be called again
            m_originalState = new State(m_currentState);

            // Value has changed. Fire an event
            ValueChangeEvent.fire(DateInputField.this, getAbsoluteDate());
        }
    }

    /** Open the calendar popup. */
    private void openCalendarPopup() {
        // The popup is created on first open. The id, font size and week-number setting are read
        // only here, so later changes to them don't reach an existing popup.
        if (m_calendar == null) {
            // Create the calendar on demand
            m_calendar = new CalendarPopup(getId() + "-popup", true, m_showWeekNumbers);
            m_calendar.setFontSize(m_fontSize);
            // As an auto-hide partner, the field can be clicked without auto-closing the popup.
            m_calendar.addAutoHidePartner(getElement());
            m_calendar.addCloseHandler(new CloseHandler<PopupPanel>() {
                @Override
                public void onClose(CloseEvent<PopupPanel> event) {
                    closeCalendarPopup(event);
                }
            });
        }
        setFocus(true);

        // Set the date
        m_calendar
                .setDate(m_currentState.getAbsoluteDate() != null ? m_currentState
                        .getAbsoluteDate() : new Date());

        // Open the calendar relative to the date input field
        m_calendar.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
            @Override
            public void setPosition(int offsetWidth, int offsetHeight) {
                // Example (left-to-right): field at left 100 with width 150, popup width 200,
                // client width 400. This gives rightPosition 250 and leftPosition -100. Since 250
                // + 200 exceeds 400, rightVisible is 150 and leftVisible is 100. Neither side fits
                // fully and the right shows more, so x stays 250.
                int rightPosition = getAbsoluteLeft() + getOffsetWidth();
                int leftPosition = getAbsoluteLeft() - offsetWidth;
                int x = LocaleInfo.getCurrentLocale().isRTL()
                        ? leftPosition : rightPosition;

                if (x < 0 || x + offsetWidth > Window.getClientWidth()) {
                    // Popup goes off the screen
                    int rightVisible = Window.getClientWidth() - rightPosition;
                    int leftVisible = leftPosition + offsetWidth;
                    // When both sides are equally visible, no branch applies and x keeps the
                    // locale-based choice.
                    if (leftVisible >= offsetWidth) {
                        // Completely shown on left
                        x = leftPosition;
                    } else if (rightVisible >= offsetWidth) {
                        // Completely shown on right
                        x = rightPosition;
                    } else if (leftVisible > rightVisible) {
                        // Left is more visible
                        x = leftPosition;
                    } else if (rightVisible > leftVisible) {
                        // Right is more visible
                        x = rightPosition;
                    }
                }
                // Only x is adjusted; the popup's top is aligned with the field's top.
                m_calendar.setPopupPosition(x, getAbsoluteTop());
            }
        });
    }

    /**
     * Close handler for the calendar popup.
     * 
     * @param event
     *            calendar close event
     */
    private void closeCalendarPopup(
            CloseEvent<PopupPanel> event) {
        assert m_calendar != null;
        
        // In read-only mode a date picked in the calendar is discarded.
        if (isReadOnly()) {
            return;
        }
        
        // Read the date from the calendar
        if (!event.isAutoClosed()) {
            // Only an explicit close takes the calendar date; an auto-close, such as a click
            // outside, leaves the value untouched.
            setAbsoluteDate(m_calendar.getDate());

            // Fire a change event immediately
            fireChangeEvent();
        }
        setFocus(true);
    }

    @Override
    public void setCursorPos(int pos) {
        m_control.setCursorPos(pos);
    }

    @Override
    public int getCursorPos() {
        return m_control.getCursorPos();
    }

    @Override
    public String getSelectedText() {
        return m_control.getSelectedText();
    }

    @Override
    public int getSelectionLength() {
        return m_control.getSelectionLength();
    }

    @Override
    public void setSelectionRange(int pos, int length) {
        m_control.setSelectionRange(pos, length);
    }

    @Override
    public void selectAll() {
        m_control.selectAll();
    }

    @Override
    public void setTooltip(String text) {
        Tooltip.setTooltip(this, text);
    }

    @Override
    public void setForegroundColor(String color) {
        m_control.setForegroundColor(color);
    }

    @Override
    public void setBackgroundColor(String color) {
        m_control.setBackgroundColor(color);
    }

    public String getForegroundColor() {
        return m_control.getForegroundColor();
    }

    @Override
    public HandlerRegistration addFocusHandler(FocusHandler handler) {
        return m_control.addFocusHandler(handler);
    }

    @Override
    public HandlerRegistration addBlurHandler(BlurHandler handler) {
        return m_control.addBlurHandler(handler);
    }

    @Override
    public int getTabIndex() {
        return m_control.getTabIndex();
    }

    @Override
    public void setAccessKey(char key) {
        m_control.setAccessKey(key);
    }

    @Override
    public void setFocus(boolean focused) {
        m_control.setFocus(focused);
    }

    @Override
    public void setTabIndex(int index) {
        m_control.setTabIndex(index);
    }

    @Override
    public HandlerRegistration addKeyDownHandler(KeyDownHandler handler) {
        return m_control.addKeyDownHandler(handler);
    }

    @Override
    public boolean isReadOnly() {
        return m_control.isReadOnly();
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        m_control.setReadOnly(readOnly);
        m_field.setReadOnly(readOnly);
    }

    @Override
    public void setAbsoluteDate(Date date) {
        // This does not fire a change event itself. While the field has focus, the new value is
        // reported on the next blur if it differs from the focus-time snapshot.
        m_currentState.setAbsoluteDate(date);

        String text = (date == null) ? "" : DateUtils.getDateDisplayFormat()
                .format(date);

        // The text is written with events suppressed, so the value-change handler above is not
        // triggered by it.
        if (!m_control.getValue().equals(text)) {
            // Only update the text if it is different than what is displayed
            m_control.setValue(text, false);
        }
    }

    @Override
    public void setRelativeDate(String date) {
        m_currentState.setRelativeDate(date);

        if (!m_control.getValue().equals(date)) {
            // Only update the text if it is different than what is displayed
            m_control.setValue(date, false);
        }
    }

    /** Reset the state to the original value. */
    private void resetState() {
        // The absolute value is checked first, though a State never holds both values.
        if (m_originalState.getAbsoluteDate() != null) {
            setAbsoluteDate(m_originalState.getAbsoluteDate());
        } else if (m_originalState.getRelativeDate() != null) {
            setRelativeDate(m_originalState.getRelativeDate());
        } else {
            setAbsoluteDate(null);
        }
    }

    @Override
    public Date getAbsoluteDate() {
        return m_currentState.getAbsoluteDate();
    }

    @Override
    public String getRelativeDate() {
        return m_currentState.getRelativeDate();
    }

    @Override
    public void setId(String id) {
        m_field.setId(id);
    }

    @Override
    public String getId() {
        return m_field.getId();
    }

    @Override
    public boolean isEnabled() {
        return m_field.isEnabled();
    }

    @Override
    public void setEnabled(boolean enabled) {
        m_field.setEnabled(enabled);
        m_control.setEnabled(enabled);
    }

    @Override
    public HandlerRegistration addValueChangeHandler(
            ValueChangeHandler<Date> handler) {
        // Handlers register on this composite rather than on the text control, so they receive
        // Date values from fireChangeEvent instead of raw text events.
        return addHandler(handler, ValueChangeEvent.getType());
    }

    @Override
    public void onKeyDown(KeyDownEvent event) {
        if (isReadOnly()) {
            return;
        }

        final int keyCode = event.getNativeKeyCode();

        // Only a bare Up or Down steps the date. With any modifier, or with the whole text
        // selected, the key keeps its default behaviour. Alt+Down alone is the one modified
        // combination handled here, and it opens the calendar.
        if ((keyCode != KeyCodes.KEY_UP && keyCode != KeyCodes.KEY_DOWN)
                || event.isControlKeyDown() || event.isShiftKeyDown()
                || event.isAltKeyDown() || event.isMetaKeyDown()
                || m_control.isAllContentSelected()) {
            if (keyCode == KeyCodes.KEY_DOWN && event.isAltKeyDown()
                    && !event.isShiftKeyDown() && !event.isControlKeyDown()
                    && !event.isMetaKeyDown()) {
                // Open the calendar popup on alt+down
                openCalendarPopup();
                event.preventDefault();
                event.stopPropagation();
            }
            // Ignore other keys, modifier keys or entire field is selected
            return;
        }

        String dateText = m_control.getValue();
        if (dateText == null || dateText.isEmpty()) {
            // no value specified
            return;
        }

        if (DateUtils.isRelativeDate(dateText)) {
            // ignore relative dates
            return;
        }

        // Retrieve the date format
        DateTimeFormat displayFormat = DateUtils
                .getDateDisplayFormat();

        // The display format is tried first. Other accepted input is reformatted into the display
        // layout so the cursor can be matched against the display pattern's parts.
        Date date = null;
        try {
            date = displayFormat.parse(dateText);
        } catch (IllegalArgumentException ex) {
            // ignore exception
        }

        if (date == null) {
            // Some other input was specified. Attempt to parse it.
            date = DateUtils.parseInputDate(dateText);
            if (date == null) {
                // Unparseable input
                return;
            }
            dateText = displayFormat.format(date);
        }

        // Retrieve the cursor position
        int cursorPosition = m_control
                .getCursorPos();

        // Find which part of the date the cursor is and move it
        DateInputFieldUtils util = new DateInputFieldUtils(
                displayFormat.getPattern(), new char[] {DAY, MONTH, YEAR });

        char dateCharMatched = util.match(dateText, cursorPosition);
        // A space means the cursor is on no day, month or year part; the key is still consumed
        // below.
        if (dateCharMatched != ' ') {
            // Increment the part of the date that was matched
            date = displayFormat.parse(dateText);

            final int sign = keyCode == KeyCodes.KEY_UP ? 1 : -1;
            switch (dateCharMatched) {
            case DAY:
                CalendarUtil.addDaysToDate(date, 1 * sign);
                break;
            case MONTH:
                CalendarUtil.addMonthsToDate(date, 1 * sign);
                break;
            case YEAR:
                // A year step is twelve months, handled by the same month arithmetic.
                CalendarUtil.addMonthsToDate(date, 12 * sign);
                break;
            default:
                assert false;
                break;
            }

            // This updates the state and text but fires nothing; the change is reported on blur.
            setAbsoluteDate(date);

            // Move the cursor back to the part of the date that was matched
            dateText = m_control.getValue();

            // The selection is {start, length}, matching setSelectionRange, and is recomputed on
            // the reformatted text.
            int[] selection = util.getSelectPart(dateText, cursorPosition,
                    dateCharMatched);
            if (selection != null) {
                // Select the part of the date that was changed
                m_control.setSelectionRange(selection[0], selection[1]);
            }
        }

        // Up and Down are consumed whenever they reach this point, even if no part matched, so the
        // caret doesn't move and enclosing widgets don't see the key.
        event.preventDefault();
        event.stopPropagation();
    }

    @Override
    public void setFontSize(String size) {
        // Stored for the calendar, which reads it only when first created.
        m_fontSize = size;
        getElement().getStyle().setProperty("fontSize", size);
    }

    @Override
    public String getFontSize() {
        return getElement().getStyle().getProperty("fontSize");
    }

    /**
     * Set the handler called for input that cannot be parsed as a date.
     * 
     * @param handler
     *            invalid input handler
     */
    public void setInvalidInputHandler(InvalidInputHandler<String> handler) {
        m_invalidInputHandler = handler;
    }

    /**
     * Set Static Aria Attributes.
     */
    private void setStaticAria() {
        // Runs once from the constructor, so the format pattern in the label is fixed at that
        // time.
        if (!AccessibilityUtils.getAriaEnabled()) {
            // If Aria is not enabled, don't set static Aria attributes
            return;
        }

        // Add date format
        String format = (DateUtils.getDateDisplayFormat() != null) 
                ? DateUtils.getDateDisplayFormat().getPattern() : "";
        String ariaLabel = LabelConstants.INSTANCE.DateInputField() + ", " 
           + LabelConstants.INSTANCE.Format() + " " + format;

        // Set Aria Attributes
        Roles.getPresentationRole().set(getElement());
        // The label goes on the inner input, which receives focus; the wrapper is
        // presentation-only and the trigger button is hidden from assistive technology.
        Roles.getApplicationRole().setAriaLabelProperty(m_control.getElement(), ariaLabel);
        m_field.setButtonAriaHidden(true);
    }
    
    /**
     * Enable/Disable week numbers.
     * 
     * @param a_enabled true to enable, false to disable
     */
    public void setWeekNumberingEnabled(boolean a_enabled) {
        // Read only when the calendar is first created, so it must be set before the first open.
        m_showWeekNumbers = a_enabled;
    }
}
