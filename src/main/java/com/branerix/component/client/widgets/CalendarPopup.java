/*
 * Runs a popup date picker with two views over one shared, mutable date: a grid of days for one
 * month and a month/year selector. Each date change either edits m_date in place and passes it to
 * setDate, or passes a new date to setDate. setDate then moves the calendar model to that month
 * and redraws both views, so neither view holds its own copy of the selection. The popup captures
 * the date when it is loaded, and Cancel or Escape restore it. Keyboard handlers on focus panels
 * let arrows, page keys, Tab and Escape drive the selection; a day click, Today or Enter commits
 * it and hides the popup.
 */
package com.branerix.component.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.datepicker.client.CalendarModel;
import com.google.gwt.user.datepicker.client.CalendarUtil;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.themes.ThemedResources;
import com.branerix.component.client.utils.CalendarUtils;
import com.branerix.component.client.widgets.windows.PopupWindow;

import java.util.Date;

/**
 * This widget is a specialized {@link PopupWindow} representing a calendar for the purposes of
 * choosing a date.
 * 
 */
public class CalendarPopup extends PopupWindow implements HasId, HasFontSize {

    /**
     * Defines resources for the popup.
     */
    public static interface Resources {

        /**
         * The image of the button that opens the month/year selector.
         * 
         * @return the month/year image
         */
        ImageResource btn_month_year_enabled();

        /**
         * The previous arrow image.
         * 
         * @return the previous image
         */
        ImageResource btn_prev();

        /**
         * The next arrow image.
         * 
         * @return the next image
         */
        ImageResource btn_next();        
    }

    /**
     * The default set of resources are a combination of the theme resources and the popup
     * images.
     */
    public static interface DefaultResources extends CalendarPopup.Resources, ThemedResources {
    }

    /**
     * Extends the default {@link CalendarModel} with UI specific type and methods for use with this class.
     */
    private static class InforCalendarModel extends CalendarModel {
        
        public InforCalendarModel() {
            super();
        }

        // Show abbreviated days of the week.
        @Override
        protected DateTimeFormat getDayOfWeekFormatter() {
            // The header loop later cuts this name to at most two characters.
            return DateTimeFormat.getFormat("ccc");
        }
        
        /*
         * Returns the first visible day on the current month view. The date
         * returned here is the first day of the week that contains the first
         * of the month. Override for custom start day for the week, case when
         * the week should not start from Sunday.
         */
        @Override
        public Date getCurrentFirstDayOfFirstWeek() {
            // Start the calendar month view on the first day of the month.
            Date d = super.getCurrentMonth();
            // getDay numbers days 0 for Sunday to 6 for Saturday, and it is compared directly with
            // CalendarUtils.getFirstDayOfWeek, so both must use that 0–6 scale.
            int wkDayOfMonth1st = d.getDay();

            // We start the week with 1st week of calendar.
            int start = CalendarUtils.getFirstDayOfWeek();
            if (wkDayOfMonth1st == start) {
                // Return a copy even when no shift is needed, because MonthView.update sets the
                // time on the returned date and steps it forward day by day.
                return new Date(d.getTime());
            }

            // Copy before shifting, because addDaysToDate changes the date it is given.
            d = new Date(d.getTime());
            // Offset is the number of days back to the week start, from 1 to 6 here. If the week
            // starts on Monday (1) and the 1st is a Wednesday (3), it is 2. If the 1st is a Sunday
            // (0), it is 7 - (1 - 0) = 6, so the grid starts on the previous Monday.
            int offset =
                wkDayOfMonth1st - start > 0 ? wkDayOfMonth1st - start
                    : 7 - (start - wkDayOfMonth1st);

            CalendarUtil.addDaysToDate(d, -offset);
            return d;
        }
        
    }

    /**
     * The month view.
     */
    private class MonthView extends Composite implements ClickHandler {

        private static final String STYLENAME = "MonthView";

        private static final String TOPPANEL_STYLENAME = "TopPanel";

        /**
         * Seven rows, a header then six week rows, by seven day columns, plus a leading
         * week-number column when that option is enabled.
         */
        private final Grid m_grid;

        private final Label m_monthLabel;

        private final FocusPanel m_panel = new FocusPanel();

        private boolean m_showWeekNumbers = true;

