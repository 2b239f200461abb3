/*
 * Drives a GanttChart through the DOM as a user would and checks what it draws and reports: tree
 * rows, bars, progress, divisions, constraints and legend, drag events with and without a drag
 * handler, constraint routing and header columns; two further tests check a legend item, TimeRuler
 * and TimeUnit directly. Each chart test builds the same three-activity schedule with show and
 * hands its checks to later, which runs them as a deferred command and then ends the asynchronous
 * test. The helpers elements, texts, visible, left, width and top read the classes and inline
 * styles of the drawn elements, and drag dispatches synthetic mouse events on a bar.
 */
package com.branerix.component.client.widgets.gantt;

import com.branerix.component.client.themes.ThemedGwtTestCase;
import com.branerix.component.client.utils.DateUtils;
import com.branerix.component.shared.Schedule;
import com.branerix.component.shared.Schedule.Activity;
import com.branerix.component.shared.Schedule.Constraint;
import com.branerix.component.shared.Schedule.Legend;
import com.branerix.component.shared.Schedule.Property;
import com.branerix.component.shared.Schedule.Reservation;
import com.branerix.component.shared.Schedule.Resource;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.ui.RootPanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class GanttChartGwtTest extends ThemedGwtTestCase {

    /**
     * The L suffix makes the product a long, so multiples such as 6 * DAY also stay long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Override
    protected void gwtSetUp() {
        super.gwtSetUp();
        // the application sets the user's formats
        DateUtils.setDateTimeFormats("dd-MM-yyyy", "HH:mm:ss", "HH:mm");
    }

    @Override
    protected void gwtTearDown() {
        // Removes the chart after each test, so the ids looked up with getElementById belong only
        // to the next test's chart.
        RootPanel.get().clear();
    }

    public void testShowsAScheduleAndReportsADrag() {
        // One end-to-start constraint, from Design (A1) to Build (A2).
        final GanttChart chart = show(new Constraint("A1", "A2", Constraint.Type.end_start, false));
        final List<ActivityEvent> moves = new ArrayList<ActivityEvent>();
        // Collects every activity event; the last one is the result of the drag.
        chart.addActivityHandler(new ActivityEvent.Handler() {
            @Override
            public void onActivityAction(ActivityEvent e) {
                moves.add(e);
            }
        });

        // The checks run as a deferred command after show has returned, so they see the chart
        // after its pending deferred work.
        later(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                Element gantt = chart.getSelectedView().getElement();
                // Tree rows in order: the project and then its three activities.
                assertEquals("Project Design Build Test", texts(gantt, "TreeItem"));
                // Four bars in the schedule view, one for the project and one for each of its
                // three activities, however they split between group and detail bars.
                assertEquals(4, elements(gantt, "ActivityGroupBar").size() + elements(gantt, "ActivityDetailBar").size());
                // completion, the division in its legend's colour, the constraint
                assertEquals("50% 0%", texts(gantt, "ProgressText"));
                // Design's division uses legend L2, whose colour cc3333 the browser reports in rgb
                // form.
                assertEquals("rgb(204, 51, 51)", elements(gantt, "Division").get(0).getStyle().getBackgroundColor());
                assertEquals(1, elements(gantt, "Constraint").size());
                // the legend has room for its first entry
                assertEquals("Planned", texts(chart.getElement(), "Item").split(" ")[0]);
                // the resource view shows the reservation
                List<Element> bars = elements(chart.getElement(), "ActivityDetailBar");
                // Across the whole chart there are four detail bars; the fourth, labelled Build,
                // stands for the crane's reservation of A2.
                assertEquals(4, bars.size());
                assertEquals("Build", elements(bars.get(3), "Label").get(0).getInnerText());
                // the print data holds the tree and the bars of the shown view
                String print = chart.getPrintData();
                // The print data holds the Test row's text and the id of Design's bar.
                assertTrue(print.contains(">Test<") && print.contains("-activity-A1"));

                // Dragging Build 40 pixels to the right moves it later in time.
                drag(Document.get().getElementById("-activity-A2"), 40, false);
                ActivityEvent moved = moves.get(moves.size() - 1);
                assertEquals(ActivityEvent.EventType.activity_moved, moved.getEventType());
                Activity build = moved.getActivity();
                assertEquals("A2", build.getId());
                // Build must now start after day 6 and keep its six-day length, within one second.
                assertTrue(build.getStart().after(day(6)));
                assertEquals(6 * DAY, build.getEnd().getTime() - build.getStart().getTime(), 1000);
            }
        });
    }

    public void testDragReportsWhereTheActivityStandsInTheSelection() {
        // No constraints, so Design and Build can move freely.
        final GanttChart chart = show();
        chart.setActivityMultiSelect(true);
        final List<String> events = new ArrayList<String>();
        chart.addActivityHandler(new ActivityEvent.Handler() {
            @Override
            public void onActivityAction(ActivityEvent e) {
                events.add(e.getEventType() + " " + e.getActivity().getId() + " " + e.getMultiplicity());
            }
        });
        final List<String> drags = new ArrayList<String>();

        later(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                Element design = Document.get().getElementById("-activity-A1");
                Element build = Document.get().getElementById("-activity-A2");
                // A plain press selects Design alone, and a ctrl press adds Build as the last of a
                // multiple selection. Moving Build then reports a single move with that same
                // multiplicity, and no new selection event, because Build is already selected.
                drag(design, 0, false);
                drag(build, 0, true);
                drag(build, 40, false);
                assertEquals("[activity_selected A1 single, activity_selected A2 multi_last, activity_moved A2 multi_last]",
                        events.toString());
                // with a drag handler the drag is reported step by step and nothing moves
                chart.setActivityDragHandler(new ActivityDragEvent.Handler() {
                    @Override
                    public void onActivityDrag(ActivityDragEvent event) {
                        drags.add(event.getEventType() + " " + event.getActivity().getId());
                    }
                }, false, GanttChart.DrawBorder.never);
                // Design's start is read before the drag, so the check afterwards shows that the
                // drag moved nothing.
                Date start = chart.getActivity("A1").getStart();
                drag(design, 40, false);
                assertTrue(drags.toString(), drags.contains("drag_start A1") && drags.contains("dragging A1"));
                assertEquals(start, chart.getActivity("A1").getStart());
            }
        });
    }

    public void testConstraintsRouteAroundTheBars() {
        // Design (days 1 to 5) to Test (from day 3) end-to-start, and Design to Build
        // start-to-start.
        final GanttChart chart = show(new Constraint("A1", "A3", Constraint.Type.end_start, false),
                new Constraint("A1", "A2", Constraint.Type.start_start, false));

        later(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                List<Element> constraints = elements(chart.getSelectedView().getElement(), "Constraint");
                // A3 starts before A1 ends: out to the right, down half a row, back past A3's start, down, in
                Element detour = constraints.get(0);
                // Five line segments are shown for the detour route.
                assertEquals(5, visible(elements(detour, "Line")));
                List<Element> lines = elements(detour, "Line");
                // The first segment starts at Design's end and is 3 percent wide, so its right
                // edge lies 3 past that end.
                double a1End = left(lines.get(0));
                assertEquals(a1End + 3, left(lines.get(0)) + width(lines.get(0)), 1e-6);
                // Test's start is the right edge of the last segment; the third segment begins 3
                // percent before it, so the route passes back beyond Test's start.
                double a3Start = left(lines.get(4)) + width(lines.get(4));
                assertEquals(a3Start - 3, left(lines.get(2)), 1e-6);
                // The third segment lies 18 pixels below the first.
                assertEquals(top(lines.get(0)) + 18, top(lines.get(2)));
                assertEquals("Head Left", elements(detour, "Head").get(0).getClassName());
                // start to start: out to the left of the earlier start, down, in
                Element starts = constraints.get(1);
                assertEquals(3, visible(elements(starts, "Line")));
                // Start to start: the first and last segments begin at the same left, the first is
                // a 3 percent stub, and the last ends to the right of Design's end.
                List<Element> start = elements(starts, "Line");
                assertEquals(left(start.get(0)), left(start.get(2)), 1e-6);
                assertEquals(3, width(start.get(0)), 1e-6);
                assertTrue(left(start.get(2)) + width(start.get(2)) > a1End);
            }
        });
    }

    public void testHeaderColumnsStandSideBySide() {
        // Design gets two properties, which become two extra tree columns.
        final GanttChart chart = show(Arrays.asList(new Property("owner", "Owner", "Ann"),
                new Property("site", "Site", "North")));

        later(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                Element view = chart.getSelectedView().getElement();
                Element header = elements(view, "ColumnHeader").get(0);
                assertEquals("Owner", header.getChild(1).<Element>cast().getInnerText());
                // a column per property, each in a row with the name column, as wide as its tree column
                assertEquals(3, header.getChildCount());
                NodeList<Element> treeColumns = elements(view, "GanttTree").get(0).getElementsByTagName("col");
                for (int i = 0; i < 3; i++) {
                    Element column = header.getChild(i).cast();
                    assertEquals("inline-block", display(column));
                    assertEquals(column.getStyle().getWidth(), treeColumns.getItem(i).getAttribute("width"));
                }
                // the bar has the tooltip of its row
                assertEquals("Owner: Ann\nSite: North", Document.get().getElementById("-activity-A1").getAttribute("aria-label"));
            }
        });
    }

    public void testLegendTakesAnRgbColourWithItsPattern() {
        // The legend's colour field holds an rgb colour and then, after a comma, a pattern name;
        // the item's first child shows the colour and carries the pattern as a class.
        Element color = new com.branerix.component.client.widgets.gantt.Legend.Item(
                new Legend("L3", "rgb(204,51,51),pattern2", "Blocked")).getElement().getFirstChildElement();
        assertEquals("rgb(204, 51, 51)", color.getStyle().getBackgroundColor());
        assertTrue(color.getClassName(), color.getClassName().contains("Pattern2"));
    }

    @SuppressWarnings("deprecation")
    public void testTimeRulerCountsWorkingTimeOnly() {
        // Monday to Friday, 8:00 to 17:00
        TimeRuler ruler = new TimeRuler(8, 17, 1, 5);
        // The deprecated Date constructor counts years from 1900 and months from zero. This range
        // runs from Monday 8:00 to Friday 17:00: five working days of 9 hours each, 45 hours in
        // all.
        ruler.setRange(new Date(124, 0, 8, 8, 0), new Date(124, 0, 12, 17, 0));
        // Wednesday 12:30 lies 9 + 9 + 4.5 = 22.5 working hours in, half of 45. In the next check,
        // Monday 23:00 counts as Monday 17:00, which is 9 of the 45 hours.
        assertEquals(0.5, ruler.getPosition(new Date(124, 0, 10, 12, 30)), 1e-9);
        // the evening after a working day counts as its end
        assertEquals(9.0 / 45, ruler.getPosition(new Date(124, 0, 8, 23, 0)), 1e-9);
        // over a weekend: Friday 17:00 and Monday 8:00 are one point
        ruler.setRange(new Date(124, 0, 12, 8, 0), new Date(124, 0, 15, 17, 0));
        // Friday 8:00 to Monday 17:00 holds 18 working hours; Friday 17:00 is 9 of them, giving
        // 0.5, and Saturday noon and Monday 8:00 map to the same point.
        assertEquals(0.5, ruler.getPosition(new Date(124, 0, 12, 17, 0)), 1e-9);
        assertEquals(0.5, ruler.getPosition(new Date(124, 0, 13, 12, 0)), 1e-9);
        assertEquals(0.5, ruler.getPosition(new Date(124, 0, 15, 8, 0)), 1e-9);
        // skipToNext moves a time outside working hours forward to the next working start:
        // Saturday noon becomes Monday 8:00.
        assertEquals(new Date(124, 0, 15, 8, 0), ruler.skipToNext(new Date(124, 0, 13, 12, 0)));
        // Tuesday to Saturday: Monday noon goes back to Saturday's end
        assertEquals(new Date(124, 0, 13, 17, 0), new TimeRuler(8, 17, 2, 6).skipToPrevious(new Date(124, 0, 15, 12, 0)));

        // The units are picked by position. The assertions below show that 1 rounds to whole
        // minutes, 2 to hours, 4 to weeks, 5 steps by months, 6 by quarters, and 7 rounds to
        // years.
        TimeUnit[] units = TimeUnit.getTimeUnits();
        Date date = new Date(124, 0, 31, 10, 20);
        // month and quarter steps start from the first day, so the 31st does not skip February
        Date month = new Date(date.getTime());
        // next changes the given Date in place, so it works on a copy and date stays usable for
        // the later checks.
        units[5].next(month);
        assertEquals(new Date(124, 1, 1), month);
        Date quarter = new Date(124, 10, 15);
        // From mid-November, a quarter step lands on the first day of the next year.
        units[6].next(quarter);
        assertEquals(new Date(125, 0, 1), quarter);
        // Rounding down to the year keeps only the year, at midnight of its first day.
        assertEquals(new Date(124, 0, 1), units[7].roundDown(date));
        // Rounding to the hour drops the 20 minutes. In the next check, one and a half seconds
        // past 10:20 rounds back to 10:20:00, so seconds and milliseconds are both cleared.
        assertEquals(new Date(124, 0, 31, 10, 0), units[2].roundDown(date));
        // milliseconds go too
        assertEquals(date, units[1].roundDown(new Date(date.getTime() + 1500)));
        // Date.getDay counts Sunday as 0, so the week start may be a Sunday or a Monday, but it
        // always lies less than seven days before the date.
        Date week = units[4].roundDown(date);
        assertTrue(week.getDay() == 0 || week.getDay() == 1);
        assertEquals(date.getTime() - week.getTime() < 7 * DAY, true);
    }

    @SuppressWarnings("deprecation")
    private static Date day(int day) {
        // A day of the first month of the test year, at local midnight.
        return new Date(124, 0, day);
    }

    /**
     * Design (1-5 January, half done, its first half late), Build (6-12, reserved for the crane) and Test (3-8) in a
     * project.
     */
    private GanttChart show(Constraint... constraints) {
        // No properties, so Design gets no extra columns.
        return show(null, constraints);
    }

    /** The same, Design with the given properties. */
    private GanttChart show(List<Property> properties, Constraint... constraints) {
        // Design: legend L1, 50 percent done, and one division over its first half in legend L2.
        Activity design = new Activity("A1", "Design", day(1), day(5), false, "L1", 50,
                Arrays.asList(new Activity.Division(0, 0.5, "L2")), properties, null, true);
        Activity build = new Activity("A2", "Build", day(6), day(12), false, "L1", 0, null, null, null, true);
        // Test's null progress shows no progress text.
        Activity test = new Activity("A3", "Test", day(3), day(8), false, "L1", null, null, null, null, true);
        // The project spans days 1 to 12, holds the three activities as children and has no legend
        // of its own.
        Activity project = new Activity("P", "Project", day(1), day(12), false, null, null, null, null,
                Arrays.asList(design, build, test), true);
        // The crane sits under a parent resource, which is what the resource view shows.
        Resource crane = new Resource("R1", "Crane", false, 1, null, null);
        Resource resources = new Resource("R", "Resources", false, null, null, Arrays.asList(crane));
        GanttChart chart = new GanttChart();
        chart.setPixelSize(800, 400);
        RootPanel.get().add(chart);
        // The single reservation ties the crane R1 to Build A2, and legends L1 and L2 supply the
        // colours that the activities and the division name.
        chart.setSchedule(new Schedule(project, resources, new Reservation[] { new Reservation("R1", "A2", false) },
                constraints, new Legend[] { new Legend("L1", "3366cc", "Planned"), new Legend("L2", "cc3333", "Late") },
                true, true, false, true, true, false));
        return chart;
    }

    private void later(final Scheduler.ScheduledCommand check) {
        // JUnit waits up to 10 seconds after the test method returns; the test passes only when
        // finishTest runs, and an exception thrown from check fails it.
        delayTestFinish(10000);
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                check.execute();
                finishTest();
            }
        });
    }

    /** Presses the middle of the bar, moves the mouse by dx and lets go. */
    private static void drag(Element bar, int dx, boolean ctrl) {
        Document doc = Document.get();
        // The press lands in the horizontal middle of the bar, 5 pixels below its top; client and
        // screen coordinates are the same.
        int x = bar.getAbsoluteLeft() + bar.getOffsetWidth() / 2;
        int y = bar.getAbsoluteTop() + 5;
        bar.dispatchEvent(doc.createMouseDownEvent(1, x, y, x, y, ctrl, false, false, false, NativeEvent.BUTTON_LEFT));
        // With dx 0 only a press and a release are sent, which selects the bar without moving it.
        if (dx != 0) {
            bar.dispatchEvent(doc.createMouseMoveEvent(1, x + dx, y, x + dx, y, ctrl, false, false, false, NativeEvent.BUTTON_LEFT));
        }
        bar.dispatchEvent(doc.createMouseUpEvent(1, x + dx, y, x + dx, y, ctrl, false, false, false, NativeEvent.BUTTON_LEFT));
    }

    private static List<Element> elements(Element root, String className) {
        List<Element> result = new ArrayList<Element>();
        NodeList<Element> all = root.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            // Padding both strings with spaces matches whole class tokens, so Line does not match
            // a class such as Lines.
            if ((" " + all.getItem(i).getClassName() + " ").contains(" " + className + " ")) {
                result.add(all.getItem(i));
            }
        }
        return result;
    }

    /** The texts of the shown elements of the class. */
    private static String texts(Element root, String className) {
        StringBuilder result = new StringBuilder();
        for (Element element : elements(root, className)) {
            // Only the inline display style is read, so an element hidden by a stylesheet still
            // counts.
            if (!"none".equals(element.getStyle().getDisplay())) {
                result.append(result.length() > 0 ? " " : "").append(element.getInnerText().trim());
            }
        }
        return result.toString();
    }

    private static int visible(List<Element> elements) {
        int count = 0;
        for (Element element : elements) {
            // Counts the elements whose inline display is anything but none.
            count += "none".equals(element.getStyle().getDisplay()) ? 0 : 1;
        }
        return count;
    }

    private static double left(Element line) {
        // The inline values are percentages; the sign is dropped before parsing, and an unset
        // style gives an empty string, which throws NumberFormatException.
        return Double.parseDouble(line.getStyle().getLeft().replace("%", ""));
    }

    private static double width(Element line) {
        return Double.parseDouble(line.getStyle().getWidth().replace("%", ""));
    }

    private static int top(Element line) {
        // The top offset is an inline pixel value, parsed as an integer.
        return Integer.parseInt(line.getStyle().getTop().replace("px", ""));
    }
}
