package com.branerix.component.client.widgets.gantt;

import java.util.Date;

/**
 * The colours of the time behind the bars of a row (for example working and non-working time),
 * given to the chart with {@link GanttChart#setTimeColors(TimeColors)}. Either method may return
 * null when the row has no time colours.
 */
public interface TimeColors {

    /**
     * One coloured period; the color is a hex string without the leading '#'.
     */
    public static class Duration {
        public String color;
        public Date start;
        public Date end;
    }

    /**
     * @return the periods between start and end of the activity's row of the activity view
     */
    public Duration[] getGanttColors(String activityId, Date start, Date end);

    /**
     * @return the periods between start and end of the resource's row of the resource view
     */
    public Duration[] getScheduleColors(String resourceId, Date start, Date end);
}
