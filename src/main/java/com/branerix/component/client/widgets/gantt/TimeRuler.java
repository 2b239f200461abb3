/*
 * A GWT ruler widget that shows a date range in two rows of labelled cells, leaving out
 * non-working weekdays and hours so that the horizontal axis covers working time only. The setters
 * store the range or the working window and call refresh. refresh computes m_timeRange, the
 * working milliseconds in the range, picks a time unit per row and has each TimeRow fill its
 * cells. TimeRow places cells through getPosition, and mouse handling turns pixels back into dates
 * through getTime, then fires a RangeChangeEvent. Both rely on the getSkippedTime family and on
 * m_timeRange, which only refresh sets.
 */
package com.branerix.component.client.widgets.gantt;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.RequiresResize;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.events.RangeChangeEvent;

import java.util.ArrayList;
import java.util.Date;

public class TimeRuler
    extends Composite
    implements RequiresResize, HasId
{
    private static final String STYLENAME = "TimeRuler";
    /**
     * One canvas shared by every ruler, used only to measure label widths in fill.
     */
    private static Canvas s_canvas = Canvas.createIfSupported();
    /**
     * Rows whose cells would be this many pixels wide or narrower are passed over for the finest
     * row in refresh.
     */
    private static final int MIN_CELL_WIDTH = 15;

    private class TimeRow
        extends FlowPanel
    {
        private TimeUnit.Detail m_detail;
        private boolean m_displayAdditionalUnit;

        /**
         * Walks from the unit boundary at or before m_start, one unit per cell, until the pixel
         * position reaches width, collecting each cell's candidate texts and pixel width. It then
         * tries the text variants from last to first and keeps the first one that fits every
         * checked cell.
         */
        public void fill(int width, TimeUnit[] units, int index)
        {
            int nCells = 0;
            ArrayList<String> texts = new ArrayList<String>();
            ArrayList<Long> cellWidths = new ArrayList<Long>();
            Date d = units[index].roundDown(m_start);
            // The first cell starts at x = 0 even when its boundary lies before m_start, so it
            // spans from the left edge to the next boundary.
            d = skipToNext(d);
            int textsPerCell = 1;
            for (long x = 0; x < width; nCells++) {
                String[] strings = units[index].getStrings(d, m_detail);
                // The extra label comes from units[index + 1], the next entry in refresh's
                // foundUnits. A label L and that unit's last abbreviated string A become "L (A)".
                if (m_displayAdditionalUnit && units.length > index + 1 && units[index + 1] != null) {
                    String[] additionalStrings = units[index + 1].getStrings(d, TimeUnit.Detail.Abbrev);
                    for (int i = 0; i < strings.length; i++) {
                        strings[i] += " (" + additionalStrings[additionalStrings.length-1] + ")";
                    }
                }
                for (String t : strings) {
                    texts.add(t);
                }
                // Texts are later read at c * textsPerCell + t, so each cell is expected to yield
                // the same number of strings as the last one.
                textsPerCell = strings.length;
                // The return value of next is not used, so this step relies on next moving d
                // itself.
                units[index].next(d);
                d = skipToNext(d);
                // Positions are scaled by this row's offset width and truncated to whole pixels,
                // while the loop bound is the width passed in. The last cell may therefore reach
                // past it.
                long nextX = (int) (getPosition(d) * getOffsetWidth());
                long cellWidth = nextX - x;
                cellWidths.add(cellWidth);
                x = nextX;
            }
            String[] atexts = texts.toArray(new String[texts.size()]);
            int numCells = nCells;

            s_canvas.getContext2d().setFont("12px Arial");
            int[] widths = new int[atexts.length];
            for (int i = 0; i < atexts.length; i++) {
                widths[i] = (int) (s_canvas.getContext2d().measureText(atexts[i]).getWidth());
            }

            int t;
            // When no variant fits, the loop ends with t at -1, which selects the small-font
            // fallback below.
            for (t = textsPerCell-1; t >= 0; t--) {
                int first = 0;
                int last = numCells - 1;
                // Edge cells are only partly in view, so they are not checked. With two cells only
                // the wider is checked, e.g. widths 40 and 120 give first = last = 1. With more
                // than two cells the first and last are skipped, and a single cell is checked.
                if (numCells == 2) {
                    first = (cellWidths.get(0) < cellWidths.get(1)) ? 1 : 0;
                    last = first;
                } else if (numCells > 2) {
                    first++;
                    last--;
                }
                int c;
                for (c = first; c <= last; c++) {
                    if (widths[c * textsPerCell + t] >= 1.0 * cellWidths.get(c)) {
                        // A text as wide as its cell counts as not fitting, but zero-width cells
                        // never reject a variant.
                        if (cellWidths.get(c) > 0L) {
                            // Text does not fit into this cell
                            break;
                        }
                    }
                }
                // c past last means every checked cell fitted, so variant t is kept.
                if (c > last) {
                    break;
                }
            }

            Element parent = getElement();
            parent.setInnerHTML("");
            for (int c = 0; c < numCells; c++) {
                Element elem = DOM.createDiv();
                if (t >= 0) {
                    elem.setInnerText(atexts[c * textsPerCell + t]);
                } else {
                    // Fallback: the first variant in a 9px font with 4px top padding.
                    elem.setInnerText(atexts[c * textsPerCell]);
                    elem.getStyle().setFontSize(9, Style.Unit.PX);
                    elem.getStyle().setPaddingTop(4, Style.Unit.PX);
                }
                parent.appendChild(elem);
                elem.getStyle().setWidth(cellWidths.get(c), Style.Unit.PX);
            }
        }

        @Override
        public void clear()
        {
            Element elem = getElement();
            while (DOM.getChildCount(elem) > 0) {
                elem.removeChild(DOM.getFirstChild(elem));
            }
            // Leaves a single non-breaking space as the row's content.
            elem.setInnerHTML("&nbsp;");
        }

        public TimeRow(TimeUnit.Detail detail, boolean displayAdditionalUnit)
        {
            setStylePrimaryName("Row");
            m_displayAdditionalUnit = displayAdditionalUnit;
            m_detail = detail;
        }
    }

    /**
     * -1 means no drag is in progress; otherwise the client x at which the range was last moved.
     */
    private int m_dragStartX = -1;

    private final TimeRow[] m_rows;
    private TimeUnit[] m_units;
    private Date m_start;
    private Date m_end;
    /**
     * Working milliseconds between m_start and m_end, set by refresh; getPosition divides by it.
     */
    private long m_timeRange;
    /**
     * The working window spans weekdays m_weekDayStart to m_weekDayEnd inclusive (Date.getDay, 0
     * is Sunday) and hours from m_dayHourStart up to, but not including, m_dayHourEnd.
     */
    private int m_dayHourStart;
    private int m_dayHourEnd;
    private int m_weekDayStart;
    private int m_weekDayEnd;

    public TimeRuler(int dayHourStart, int dayHourEnd, int weekDayStart, int weekDayEnd)
    {
        // The initial range is one second from now, truncated to whole seconds. onLoad uses it
        // unless setRange is called first.
        m_start = new Date((new Date()).getTime() / 1000 * 1000);
        m_end = new Date(m_start.getTime() + 1000L);

        m_dayHourStart = dayHourStart;
        m_dayHourEnd = dayHourEnd;
        m_weekDayStart = weekDayStart;
        m_weekDayEnd = weekDayEnd;

        m_units = TimeUnit.getTimeUnits();

        FlowPanel panel = new FlowPanel();
        initWidget(panel);
        setStylePrimaryName(STYLENAME);

        FlowPanel rowContainer = new FlowPanel();
        // m_rows[1] is added first, so the Mid-detail row with the extra unit label sits above the
        // Min-detail row that gets the finest unit.
        m_rows = new TimeRow[2];
        m_rows[1] = new TimeRow(TimeUnit.Detail.Mid, true);
        m_rows[0] = new TimeRow(TimeUnit.Detail.Min, false);
        rowContainer.add(m_rows[1]);
        rowContainer.add(m_rows[0]);
        panel.add(rowContainer);

        // Sinking these events makes onBrowserEvent receive them.
        sinkEvents(Event.ONMOUSEDOWN |
                   Event.ONMOUSEUP | Event.ONMOUSEMOVE | Event.ONDBLCLICK |
                   Event.ONMOUSEOVER | Event.ONMOUSEOUT);
    }

    /**
     * @param start - number from 0 to 6
     * @param end  - number from 0 to 6
     */
    public void setWeekDays(int start, int end)
    {
        // The values are not range-checked; refresh redraws with them at once.
        m_weekDayStart = start;
        m_weekDayEnd = end;
        refresh();
    }

    /**
     * @param start - number from 0 to 23
     * @param end - number from 0 to 23
     */
    public void setDayHours(int start, int end)
    {
        m_dayHourStart = start;
        m_dayHourEnd = end;
        refresh();
    }

    @Override
    public void onBrowserEvent(Event event)
    {
        switch (event.getTypeInt()) {
            case Event.ONDBLCLICK:
                // A double-click zooms in by four around the clicked time. The new span is a
                // quarter of the old one, e.g. an 8-hour range becomes 2 hours centred on the
                // click, with both ends cut to whole seconds. The same Date objects that getStart
                // and getEnd return are changed in place.
                int x = event.getClientX() - getAbsoluteLeft();
                long center = getTime(x).getTime();
                long length = (m_end.getTime() - m_start.getTime()) / 8;
                m_start.setTime((center - length) / 1000 * 1000);
                m_end.setTime((center + length) / 1000 * 1000);
                setRange(m_start, m_end);
                fireEvent(new RangeChangeEvent<Date>(m_start, m_end));
                break;
            case Event.ONMOUSEDOWN:
                if (isStateValid() && m_dragStartX == -1) {
                    // Capture keeps move and up events coming while the pointer is outside the
                    // element.
                    DOM.setCapture(getElement());
                    m_dragStartX = event.getClientX();
                    event.preventDefault();
                    event.stopPropagation();
                }
                break;
            case Event.ONMOUSEUP:
                if (m_dragStartX >= 0) {
                    DOM.releaseCapture(getElement());
                    m_dragStartX = -1;
                }
                break;
            case Event.ONMOUSEMOVE:
                if (m_dragStartX >= 0) {
                    // dx is positive when the pointer moves left, and the range then moves later
                    // in time by dx pixels. Moves of 3 pixels or less are ignored, and
                    // m_dragStartX is reset so that each step is measured from the last update.
                    int dx = -event.getClientX() + m_dragStartX;
                    if (Math.abs(dx) > 3) {
                        Date start = getTime(dx);
                        // The new end is the time under the last visible pixel, shifted by dx.
                        Date end = getTime(getElement().getClientWidth() + dx - 1);
                        m_dragStartX = event.getClientX();
                        m_start = start;
                        m_end = end;
                        setRange(m_start, m_end);
                        fireEvent(new RangeChangeEvent<Date>(m_start, m_end));
                    }
                    event.preventDefault();
                    event.stopPropagation();
                }
                break;
        }
        // Passes the event on so that Composite still dispatches it to handlers.
        super.onBrowserEvent(event);
    }

    public void setRange(Date start, Date end)
    {
        assert end.after(start);
        // Ranges under one minute are widened to one minute around their midpoint, e.g. 0..20000
        // ms becomes -20000..40000.
        if (end.getTime() < start.getTime() + 60 * 1000) {
            long middle = (long) (0.5 * (start.getTime() + end.getTime()));
            start = new Date(middle - 30000);
            end = new Date(middle + 30000);
        }

        // Limit the range to ten years
        if (end.getTime() > start.getTime() + 10 * 365 * 24 * 3600 * 1000L) {
            long middle = (long) (0.5 * (start.getTime() + end.getTime()));
            start = new Date(middle - 5 * 365 * 24 * 3600 * 1000L);
            end = new Date(middle + 5 * 365 * 24 * 3600 * 1000L);
        }
        
        m_start = start;
        m_end = end;
        refresh();
    }

    private boolean isStateValid()
    {
        return m_start != null && m_end != null && m_end.after(m_start);
    }

    /**
     * Overridable hook; by default it counts both skipped weekdays and skipped hours.
     */
    protected long getSkippedTime(Date start, Date end)
    {
        return getSkippedTimeDays(start, end);
    }

    /**
     * Counts non-working hours in a span. It first trims the partial non-working time at each end
     * and aligns the start to its day's working start and the end to its day's working end. It
     * then adds whole days times the non-working hours per day. With hours 9 to 17, 10:00 to 11:00
     * the next day aligns to 9:00 and 17:00 of the next day, which gives one day and 16 skipped
     * hours out of 25.
     */
    private long getSkippedTimeHours(Date start, Date end)
    {
        if (end.getTime() < start.getTime()) {
            return 0L;
        }
        long time = end.getTime() - start.getTime();
        long skipAtStart = 0L;
        long skipAtEnd = 0L;

        Date jsStart = new Date(start.getTime());
        Date jsEnd = new Date(end.getTime());

        boolean stop = false;
        if (jsStart.getHours() < m_dayHourStart && !stop) {
            Date d = new Date(start.getTime());
            d.setHours(m_dayHourStart);
            d.setMinutes(0);
            d.setSeconds(0);
            skipAtStart = d.getTime() - start.getTime();

            // If the next working start lies beyond end, the whole span is non-working and no more
            // is added.
            if (d.getTime() > end.getTime()) {
                skipAtStart = end.getTime() - start.getTime();
                stop = true;
            }

            start = new Date(d.getTime());
        } else if (jsStart.getHours() >= m_dayHourEnd && !stop) {
            Date d = new Date(start.getTime());
            d.setDate(d.getDate() + 1);
            d.setHours(m_dayHourStart);
            d.setMinutes(0);
            d.setSeconds(0);
            d.setMinutes(0);
            d.setSeconds(0);
            skipAtStart = d.getTime() - start.getTime();

            if (d.getTime() >= end.getTime()) {
                skipAtStart = end.getTime() - start.getTime();
                stop = true;
            }

            start = new Date(d.getTime());
        }
         //Move to the begin of working hours
         else if (!stop) {
            Date d = new Date(start.getTime());
            d.setHours(m_dayHourStart);
            d.setMinutes(0);
            d.setSeconds(0);

            start = new Date(d.getTime());
        }

        // the end
        if (jsEnd.getHours() >= m_dayHourEnd && !stop) {
            Date d = new Date(end.getTime());
            d.setHours(m_dayHourEnd);
            d.setMinutes(0);
            d.setSeconds(0);
            skipAtEnd = end.getTime() - d.getTime();

            if (d.getTime() <= start.getTime()) {
                skipAtEnd = end.getTime() - start.getTime();
                stop = true;
            }

            end = new Date(d.getTime());
        } else if (jsEnd.getHours() < m_dayHourStart && !stop) {
            Date d = new Date(end.getTime());
            d.setDate(d.getDate() - 1);
            d.setHours(m_dayHourEnd);
            d.setMinutes(0);
            d.setSeconds(0);
            skipAtEnd = end.getTime() - d.getTime();

            if (d.getTime() <= start.getTime()) {
                skipAtEnd = end.getTime() - start.getTime();
                stop = true;
            }

            end = new Date(d.getTime());
        }
         //Move to the end of working hours
         else if (!stop) {
            Date d = new Date(end.getTime());
            d.setHours(m_dayHourEnd);
            d.setMinutes(0);
            d.setSeconds(0);

            end = new Date(d.getTime());
        }

        if (stop) {
            return skipAtStart + skipAtEnd;
        }

        // Whole days between the aligned ends, counted by integer division.
        long skipCompleteDays = getSkippedTimeHoursCompleteDays(start, end);

        // everything else
        long skip = skipAtStart + skipAtEnd + skipCompleteDays;
        // The result never exceeds the span itself.
        return Math.min(time, skip);
    }

    private long getSkippedTimeHoursCompleteDays(Date start, Date end)
    {
        long skip = 0L;
        long timeRange = end.getTime() - start.getTime();
        int nDays = (int) (timeRange / (24 * 60 * 60 * 1000));
        if (nDays > 0) {
            skip = getSkippedTimeHours(nDays);
        }
        return skip;
    }

    private long getSkippedTimeHours(int nDays)
    {
        // Non-working hours in a day, e.g. 9 to 17 gives 9 + 7 = 16.
        int skippedHoursPerDay = (m_dayHourStart) + (24 - m_dayHourEnd);
        long skip = skippedHoursPerDay * (long)nDays * 60 * 60 * 1000;
        return skip;
    }

    /**
     * Same scheme as the hour count, but at week scale: trims non-working weekdays at both ends
     * and adds the skipped days of complete weeks. It then adds non-working hours over
     * hourStart..hourEnd, which keep the unaligned ends inside working days.
     */
    private long getSkippedTimeDays(Date start, Date end)
    {
        assert end.getTime() >= start.getTime();
        long time = end.getTime() - start.getTime();
        long skipAtStart = 0L;
        long skipAtEnd = 0L;

        Date jsStart = new Date(start.getTime());
        Date jsEnd = new Date(end.getTime());
        Date hourStart = new Date(start.getTime());
        Date hourEnd = new Date(end.getTime());

        boolean stop = false;
        if (jsStart.getDay() < m_weekDayStart && !stop) {
            Date d = new Date(start.getTime());
            d.setDate(jsStart.getDate() + m_weekDayStart - jsStart.getDay());
            d.setHours(m_dayHourStart);
            d.setMinutes(0);
            d.setSeconds(0);
            skipAtStart = d.getTime() - start.getTime();
            if (d.getTime() > end.getTime()) {
                skipAtStart = end.getTime() - start.getTime();
                stop = true;
            }
            start = new Date(d.getTime());
            hourStart = new Date(d.getTime());
        } else if (jsStart.getDay() > m_weekDayEnd && !stop) {
            Date d = new Date(start.getTime());
            d.setDate(jsStart.getDate() + (7 - jsStart.getDay()) + m_weekDayStart);
            d.setHours(m_dayHourStart);
            d.setMinutes(0);
            d.setSeconds(0);
            skipAtStart = d.getTime() - start.getTime();

            if (d.getTime() >= end.getTime()) {
                skipAtStart = end.getTime() - start.getTime();
                stop = true;
            }

            start = new Date(d.getTime());
            hourStart = new Date(d.getTime());
        }
         //Move to the start of the working week
         else if (!stop) {
            hourStart = new Date(start.getTime());

            Date d = new Date(start.getTime());
            // A start on a working day is moved back to midnight of m_weekDayStart in its week, so
            // that whole weeks count from a week boundary.
            d.setDate(jsStart.getDate() + m_weekDayStart - jsStart.getDay());
            d.setHours(0);
            d.setMinutes(0);
            d.setSeconds(0);

            start = new Date(d.getTime());
        }

        // From the end.
        if (jsEnd.getDay() > m_weekDayEnd && !stop) {
            Date d = new Date(end.getTime());
            d.setDate(jsEnd.getDate() + m_weekDayEnd - jsEnd.getDay());
            d.setHours(m_dayHourEnd);
            d.setMinutes(0);
            d.setSeconds(0);

            skipAtEnd = end.getTime() - d.getTime();

            if (d.getTime() <= start.getTime()) {
                skipAtEnd = end.getTime() - start.getTime();
                stop = true;
            }

            end = new Date(d.getTime());
            hourEnd = new Date(d.getTime());
        } else if (jsEnd.getDay() < m_weekDayStart && !stop) {
            Date d = new Date(end.getTime());
            d.setDate(jsEnd.getDate() - jsEnd.getDay() + m_weekDayEnd - 7);
            d.setHours(m_dayHourEnd);
            d.setMinutes(0);
            d.setSeconds(0);

            skipAtEnd = end.getTime() - d.getTime();

            if (d.getTime() <= start.getTime()) {
                skipAtEnd = end.getTime() - start.getTime();
                stop = true;
            }

            end = new Date(d.getTime());
            hourEnd = new Date(d.getTime());
        }
         //Move to the end of the working week
         else if (!stop) {
            hourEnd = new Date(end.getTime());

            Date d = new Date(end.getTime());
            // A working-day end is moved to the midnight after m_weekDayEnd in its week.
            d.setDate(jsEnd.getDate() + m_weekDayEnd - jsEnd.getDay() + 1);
            d.setHours(0);
            d.setMinutes(0);
            d.setSeconds(0);

            end = new Date(d.getTime());
        }

        if (stop) {
            return skipAtStart + skipAtEnd;
        }

        // Calculate the skipped week days for complete weeks
        long skipCompleteWeeks = 0L;
        long timeRange = end.getTime() - start.getTime();
        int nWeeks = (int) (timeRange / (7 * 24 * 60 * 60 * 1000));
        // E.g. weekdays 1 to 5 give 1 + 1 = 2 skipped days per week.
        int skippedDaysPerWeek = (m_weekDayStart) + (6 - m_weekDayEnd);
        if (nWeeks > 0) {
            skipCompleteWeeks = skippedDaysPerWeek * nWeeks * 24L * 60 * 60 * 1000;
        }

        // everything else
        long skip = skipAtStart + skipAtEnd + skipCompleteWeeks;

        // Check hours
        long skippedHours = getSkippedTimeHours(hourStart, hourEnd);
        // Hours of the skipped whole days are already counted in full and also by
        // getSkippedTimeHours, so they are taken out once. For one week with days 1 to 5 and hours
        // 9 to 17, that is 2 days times 16 hours = 32 hours.
        long skippedHoursTooMany = getSkippedTimeHours(skippedDaysPerWeek * nWeeks);

        skip = skip + skippedHours - skippedHoursTooMany;

        return Math.min(time, skip);
    }

    /**
     * Moves a non-working time forward to the next working start. The weekday checks come first,
     * then the hour checks for working days. With days 1 to 5 and hours 9 to 17, Saturday 10:00
     * moves 7 - 6 + 1 = 2 days ahead to Monday 9:00.
     */
    protected Date skipToNext(Date date)
    {
        Date jsDate = new Date(date.getTime());
        boolean skip = false;
        if (jsDate.getDay() < m_weekDayStart) {
            jsDate.setDate(jsDate.getDate() + m_weekDayStart - jsDate.getDay());
            jsDate.setHours(m_dayHourStart);
            jsDate.setMinutes(0);
            jsDate.setSeconds(0);
            skip = true;
        } else if (jsDate.getDay() > m_weekDayEnd) {
            jsDate.setDate(jsDate.getDate() + (7 - jsDate.getDay()) + m_weekDayStart);
            jsDate.setHours(m_dayHourStart);
            jsDate.setMinutes(0);
            jsDate.setSeconds(0);
            skip = true;
        } else if (jsDate.getHours() < m_dayHourStart) {
            jsDate.setHours(m_dayHourStart);
            jsDate.setMinutes(0);
            jsDate.setSeconds(0);
            skip = true;
        } else if (jsDate.getHours() >= m_dayHourEnd) {
            jsDate.setDate(jsDate.getDate() + 1);
            jsDate.setHours(m_dayHourStart);
            jsDate.setMinutes(0);
            jsDate.setSeconds(0);
            skip = true;
        }
        if (skip) {
            date = new Date(jsDate.getTime());
        }
        return date;
    }

    /**
     * Mirror of skipToNext: moves a non-working time back to the previous working end. With days 1
     * to 5 and hours 9 to 17, Sunday moves 0 + 5 - 7 = -2 days to Friday 17:00.
     */
    protected Date skipToPrevious(Date date)
    {
        Date jsDate = new Date(date.getTime());
        boolean skip = false;
        if (jsDate.getDay() < m_weekDayStart) {
            jsDate.setDate(jsDate.getDate() - jsDate.getDay() + m_weekDayEnd - 7);
            jsDate.setHours(m_dayHourEnd);
            jsDate.setMinutes(0);
            jsDate.setSeconds(0);
            skip = true;
        } else if (jsDate.getDay() > m_weekDayEnd) {
            jsDate.setDate(jsDate.getDate() - jsDate.getDay() + m_weekDayEnd);
            jsDate.setHours(m_dayHourEnd);
            jsDate.setMinutes(0);
            jsDate.setSeconds(0);
            skip = true;
        } else if (jsDate.getHours() < m_dayHourStart) {
            jsDate.setDate(jsDate.getDate() - 1);
            jsDate.setHours(m_dayHourEnd);
            jsDate.setMinutes(0);
            jsDate.setSeconds(0);
            skip = true;
        } else if (jsDate.getHours() >= m_dayHourEnd) {
            jsDate.setHours(m_dayHourEnd);
            jsDate.setMinutes(0);
            jsDate.setSeconds(0);
            skip = true;
        }
        if (skip) {
            date = new Date(jsDate.getTime());
        }
        return date;
    }

    /**
     * Inverts getPosition by iteration. It starts from m_start or m_end, whichever half holds pos,
     * and runs up to 21 steps. Each step leaves non-working time toward pos, then corrects by the
     * pixel error times milliseconds per pixel, cutting to whole seconds. If it does not converge,
     * it returns the last estimate.
     */
    protected Date getTime(int pos)
    {
        int clientWidth = getElement().getClientWidth();
        double timePerPx = 1.0 * m_timeRange / clientWidth;

        Date d = (pos < 0.5 * clientWidth) ? m_start : m_end;
        int x = (int) (getPosition(d) * clientWidth);

        int count = 0;
        while (count <= 20 && x != pos) {
            d = (pos < x) ? skipToPrevious(d) : skipToNext(d);
            long time = d.getTime() / 1000 * 1000;
            d = new Date(time);
            x = (int) (getPosition(d) * clientWidth);
            time += ((pos - x) * timePerPx);
            d = new Date(time / 1000 * 1000);
            x = (int) (getPosition(d) * clientWidth);
            count++;
        }
        return d;
    }


    protected double getPosition(Date d)
    {
        assert m_timeRange > 0;
        // Skipped time is counted from whichever date is earlier, and negated for dates before
        // m_start.
        long skipped = (d.getTime() >= m_start.getTime()) ? getSkippedTime(m_start, d) : -getSkippedTime(d, m_start);
        // Fraction of working time from m_start, below 0 before the range and above 1 after it,
        // e.g. 4 working hours into a 40-hour m_timeRange gives 0.1.
        return 1.0 * (d.getTime() - m_start.getTime() - skipped) / m_timeRange;
    }

    private void refresh()
    {
        if (isStateValid()) {
            long skip = getSkippedTime(m_start, m_end);
            // m_timeRange is updated even when detached; only the drawing needs the element width.
            m_timeRange = m_end.getTime() - m_start.getTime() - skip;
            if (!isAttached()) {
                return;
            }
            int clientWidth = getElement().getClientWidth();
            TimeUnit[] units = m_units;
            TimeUnit[] foundUnits = new TimeUnit[m_rows.length + 1];
            int unitIndex, row = 0;
            // Row 0 takes the first unit whose estimated cells are wider than MIN_CELL_WIDTH. Each
            // following unit fills the next row, and one more unit is stored past the rows for the
            // extra label of the top row.
            for (unitIndex = 0; unitIndex < units.length && row < m_rows.length; unitIndex++) {
                TimeUnit u = units[unitIndex];
                if (row == 0) {
                    long timePerUnit = u.getTimePerUnit();
                    if (timePerUnit > 24 * 3600 * 1000L) {
                        // Unit lengths are scaled to working time. A week with days 1 to 5 and
                        // hours 9 to 17 becomes 604800000 * 5 / 7 * 8 / 24 = 144000000 ms, i.e. 40
                        // hours, while an hour is left as it is.
                        timePerUnit = (timePerUnit * (m_weekDayEnd - m_weekDayStart + 1)) / 7;
                    }
                    if (timePerUnit > 3600 * 1000) {
                        timePerUnit = (timePerUnit * (m_dayHourEnd - m_dayHourStart)) / 24;
                    }
                    double nUnits = 1.0 * m_timeRange / timePerUnit;
                    // E.g. 40 working hours on 800 pixels with an hour unit gives 20 pixels per
                    // cell, which is kept.
                    if (clientWidth / nUnits <= MIN_CELL_WIDTH) {
                        continue;
                    }
                }
                foundUnits[row++] = u;
            }
            if (unitIndex < units.length) {
                foundUnits[row++] = units[unitIndex];
            }
            for (int i = 0; i < m_rows.length; i++) {
                if (foundUnits[i] != null) {
                    m_rows[i].fill(clientWidth, foundUnits, i);
                } else {
                    m_rows[i].clear();
                }
            }
        } else {
            for (TimeRow row : m_rows) {
                row.clear();
            }
        }
    }

    @Override
    protected void onLoad()
    {
        super.onLoad();
        // Refreshes on attach, because the cell layout needs the element's client width.
        refresh();
    }

    @Override
    public void setId(String id)
    {
        getElement().setId(id);
    }

    @Override
    public String getId()
    {
        return getElement().getId();
    }

    public Date getStart()
    {
        // Returns the stored instance, which a double-click changes in place.
        return m_start;
    }

    public Date getEnd()
    {
        return m_end;
    }

    public HandlerRegistration addRangeChangeHandler(RangeChangeEvent.Handler<Date> handler)
    {
        return addHandler(handler, RangeChangeEvent.<Date>getType());
    }

    @Override
    public void onResize()
    {
        // Deferred so that the refresh reads the width after the resize has been laid out. Calling
        // setRange with the current values re-applies its limits and redraws.
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand()
        {

            @Override
            public void execute()
            {
                setRange(m_start, m_end);
            }
        });
    }
}
