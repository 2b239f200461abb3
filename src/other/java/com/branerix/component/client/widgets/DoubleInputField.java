/*
 * Text box for double values that renders and parses through one NumberFormat, by default the
 * locale decimal format, with the text right-aligned. On each browser "change" event it parses the
 * text itself; text that does not give a finite number shows an error and reverts to the last
 * accepted value recorded by setValue. A valid number is stored and re-rendered before the base
 * class handles the event.
 */
package com.branerix.component.client.widgets;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.text.shared.Parser;
import com.google.gwt.text.shared.Renderer;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.ValueBoxBase;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.utils.LocaleUtils;
import com.branerix.component.client.widgets.windows.DialogBox;
import com.branerix.component.client.widgets.windows.WindowManager;

import java.io.IOException;
import java.text.ParseException;

/**
 * Numeric (double) input control.
 */
public class DoubleInputField extends ValueBoxBase<Double> implements HasColor, HasId, HasTooltip,
      HasFlexibleWidth, HasTextSelection, HasReadOnly, HasTextAlignment{
   
   /**
    * style for TextInputField widget.
    */
   private static final String STYLENAME = "TextInputField";
      
   /**
    * Last accepted value.
    */
   private Double m_value = 0.0;
   
   /**
    * Number format used to parse the text.
    */
   private NumberFormat m_format;
     
   /**
    * Constructor without value.
    */
   public DoubleInputField() {
      // No initial value: the text stays empty and the fallback value stays 0.0, which invalid
      // input reverts to until a setValue call.
      this(null);
   }
   
   /**
    * Constructor with value.
    * @param value - Double
    * the input value.
    */
   public DoubleInputField(Double value) {
      this(value, LocaleUtils.getDecimalFormat());
   }
   
   /**
    * Constructor with value.
    * @param value - Double
    * the input value.
    * 
    * @param format - NumberFormat
    * the number format.
    */
   public DoubleInputField(Double value, NumberFormat format) {
      // The same format drives the renderer, the parser and the change check, so shown and
      // accepted text agree.
      super(Document.get().createTextInputElement(), new CustomRenderer(format), new CustomParser(format));
      
      m_format = format;
      if ( value != null ) {
         setValue(value);
      }   
      setStylePrimaryName(STYLENAME);
      
      setTextAlignment(TextAlignment.RIGHT);
      
      // Key events are sunk so the base class receives them for its key handlers.
      sinkEvents(Event.ONKEYDOWN | Event.ONKEYPRESS | Event.ONKEYUP);
   }
   
   @Override
   public void setValue(Double value) {
      super.setValue(value);
      // Records the value that invalid input reverts to.
      m_value = value;
   }
   
   @Override
   public void onBrowserEvent (final Event event) {
      
      if ( "change".equals(event.getType()) ) {
         // additional parsing the value, if it's not a number (string):
         double nmb = 0.;
         try {

            // NumberFormat.parse throws NumberFormatException on text it cannot read; NaN and
            // infinite results are sent to the same handler by the throw below.
            nmb = m_format.parse(this.getText());
            
            if (Double.isNaN(nmb) || Double.isInfinite(nmb) ) {
               throw new NumberFormatException();
            }

         } catch(NumberFormatException n) {

            DialogBox.error(WindowManager.getWindowManager(getElement()), null,
                  LabelConstants.INSTANCE.MessValueFormat());
            // Restores the last accepted value, and returning skips the base handling, so change
            // handlers never see the rejected text.
            setValue(m_value);
            return;
         }
         
         // Stores the parsed number as the new fallback and re-renders it through the format.
         this.setValue(nmb);
      }
      super.onBrowserEvent(event);
   }


   @Override
   public String getId() {
      return  getElement().getId();
   }   
   
   @Override
   public void setId(String id) {
      getElement().setId(id);
   }
     
   @Override
   public void setForegroundColor(String color) {
      Style style = getElement().getStyle();
      style.setColor(color);
   }

   @Override
   public void setBackgroundColor(String color) {
      Style style = getElement().getStyle();
      style.setBackgroundColor(color);
   }

   @Override
   public void setTextAlignment(TextAlignment aligment) {
      setAlignment(aligment);
   }
   
   private static final class CustomRenderer implements Renderer<Double> {

      private final NumberFormat m_format;
      
      public CustomRenderer(NumberFormat format) {
         m_format = format;
      }
      
      @Override
      public String render(Double value) {
         // A null value renders as empty text.
         return value == null ? "" : m_format.format(value);
      }

      @Override
      public void render(Double value, Appendable appendable) throws IOException {
         appendable.append(m_format.format(value));
      }
      
   }
   
   private static final class CustomParser implements Parser<Double> {

      private final NumberFormat m_format; 
      
      public CustomParser(NumberFormat format) {
         m_format = format;
      }
      
      @Override
      public Double parse(CharSequence text) throws ParseException {
         double value = 0;
         try {
            // A format failure becomes NaN instead of a ParseException, so getValue yields NaN for
            // unreadable text.
            value = m_format.parse(text.toString());
         } catch(NumberFormatException e) {
            value = Double.NaN;
         }
         return value;
      }
   } 
   
   @Override
   public void setTooltip(String tooltip) {
      Tooltip.setTooltip(this, tooltip);
   }

}
