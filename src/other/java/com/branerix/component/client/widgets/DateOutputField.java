package com.branerix.component.client.widgets;

import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.user.client.ui.Composite;

import java.util.Date;

/**
* Output field component for date or time and date configuration data.
*
*/
public class DateOutputField extends Composite implements HasId, HasColor,
      HasTooltip, HasDate, HasFlexibleWidth {
   
   /**
    * style for DateOutputField widget.
    */
   private static final String STYLENAME = "DateOutputField";

   /**
    * The text field.
    */
   private final TextOutputField m_field = new TextOutputField();
   
   /**
    * DateTimeFormat instance.
    */
   private DateTimeFormat m_format = DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_MEDIUM);
   
   
   /**
    * Abs date value.
    */
   private Date m_absDate;
   
   /**
    * Relative date value.
    */
   private String m_relDate;
   
   /**
    * Base constructor.
    */
   public DateOutputField() {
      
      initWidget(m_field);
      addStyleName(STYLENAME);
   }
   
   /**
    * Constructor with date format.
    * @param format - DateTimeFormat
    * the date print format.
    */
   public DateOutputField(DateTimeFormat format) {
      this();
      setFormat(format);
   }
   
   /**
    * Sets the DateOutputField date format.
    * @param format
    *       A DateTimeFormat object to prescribe the forma
    */
   public void setFormat(DateTimeFormat format) {
      // Formats are compared by reference. A new format re-renders only an absolute date; relative
      // text is left unchanged.
      if ( m_format != format ) {   
         m_format = format;
         
         if (m_absDate != null) {
            setAbsoluteDate(m_absDate);
         }
      }
   }
   
   /**
    * check either the format has an AM/PM marker in it
    * @return
    *    True when format has an AM/PM marker
    */
   public boolean hasAmPm() {
      // Looks for the letter 'a' anywhere in the pattern. The AM/PM field matches, but so would an
      // 'a' inside a quoted literal.
      return m_format != null && m_format.getPattern().indexOf('a') != -1;
   }
   
   @Override
   public void setId(String id) {
      m_field.setId(id);
   }
   
   @Override
   public String getId() {
      return  m_field.getId();
   }       
   

   @Override
   public void setAbsoluteDate(Date date) {
      m_absDate = date;
      m_relDate = null;
      // Every absolute date is rendered with the current format. setFormat relies on this to
      // refresh the text.
      m_field.setText(m_absDate == null ? "" : m_format.format(m_absDate));      
   }

   @Override
   public void setRelativeDate(String date) {
      m_absDate = null;
      m_relDate = date;
      m_field.setText(m_relDate == null ? "" : m_relDate);      
   }
      
   @Override
   public Date getAbsoluteDate() {
      // Returns the stored object itself, not a copy.
      return m_absDate;
   }
   
   @Override
   public String getRelativeDate() {
      // Always null, even after setRelativeDate. The relative text is used only for display.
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
   public void setTooltip(String tooltip) {
      Tooltip.setTooltip(this, tooltip);
   }

}
