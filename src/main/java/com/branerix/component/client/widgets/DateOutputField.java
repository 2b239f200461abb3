package com.branerix.component.client.widgets;

import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.user.client.ui.Composite;

import java.util.Date;

/**
 * A <code>DateOutputField</code> displays a date. The default format of the date
 * is defined by the locale.
 * 
 */
public class DateOutputField extends Composite implements HasId,
        HasColor, HasTooltip, HasDate, HasFlexibleWidth, HasFontSize {

    /** Style name. */
    private static final String STYLENAME = "DateOutputField";

    /** Widget. */
    private final TextOutputField m_field = new TextOutputField();

    /** Format to use. */
    private DateTimeFormat m_format = DateTimeFormat
            .getFormat(DateTimeFormat.PredefinedFormat.DATE_MEDIUM);

    /** Current date. */
    private Date m_absDate;
    
    /** Current relative date. */
    private String m_relDate;

    /** Constructor. */
    public DateOutputField() {
        initWidget(m_field);
        addStyleName(STYLENAME);
    }

    /**
     * Constructor.
     * 
     * @param format
     *            format to use for date formatting
     */
    public DateOutputField(DateTimeFormat format) {
        this();
        setFormat(format);
    }

    /**
     * Set the date format.
     * 
     * @param format
     *            date format
     */
    public void setFormat(DateTimeFormat format) {
        // This is a reference comparison. A different instance reformats the current absolute
        // date, while a relative date's text is left as is.
        if (m_format != format) {
            m_format = format;
            if (m_absDate != null) {
                setAbsoluteDate(m_absDate);
            }
        }
    }

    /**
     * Get the Flag indicating if date has AM/PM.
     * 
     * @return hasAmPM true if date widget contains AM/PM
     */
    public boolean hasAmPm() {
        // In DateTimeFormat patterns the letter 'a' is the AM/PM marker.
        if ((m_format != null)
                && (m_format.getPattern().indexOf('a') != -1)) {
            return true;
        } else {
            return false;
        }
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
    public void setAbsoluteDate(Date date) {
        // Only one of the two dates is kept, and a null date shows empty text.
        m_absDate = date;
        m_relDate = null;
        m_field.setText((m_absDate == null) ? "" : m_format.format(m_absDate));
    }

    @Override
    public void setRelativeDate(String date) {
        m_absDate = null;
        // The relative text is shown verbatim, without the format; setting it drops any absolute
        // date.
        m_relDate = date;
        m_field.setText((m_relDate == null) ? "" : m_relDate);
    }

    @Override
    public Date getAbsoluteDate() {
        return m_absDate;
    }

    @Override
    public String getRelativeDate() {
        return null;
    }

    @Override
    public void setForegroundColor(String color) {
        m_field.setForegroundColor(color);
    }

    @Override
    public void setBackgroundColor(String color) {
        m_field.setBackgroundColor(color);
    }

    @Override
    public void setTooltip(String text) {
        Tooltip.setTooltip(this, text);
    }

    @Override
    public void setFontSize(String size) {
        // Set on the wrapped output field's element, so it applies to the whole field.
        getElement().getStyle().setProperty("fontSize", size);
    }

    @Override
    public String getFontSize() {
        return getElement().getStyle().getProperty("fontSize");
    }
}