        /**
         * Builds the navigation bar, the day grid and the Cancel and Today buttons, fills the
         * fixed weekday headers once, wires the keys, then draws the current month. It relies on
         * m_resources and m_model, which the enclosing field initializers set before the outer
         * constructor body runs.
         */
        public MonthView(String id, boolean showWeekNumbers) {

            m_showWeekNumbers = showWeekNumbers;

            FlowPanel contents = new FlowPanel();
            initWidget(m_panel);
            getElement().setId(id);
            setStylePrimaryName(STYLENAME);

            FlowPanel topPanel = new FlowPanel();
            topPanel.setStylePrimaryName(TOPPANEL_STYLENAME);
            topPanel.setWidth("100%"); //$NON-NLS-1$

            Button prev = new Button(new Icon(m_resources.btn_prev()));
            prev.addStyleName("prev"); //$NON-NLS-1$
            prev.setId("prev-month"); //$NON-NLS-1$
            topPanel.add(prev);
            prev.addClickHandler(new ClickHandler() {

                public void onClick(ClickEvent event) {
                    // Prev and next move m_date one month in place and then pass it to setDate,
                    // which resyncs the model and redraws both views; addMonthsToDate clamps the
                    // day to the new month.
                    addMonthsToDate(m_date, -1);
                    setDate(m_date);
                }
            });

            Button next = new Button(new Icon(m_resources.btn_next()));
            next.addStyleName("next"); //$NON-NLS-1$
            next.setId("next-month"); //$NON-NLS-1$
            topPanel.add(next);
            next.addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent event) {
                    addMonthsToDate(m_date, 1);
                    setDate(m_date);
                }
            });

            m_monthLabel = new Label(""); //$NON-NLS-1$
            m_monthLabel.addStyleName("MonthLabel"); //$NON-NLS-1$
            topPanel.add(m_monthLabel);

            Button monthYear = new Button(new Icon(m_resources.btn_month_year_enabled()));
            monthYear.addStyleName("monthYear"); //$NON-NLS-1$
            monthYear.setId("show-months-years"); //$NON-NLS-1$
            topPanel.add(monthYear);
            monthYear.addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent event) {
                    showMonthYearSelector();
                    monthYear.reset();
                }
            });

            contents.add(topPanel);

            m_grid = new Grid(7, 7
                + (m_showWeekNumbers ? 1 : 0));
            contents.add(m_grid);

            FormButton cancel = new FormButton(LabelConstants.INSTANCE.DatePickerCancel());
            // This reads the outer popup's id, so the outer constructor must set its element id
            // before it creates this view.
            if(CalendarPopup.this.getId() != null) {
                cancel.setId(CalendarPopup.this.getId() + "-cancel"); //$NON-NLS-1$            
            }
            contents.add(cancel);
            cancel.addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent event) {
                    // Cancel restores the date captured in onLoad before closing, which drops any
                    // navigation done while the popup was open.
                    setDate(m_initialDate);
                    hide(true);
                }
            });

            FormButton today = new FormButton(LabelConstants.INSTANCE.DatePickerToday());
            if(CalendarPopup.this.getId() != null) {
                today.setId(CalendarPopup.this.getId() + "-today"); //$NON-NLS-1$            
            }
            contents.add(today);
            today.addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent event) {
                    // Today takes the current instant with its time of day, whereas a clicked cell
                    // supplies a date at midnight.
                    setDate(new Date());
                    hide();
                }
            });

            // Fill in the column headers.
            HTMLTable.CellFormatter fmt = m_grid.getCellFormatter();
            // With week numbers, column 0 holds the week number, and the shift by one puts the
            // week's first day in column 1. For a Monday start (1) firstDayInWeek is 0, and
            // columns 1–7 map to days 1..6 and then 7 % 7 = 0, which is Monday through Sunday.
            // Without week numbers it is 1, and columns 0–6 give the same days.
            int firstDayInWeek =
                CalendarUtils.getFirstDayOfWeek() - (m_showWeekNumbers ? 1 : 0);
            for (int x = m_showWeekNumbers ? 1 : 0; x < 7
                + (m_showWeekNumbers ? 1 : 0); ++x) {
                int dayInWeek = (x + firstDayInWeek) % 7;
                String dow = m_model.formatDayOfWeek(dayInWeek);

                // Keep at most two characters of the abbreviated name, and still cope with names
                // shorter than that.
                m_grid.setText(0, x, dow.substring(0, Math.min(dow.length(), 2)));
                fmt.addStyleName(0, x, "Header"); //$NON-NLS-1$
            }

            // Keys handled here are consumed so the page neither scrolls nor sees them; any other
            // key returns early and propagates as usual.
            m_panel.addKeyDownHandler(new KeyDownHandler() {

                public void onKeyDown(KeyDownEvent event) {

                    switch (event.getNativeKeyCode()) {

                    // Enter commits the highlighted day; setDate(m_date) only resyncs, since
                    // m_date already holds that day.
                    case KeyCodes.KEY_ENTER:
                        setDate(m_date);
                        hide();
                        break;

                    // Left and Right move one day and Up and Down one week, editing m_date in
                    // place and redrawing through setDate; Date arithmetic carries the change
                    // across months and years.
                    case KeyCodes.KEY_LEFT:
                        CalendarUtil.addDaysToDate(m_date, -1);
                        setDate(m_date);
                        break;

                    case KeyCodes.KEY_RIGHT:
                        CalendarUtil.addDaysToDate(m_date, 1);
                        setDate(m_date);
                        break;

                    // PageDown and PageUp move one month, or one year (12 months) with Shift; the
                    // day is clamped, so the 31st moved to a 30-day month lands on the 30th.
                    case KeyCodes.KEY_PAGEDOWN:
                        if (event.isShiftKeyDown()) {
                            addMonthsToDate(m_date, 12);
                        } else {
                            addMonthsToDate(m_date, 1);
                        }
                        setDate(m_date);
                        break;

                    case KeyCodes.KEY_PAGEUP:
                        if (event.isShiftKeyDown()) {
                            addMonthsToDate(m_date, -12);
                        } else {
                            addMonthsToDate(m_date, -1);
                        }
                        setDate(m_date);
                        break;

                    case KeyCodes.KEY_UP:
                        CalendarUtil.addDaysToDate(m_date, -7);
                        setDate(m_date);
                        break;

                    case KeyCodes.KEY_DOWN:
                        // Alt+Down opens the month/year selector instead of moving down a week.
                        if (event.isAltKeyDown()) {
                            showMonthYearSelector();
                        } else {
                            CalendarUtil.addDaysToDate(m_date, 7);
                            setDate(m_date);
                        }
                        break;

                    // Escape reverts to the date captured at load and closes the popup.
                    case KeyCodes.KEY_ESCAPE:
                        setDate(m_initialDate);
                        hide();
                        break;
                        
                    default:
                        return;
                    }

                    event.stopPropagation();
                    event.preventDefault();
                }
            });

            m_panel.add(contents);

            update();

        }

        /**
         * Redraws the label and the day cells from m_date and the model's current month, so
         * setDate must move the model before it calls this. Each call creates fresh cell labels
         * and adds or removes every style, because the same cells are reused from month to month.
         */
        private void update() {

            m_monthLabel.setText(DateTimeFormat.getFormat(
                DateTimeFormat.PredefinedFormat.YEAR_MONTH).format(m_date));

            HTMLTable.CellFormatter fmt = m_grid.getCellFormatter();
            // The model returns a fresh copy here, so it can be stepped forward below without
            // changing the model.
            Date d = m_model.getCurrentFirstDayOfFirstWeek();
            // Normalize to midnight so that each cell's stored date, and therefore a date chosen
            // by click, carries no time of day.
            d.setTime((d.getTime() / 1000) * 1000); // Truncate milliseconds.

            d.setHours(0);
            d.setMinutes(0);
            d.setSeconds(0);

            // Rows after the one that holds the month's last day are hidden. Take a 28-day month
            // whose 1st falls on the week's first day: rows 1–4 hold it exactly, and after row 4 d
            // is the 1st of the next month, so rows 5 and 6 are hidden.
            boolean hideRow = false;
            for (int y = 1; y < 7; ++y) {

                if (hideRow) {
                    m_grid.getRowFormatter().setVisible(y, false);
                    continue;
                }

                for (int x = m_showWeekNumbers ? 1 : 0; x < 7
                    + (m_showWeekNumbers ? 1 : 0); ++x) {

                    // The week number goes in column 0 and is computed from the row's first day,
                    // which d holds when x is 1.
                    if (x == 1 && m_showWeekNumbers) {
                        String weekNumber = Integer.toString(CalendarUtils.getWeekNumber(d));
                        m_grid.setText(y, x - 1, weekNumber);
                        fmt.addStyleName(y, x - 1, "WeekCell"); //$NON-NLS-1$
                    }
                    // Show the row again, since an earlier month may have hidden it.
                    m_grid.getRowFormatter().setVisible(y, true);

                    Label label =
                        new Label(m_model.formatDayOfMonth(d));
                    // Each cell label carries its own copy of the day for onClick to read, while d
                    // itself keeps advancing.
                    label.getElement().setPropertyObject(PROP_DATETIME, CalendarUtil.copyDate(d));
                    label.addDomHandler(this, ClickEvent.getType());
                    m_grid.setWidget(y, x, label);

                    if (isToday(d)) {
                        fmt.addStyleName(y, x, STYLENAME_TODAY);
                    } else {
                        fmt.removeStyleName(y, x, STYLENAME_TODAY);
                    }

                    if (isSelected(d)) {
                        fmt.addStyleName(y, x, STYLENAME_SELECTED);
                    } else {
                        fmt.removeStyleName(y, x, STYLENAME_SELECTED);
                    }

                    // Days before or after the model's current month get the OtherMonth style.
                    if (!isSameMonth(d)) {
                        fmt.addStyleName(y, x, STYLENAME_OTHERMONTH);
                    } else {
                        fmt.removeStyleName(y, x, STYLENAME_OTHERMONTH);
                    }

                    CalendarUtil.addDaysToDate(d, 1);
                }

                hideRow = !isSameMonth(d);
            }
        }

        /**
         * Handles clicks on the day labels. It ignores any source that is not a label or carries
         * no Date; otherwise it selects that day and closes the popup.
         */
        public void onClick(ClickEvent event) {

            Object eventObject = event.getSource();
            if (eventObject instanceof Label == false) {
                return;
            }

            Object propertyObject =
                ((Label) eventObject).getElement().getPropertyObject(PROP_DATETIME);
            if (propertyObject instanceof Date == false) {
                return;
            }

            setDate((Date) propertyObject);
            hide();
        }

        @Override
        protected void onAttach() {
            super.onAttach();

            // Records the date on the first attach after the last hide, because hide clears this
            // field.
            if (m_originalDate == null) {
                m_originalDate = CalendarUtil.copyDate(m_date);
            }

            // Focus is deferred until after the current browser event, once the panel is in the
            // document, so keys reach the handler without a click first.
            Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
                public void execute() {
                    m_panel.setFocus(true);
                }
            });
        }
    }

    /**
     * Adds the dependent style while focused, so a panel with primary name MonthPanel gets
     * MonthPanel-focused, and removes it on blur. The style marks which grid the arrow keys drive.
     */
    private static class CustomFocusPanel extends FocusPanel {

        public CustomFocusPanel() {

            addFocusHandler(new FocusHandler() {
                public void onFocus(FocusEvent event) {
                    addStyleDependentName("focused"); //$NON-NLS-1$
                }
            });

            addBlurHandler(new BlurHandler() {
                public void onBlur(BlurEvent event) {
                    removeStyleDependentName("focused"); //$NON-NLS-1$
                }
            });
        }
    }

    /**
     * The month/year selector.
     */
    private class MonthYearSelector extends Composite implements HasId, ClickHandler {

        private static final String STYLENAME = "MonthYearSelector";

        /**
         * Month labels store the values 1–12 here, so a 0 read in onClick means the label is not a
         * month label.
         */
        private static final String PROP_MONTH = "MonthYearSelectorPropMonth";

        private static final String PROP_YEAR = "MonthYearSelectorPropYear";
        
        private static final String STYLENAME_MONTHPANEL = "MonthPanel"; //$NON-NLS-1$

        private static final String STYLENAME_YEARPANEL = "YearPanel"; //$NON-NLS-1$

        private static final int NUM_MONTHS = 12;

        /**
         * Eight years are shown as two rows of four, and m_firstYear is the year in the top-left
         * cell.
         */
        private static final int NUM_YEARS = 8;

        private final Grid m_monthsGrid;

        private final Grid m_yearsGrid;

        private final FocusPanel m_panel = new FocusPanel();

        private final CustomFocusPanel m_monthsPanel = new CustomFocusPanel();

        private final CustomFocusPanel m_yearsPanel = new CustomFocusPanel();

        private final FocusPanel m_buttonsPanel = new FocusPanel();

        /**
         * Starting at -1 puts any year of 7 or later outside the window, so the first update
         * builds the year labels.
         */
        private int m_firstYear = -1;
        
        /**
         * Keyboard cursor stored as [column, row] in the four-column month grid; month index 5 is
         * column 1, row 1. refresh resets it from m_date.
         */
        private int[] m_selectedMonthItem = new int[2];
        
        /**
         * The same [column, row] cursor, for the two-row year grid.
         */
        private int[] m_selectedYearItem = new int[2];
        
        public MonthYearSelector(String id) {

            FlowPanel contents = new FlowPanel();
            initWidget(m_panel);
            getElement().setId(id);
            setStylePrimaryName(STYLENAME);

            m_monthsPanel.setStylePrimaryName(STYLENAME_MONTHPANEL);
            m_yearsPanel.setStylePrimaryName(STYLENAME_YEARPANEL);
            
            m_selectedMonthItem[0]  = m_date.getMonth() % 4;
            m_selectedMonthItem[1]  = m_date.getMonth() / 4;
            
            m_monthsGrid = new Grid(3, 4);
            m_yearsGrid = new Grid(2, 4);

            m_monthsPanel.add(m_monthsGrid);
            // The outer panel prevents the default action for every key, so Tab moves focus by
            // hand here. The arrows move the cursor, read that cell's month and apply it to
            // m_date, which keeps the year and clamps the day.
            m_monthsPanel.addKeyDownHandler(new KeyDownHandler() {
                public void onKeyDown(KeyDownEvent event) {

                    switch (event.getNativeKeyCode()) {

                    case KeyCodes.KEY_TAB:
                        m_yearsPanel.setFocus(true);
                        break;

                    // Left wraps to the last column of the previous row and stops at the first
                    // cell; Right does the reverse and stops at the last cell.
                    case KeyCodes.KEY_LEFT:
                        m_selectedMonthItem[0]--;
                        if (m_selectedMonthItem[0] < 0) {
                            if (m_selectedMonthItem[1] > 0) {
                                m_selectedMonthItem[1]--;
                                m_selectedMonthItem[0] = 3;
                            }else {
                                m_selectedMonthItem[0] = 0;
                            }
                        }
                        Label label = (Label) m_monthsGrid.getWidget(m_selectedMonthItem[1], m_selectedMonthItem[0]);
                        int month = label.getElement().getPropertyInt(PROP_MONTH);
                        if (month > 0) {
                            setMonthYear(m_date, month - 1, m_date.getYear() + 1900);
                            setDate(m_date);
                        }
                        break;

                    case KeyCodes.KEY_RIGHT:
                        m_selectedMonthItem[0]++;
                        if (m_selectedMonthItem[0] > 3) {
                            if (m_selectedMonthItem[1] < 2) {
                                m_selectedMonthItem[1]++;
                                m_selectedMonthItem[0] = 0;
                            } else {
                                m_selectedMonthItem[0] = 3;
                            } 
                        }
                        label = (Label) m_monthsGrid.getWidget(m_selectedMonthItem[1], m_selectedMonthItem[0]);
                        month = label.getElement().getPropertyInt(PROP_MONTH);
                        if (month > 0) {
                            setMonthYear(m_date, month - 1, m_date.getYear() + 1900);
                            setDate(m_date);
                        }
                        break;

                    // Up and Down clamp to rows 0 and 2 instead of wrapping, and Alt+Down returns
                    // to the day grid.
                    case KeyCodes.KEY_UP:
                        m_selectedMonthItem[1]--;
                        if (m_selectedMonthItem[1] < 0) {
                            m_selectedMonthItem[1] = 0;
                        }
                        label = (Label) m_monthsGrid.getWidget(m_selectedMonthItem[1], m_selectedMonthItem[0]);
                        month = label.getElement().getPropertyInt(PROP_MONTH);
                        if (month > 0) {
                            setMonthYear(m_date, month - 1, m_date.getYear() + 1900);
                            setDate(m_date);
                        }
                        break;

                    case KeyCodes.KEY_DOWN:
                        if (event.isAltKeyDown()) {
                            showMonthView();
                        }else {
                            m_selectedMonthItem[1]++;
                            if (m_selectedMonthItem[1] > 2) {
                                m_selectedMonthItem[1] = 2;
                            }
                            label = (Label) m_monthsGrid.getWidget(m_selectedMonthItem[1], m_selectedMonthItem[0]);
                            month = label.getElement().getPropertyInt(PROP_MONTH);
                            if (month > 0) {
                                setMonthYear(m_date, month - 1, m_date.getYear() + 1900);
                                setDate(m_date);
                            }
                        }
                        break;  
                    }
                }
            });

            contents.add(m_monthsPanel);

            FlowPanel buttonPanel = new FlowPanel();
            buttonPanel.setStylePrimaryName("ButtonPanel"); //$NON-NLS-1$

            Button prev = new Button(new Icon(m_resources.btn_prev()));
            prev.setId("prev-years"); //$NON-NLS-1$
            buttonPanel.add(prev);
            prev.addClickHandler(new ClickHandler() {

                public void onClick(ClickEvent event) {
                    // Scrolls the year window by one year; m_date does not change, so the selected
                    // year can leave the view until a year is picked.
                    --m_firstYear;
                    updateYears();
                    refresh();
                }
            });

            Button next = new Button(new Icon(m_resources.btn_next()));
            next.setId("next-years"); //$NON-NLS-1$
            buttonPanel.add(next);
            next.addClickHandler(new ClickHandler() {

                public void onClick(ClickEvent event) {
                    ++m_firstYear;
                    updateYears();
                    refresh();
                }
            });

            contents.add(buttonPanel);

            // Locale short month names indexed 0–11, laid out row by row, four to a row.
            String[] months = LocaleInfo.getCurrentLocale().getDateTimeFormatInfo().monthsShort();
            for (int i = 0; i < NUM_MONTHS; ++i) {
                Label label = new Label(months[i]);
                label.addDomHandler(this, ClickEvent.getType());
                label.getElement().setPropertyInt(PROP_MONTH, i + 1);
                m_monthsGrid.setWidget(i / 4, i % 4, label);
            }
            
            HTMLTable.CellFormatter fmt = m_monthsGrid.getCellFormatter();
            // At this point the cursor is m_date's month at construction. That is the present
            // month, because the outer constructor builds this selector before any setDate. The
            // cell keeps the Today style, since refresh never clears it on this grid.
            fmt.addStyleName(m_selectedMonthItem[1], m_selectedMonthItem[0], STYLENAME_TODAY);
            
            final FormButton ok = new FormButton(LabelConstants.INSTANCE.DatePickerOk());     
            if (getId() != null) {
                ok.setId(getId() + "-accept"); //$NON-NLS-1$
            }
            ok.setDefault(true);
            ok.addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent event) {
                    // The month and year are applied to m_date as soon as they are picked, so OK
                    // only resyncs and returns to the day grid.
                    setDate(m_date);
                    showMonthView();
                }
            });

            FormButton cancel = new FormButton(LabelConstants.INSTANCE.DatePickerCancel());
            if(getId() != null) {
                cancel.setId(getId() + "-cancel"); //$NON-NLS-1$            
            }
            cancel.addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent event) {
                    // Cancel reverts to the load-time date, undoing picks made here as well as
                    // earlier navigation, then returns to the day grid.
                    m_buttonsPanel.setFocus(false);
                    setDate(m_initialDate);
                    showMonthView();
                }
            });

            m_yearsPanel.add(m_yearsGrid);
            m_yearsPanel.addKeyDownHandler(new KeyDownHandler() {
                public void onKeyDown(KeyDownEvent event) {

                    switch (event.getNativeKeyCode()) {

                    // Tab moves forward to the OK button and Shift+Tab back to the months grid.
                    case KeyCodes.KEY_TAB:
                        if (event.isShiftKeyDown()) {
                            m_monthsPanel.setFocus(true);
                        } else {
                            ok.setFocus(true);
                        }
                        break;

                    // Left from the top-left cell scrolls the window back one year and picks the
                    // new first cell: a window starting at Y then starts at Y-1, and Y-1 is
                    // picked. From row 1 it wraps to the end of row 0. The cursor is set after
                    // refresh, which would otherwise move it onto m_date's year.
                    case KeyCodes.KEY_LEFT:
                        m_selectedYearItem[0]--;
                        if (m_selectedYearItem[0] < 0) {
                            if (m_selectedYearItem[1] == 0) {
                                --m_firstYear;
                                updateYears();
                                refresh();
                                m_selectedYearItem[0] = 0;
                            }else {
                                m_selectedYearItem[0]  = 3;
                            }     
                            m_selectedYearItem[1]  = 0;
                        }
                        Label label = (Label) m_yearsGrid.getWidget(m_selectedYearItem[1], m_selectedYearItem[0]);
                        int year = label.getElement().getPropertyInt(PROP_YEAR);
                        if (year > 0) {
                            setMonthYear(m_date, m_date.getMonth(), year);
                            setDate(m_date);
                        }
                        break;

                    // Right does the reverse of Left. Past the end of row 0 it goes to the start
                    // of row 1; past the last cell the window moves forward one year, and the last
                    // cell, which now holds the new last year, is picked.
                    case KeyCodes.KEY_RIGHT:
                        m_selectedYearItem[0]++;
                        if (m_selectedYearItem[0] > 3) {
                            if (m_selectedYearItem[1] == 0) {
                                m_selectedYearItem[0]  = 0;
                            } else {
                                ++m_firstYear;
                                updateYears();
                                refresh();
                                m_selectedYearItem[0] = 3;
                            }
                            m_selectedYearItem[1] = 1;                           
                        }
                        label = (Label) m_yearsGrid.getWidget(m_selectedYearItem[1], m_selectedYearItem[0]);
                        year = label.getElement().getPropertyInt(PROP_YEAR);
                        if (year > 0) {
                            setMonthYear(m_date, m_date.getMonth(), year);
                            setDate(m_date);
                        }
                        break;

                    // Up and Down only switch between the two rows, wrapping in both directions.
                    case KeyCodes.KEY_UP:
                        m_selectedYearItem[1]--;
                        if (m_selectedYearItem[1] < 0) {
                            m_selectedYearItem[1]  = 1;
                        }
                        label = (Label) m_yearsGrid.getWidget(m_selectedYearItem[1], m_selectedYearItem[0]);
                        year = label.getElement().getPropertyInt(PROP_YEAR);
                        if (year > 0) {
                            setMonthYear(m_date, m_date.getMonth(), year);
                            setDate(m_date);
                        }
                        break;
                        
                    case KeyCodes.KEY_DOWN:
                        m_selectedYearItem[1]++;
                        if(m_selectedYearItem[1] > 1) {
                            m_selectedYearItem[1]  = 0;
                        }
                        label = (Label) m_yearsGrid.getWidget(m_selectedYearItem[1], m_selectedYearItem[0]);
                        year = label.getElement().getPropertyInt(PROP_YEAR);
                        if (year > 0) {
                            setMonthYear(m_date, m_date.getMonth(), year);
                            setDate(m_date);
                        }
                        break;
                    }
                }
            });
            
            contents.add(m_yearsPanel);

            FlowPanel panel = new FlowPanel();
            panel.add(ok);
            panel.add(cancel);
            m_buttonsPanel.add(panel);
            m_buttonsPanel.addKeyDownHandler(new KeyDownHandler() {
                public void onKeyDown(KeyDownEvent event) {

                    switch (event.getNativeKeyCode()) {

                    // Tab cycles back to the months grid and Shift+Tab to the years grid; Left or
                    // Right move focus between OK and Cancel.
                    case KeyCodes.KEY_TAB:
                        if (event.isShiftKeyDown()) {
                            m_yearsPanel.setFocus(true);
                        } else {
                            m_monthsPanel.setFocus(true);
                        }
                        break;

                    case KeyCodes.KEY_LEFT:
                    case KeyCodes.KEY_RIGHT:
                        if (ok.hasFocus()) {
                            cancel.setFocus(true);
                        } else {
                            ok.setFocus(true);
                        }
                        break;

                    default:
                        return;
                    }
                }
            });

            contents.add(m_buttonsPanel);

            m_panel.add(contents);

            // Every key event reaching the outer panel is consumed here.
            m_panel.addKeyDownHandler(new KeyDownHandler() {
                public void onKeyDown(KeyDownEvent event) {

                    switch (event.getNativeKeyCode()) {

                    // Escape here reverts to the load-time date but returns to the day grid
                    // instead of closing the popup.
                    case KeyCodes.KEY_ESCAPE:
                        setDate(m_initialDate);
                        showMonthView();
                        break;

                    default:
                        break;
                    }

                    event.stopPropagation();
                    event.preventDefault();
                }
            });

            update();

        }

        public void setId(String id) {
            getElement().setId(id);
        }

        public String getId() {
            return getElement().getId();
        }

        /**
         * Replaces all eight year labels for the window that starts at m_firstYear; each label
         * carries its year for clicks and key handling.
         */
        private void updateYears() {
            for (int i = 0; i < NUM_YEARS; ++i) {
                int year = m_firstYear + i;
                Label label = new Label(String.valueOf(year));
                label.addDomHandler(this, ClickEvent.getType());
                label.getElement().setPropertyInt(PROP_YEAR, year);
                m_yearsGrid.setWidget(i / 4, i % 4, label);
            }
        }

        /**
         * Keeps the window while the selected year is inside it; otherwise the start snaps down to
         * a multiple of five. For year 1997 the start is 1995 and the window shows 1995–2002, so
         * the selected year lands in the first five cells and at least three later years are
         * visible.
         */
        public void update() {

            int selectedYear = m_date.getYear() + 1900;
            if (selectedYear < m_firstYear || selectedYear >= m_firstYear + 8) {
                m_firstYear = (selectedYear / 5) * 5;
                updateYears();
            }

            refresh();
        }

        /**
         * Restyles the cells without rebuilding the labels. It marks m_date's month and year as
         * Selected, moves both cursors onto them and marks the current calendar year as Today. If
         * the selected year is outside the window, no year cell is selected and the year cursor
         * keeps its last position.
         */
        private void refresh() {

            int selectedMonth = m_date.getMonth();
            int selectedYear = m_date.getYear() + 1900;

            HTMLTable.CellFormatter fmt = m_monthsGrid.getCellFormatter();
            for (int i = 0; i < NUM_MONTHS; ++i) {
                if (i == selectedMonth) {
                    fmt.addStyleName(i / 4, i % 4, STYLENAME_SELECTED);
                    if(m_selectedMonthItem[1] != i/4) {
                        m_selectedMonthItem[1] = i / 4;
                    }
                    if(m_selectedMonthItem[0] != i % 4) {
                        m_selectedMonthItem[0] = i % 4;
                    }
                } else {
                    fmt.removeStyleName(i / 4, i % 4, STYLENAME_SELECTED);
                }
            }

            fmt = m_yearsGrid.getCellFormatter();
            for (int i = 0; i < NUM_YEARS; ++i) {
                int year = m_firstYear + i;
                if (year == selectedYear) {
                    if(m_selectedYearItem[1] != i / 4) {
                        m_selectedYearItem[1] = i / 4;
                    }
                    if(m_selectedYearItem[0] != i % 4) {
                        m_selectedYearItem[0] = i % 4;
                    }
                     fmt.addStyleName(i / 4, i % 4, STYLENAME_SELECTED);
                } else {
                    fmt.removeStyleName(i / 4, i % 4, STYLENAME_SELECTED);
                }

                if (year == new Date().getYear() + 1900) {
                    fmt.addStyleName(i / 4, i % 4, STYLENAME_TODAY);
                } else {
                    fmt.removeStyleName(i / 4, i % 4, STYLENAME_TODAY);
                }
            }
        }

        /**
         * A label's month property is 1–12 and its year property holds the year, so the two
         * branches tell month labels from year labels; year labels below BASE_YEAR are ignored. A
         * click changes m_date but leaves this view showing until OK or Cancel is used.
         */
        public void onClick(ClickEvent event) {

            Object source = event.getSource();
            if (source instanceof Label == false) {
                return;
            }

            Label label = (Label) source;
            int month = label.getElement().getPropertyInt(PROP_MONTH);
            int year = label.getElement().getPropertyInt(PROP_YEAR);

            if (month > 0) {
                setMonthYear(m_date, month - 1, m_date.getYear() + 1900);
                setDate(m_date);
            } else if (year >= BASE_YEAR) {
                setMonthYear(m_date, m_date.getMonth(), year);
                setDate(m_date);
            }
        }

        @Override
        protected void onAttach() {

            super.onAttach();

            // Deferred so that the months grid takes focus once attached, ready for arrow keys.
            Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
                public void execute() {
                    m_monthsPanel.setFocus(true);
                }
            });
        }
    }

    /**
     * Built by GWT deferred binding from the image and theme interfaces.
     */
    private static final Resources DEFAULT_RESOURCES = GWT.create(DefaultResources.class);

    /**
     * The base year of java.util.Date, whose getYear counts from 1900; it is also the lowest year
     * a year-label click accepts.
     */
    private static final int BASE_YEAR = 1900;

    private static final String STYLENAME = "CalendarPopup";

    private static final String STYLENAME_TODAY = "Today";

    private static final String STYLENAME_SELECTED = "Selected";

    private static final String STYLENAME_OTHERMONTH = "OtherMonth";

    /**
     * Element property under which each day cell stores its Date.
     */
    private static final String PROP_DATETIME = "CalenderPopupDateTime";

    /**
     * Both views' constructors read this for their button icons, so it must be set before they are
     * built; the field initializer ensures that.
     */
    private Resources m_resources = DEFAULT_RESOURCES;

    /**
     * Its current month decides which days the grid shows, and setDate keeps it in step with
     * m_date.
     */
    private final InforCalendarModel m_model = new InforCalendarModel();

    /**
     * The one selection shared by both views. It is final and changed in place, so handlers edit
     * it and then call setDate to redraw; getDate hands out copies.
     */
    private final Date m_date = new Date();

    private Date m_originalDate = null;

    private final MonthView m_monthView;

    private final MonthYearSelector m_monthYearSelector;

    /**
     * Captured in onLoad each time the popup is loaded; Cancel and Escape restore it.
     */
    private Date m_initialDate;

    public CalendarPopup(String id) {
        // Defaults to auto-hide on and week numbers shown.
        this(id, true, true);
    }
    
    public CalendarPopup(String id, boolean autoHide, boolean showWeekNumbers) {
        super(false);

        setAutoHideEnabled(autoHide);
        // The highest z-index keeps the popup above other positioned content.
        getElement().getStyle().setZIndex(Integer.MAX_VALUE);
        // The id is set before the views are built, because MonthView derives its button ids from
        // it.
        getElement().setId(id);
        setStylePrimaryName(STYLENAME);

        m_monthView = new MonthView(id + "-month", showWeekNumbers);
        m_monthYearSelector = new MonthYearSelector(id + "-monthyear");

        // The day grid is the first view shown.
        showMonthView();
    }

    public void setId(String id) {
        getElement().setId(id);
    }

    public String getId() {
        return getElement().getId();
    }

    /**
     * Copies the time instead of keeping the caller's object. The model must move before the views
     * update, because MonthView.update reads the model's current month.
     */
    public void setDate(Date date) {
        m_date.setTime(date.getTime());
        m_model.setCurrentMonth(m_date);
        m_monthView.update();
        m_monthYearSelector.update();
    }

    public Date getDate() {
        return CalendarUtil.copyDate(m_date);
    }

    protected void showMonthView() {
        setWidget(m_monthView);
    }

    protected void showMonthYearSelector() {
        setWidget(m_monthYearSelector);
    }

    /**
     * Converts the date to a count of months from year 0, so carries across years come from the
     * division. Month 11 of year 2023 plus 1 gives 2023*12+12 = 24288, which is year 2024, month
     * 0. Month 0 of 2024 minus 1 gives 24287, which is year 2023, month 11. setMonthYear clamps
     * the day.
     */
    private void addMonthsToDate(Date date, int months) {

        if (months == 0) {
            return;
        }

        int month = date.getMonth();
        int year = date.getYear() + 1900;

        int resultMonthCount = year * 12 + month + months;
        int resultYear = resultMonthCount / 12;
        int resultMonth = resultMonthCount - (resultYear * 12);

        setMonthYear(date, resultMonth, resultYear);
    }

    /**
     * Ignores months outside 0–11. The day is cut to the target month's length, so day 31 moved to
     * a 30-day month becomes day 30. The year is given in full and converted to Date's 1900-based
     * form.
     */
    private void setMonthYear(Date date, int month, int year) {

        if (month < 0 || month > 11) {
            return;
        }

        int day = date.getDate();
        day = Math.min(day, CalendarUtils.getDaysInMonth(month, year));

        date.setDate(day);
        date.setMonth(month);
        date.setYear(year - 1900);
    }

    /**
     * True when getDaysBetween finds zero days between the date and now, meaning the same calendar
     * day.
     */
    private static boolean isToday(Date date) {
        return CalendarUtil.getDaysBetween(date, new Date()) == 0;
    }

    private boolean isSelected(Date date) {
        return CalendarUtil.getDaysBetween(date, m_date) == 0;
    }

    /**
     * Compares with the model's current month rather than with m_date; setDate keeps the two in
     * the same month.
     */
    private boolean isSameMonth(Date date) {
        Date d = m_model.getCurrentMonth();
        return date.getMonth() == d.getMonth() && date.getYear() == d.getYear();
    }

    /**
     * Clears m_originalDate so that the next attach of the month view records it again.
     */
    @Override
    public void hide() {
        super.hide();
        m_originalDate = null;
    }

    /**
     * Runs each time the popup is loaded, so the restore point for Cancel and Escape is the date
     * shown when the popup opens.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        m_initialDate = CalendarUtil.copyDate(m_date);
    }

    /**
     * Sets an inline font-size on the popup element; getFontSize reads back only that inline
     * value.
     */
    public void setFontSize(String size) {
        getElement().getStyle().setProperty("fontSize", size);
    }

    public String getFontSize() {
        return getElement().getStyle().getProperty("fontSize");
    }
}
