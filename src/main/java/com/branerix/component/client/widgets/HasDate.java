package com.branerix.component.client.widgets;

import java.util.Date;

/**
 * Interface for Widgets that hold a date, either absolute or relative (a text such as "today",
 * resolved when used). Setting one clears the other.
 */
public interface HasDate {

    Date getAbsoluteDate();

    void setAbsoluteDate(Date date);

    String getRelativeDate();

    void setRelativeDate(String date);
}
