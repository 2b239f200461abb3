package com.branerix.component.client.widgets;

import com.google.gwt.dom.client.Document;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.text.shared.Parser;
import com.google.gwt.text.shared.Renderer;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.ValueBoxBase;
import com.branerix.component.client.utils.LocaleUtils;

import java.io.IOException;
import java.text.ParseException;

/**
 * An integer base editable text field.
 * 
 */
public class IntegerInputField
    extends ValueBoxBase<Integer>
    implements HasId, HasColor, HasTooltip, HasFlexibleWidth, HasTextSelection, HasReadOnly, HasTextAlignment, HasFontSize
{
  /** Style name for the field. */
  private static final String STYLENAME = "TextInputField";

  /**
   * The last accepted value, restored when input is rejected. It starts at 0 even when the field
   * is constructed with null.
   */
  private Integer m_value = 0;
  private NumberFormat m_format;

  /** Whether the field may be left empty. */
  private boolean m_allowEmpty  = false;
  
  private InvalidInputHandler<String> m_invalidInputHandler = null;


  /**
   * Create a new IntegerInputField. 
   *
   */
  public IntegerInputField()
  {
    this(null);
  }
  /**
   * Create a new IntegerInputField with the given initial value.
   * 
   * @param value initial value.
   */
  public IntegerInputField(Integer value)
  {
    // The pattern groups thousands and shows no decimals, so 1234567 renders as "1,234,567" with
    // the locale's separators.
    this(value, LocaleUtils.getFormat("#,##0"));
  }

  /**
   * Create a new IntegerInputField with the given initial value and type.
   * 
   * @param value initial value.
   * @param format input format.
   */
  public IntegerInputField(Integer value, NumberFormat format)
  {
    // The renderer, the parser and m_format all use the same format, so text and value stay in
    // step.
    super(Document.get().createTextInputElement(), new CustomRenderer(format), new CustomParser(format));
    m_format = format;
    if (value != null)
    {
      setValue(value);
    }
    setStylePrimaryName(STYLENAME);
    setTextAlignment(TextAlignment.RIGHT);

    // Turn on the key events.
    sinkEvents(Event.ONKEYDOWN | Event.ONKEYPRESS | Event.ONKEYUP);
  }

  /**
   * Set the value of this field.
   * 
   * @param e value of the field.
   */
  @Override
  public void setValue(Integer e)
  {
    super.setValue(e);
    m_value = e;    
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onBrowserEvent(Event event)
  {
    if ("change".equals(event.getType()))
    {
      Integer value = null;
      
      // Empty text becomes null only when empty is allowed. Otherwise it goes to the parser and is
      // handled like any other input.
      if(!m_allowEmpty || !getText().equals(""))
      {
        String input = getText();
        try
        {
          // Parse the input.
          double v = m_format.parse(input);
          // A NaN result is rejected the same way as a parse failure.
          if (Double.isNaN(v))
          {
            throw new NumberFormatException();
          }
          // Rounds to the nearest whole number, so "12.6" becomes 13. The range check happens
          // before the cast, so 3,000,000,000 is rejected instead of wrapping.
          long l = Math.round(v);
          if (l > Integer.MAX_VALUE || l < Integer.MIN_VALUE)
          {
            throw new NumberFormatException();
          }
          value = (int)l;
        }
        catch (NumberFormatException n)
        {
          // Reset the value on number format exception and return.
          setValue(m_value);
          if (m_invalidInputHandler != null)
          {
            m_invalidInputHandler.onInvalidInput(input);
          }
          // Returning here skips the parent's handling of the rejected change event.
          return;
        }        
      }
      
      // Set the new value
      setValue(value);
    }
    
    // Parent class behaviour.
    super.onBrowserEvent(event);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getId()
  {
    return getElement().getId();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setId(String id)
  {
    getElement().setId(id);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setForegroundColor(String color)
  {
    getElement().getStyle().setColor(color);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setBackgroundColor(String color)
  {
    getElement().getStyle().setBackgroundColor(color);
  }

  /**
   * A renderer for integers (Integer value type).
   * 
   */
  private static final class CustomRenderer
      implements Renderer<Integer>
  {
    private final NumberFormat m_format;

    public CustomRenderer(NumberFormat format)
    {
      m_format = format;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String render(Integer value)
    {
      // null renders as empty text.
      return value == null ? "" : m_format.format(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void render(Integer value, Appendable appendable)
        throws IOException
    {
      appendable.append(m_format.format(value));
    }
  }

  /**
   * A parser for integers (Integer value type).
   * 
   */
  private static final class CustomParser
      implements Parser<Integer>
  {
    private final NumberFormat m_format;

    public CustomParser(NumberFormat format)
    {
      m_format = format;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer parse(CharSequence text)
        throws ParseException
    {
      int value = 0;
      try
      {
        // The cast truncates, so "12.7" gives 12, unlike the rounding in onBrowserEvent. In Java,
        // out-of-range doubles saturate at the int limits.
        value = (int)m_format.parse(text.toString());
      }
      catch (NumberFormatException e)
      {
        // Empty text yields null; other unparseable text raises a ParseException.
        if (text.length() == 0)
        {
          return null;
        }
        throw new ParseException(e.getMessage(), 0);
      }
      return value;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setTextAlignment(TextAlignment aligment)
  {
    setAlignment(aligment);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setTooltip(String text)
  {
    Tooltip.setTooltip(this, text);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setFontSize(String size)
  {
    getElement().getStyle().setProperty("fontSize", size);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getFontSize()
  {
    return getElement().getStyle().getProperty("fontSize");
  }
  
  /**
   * Get whether field can be empty.
   * 
   * @return true if the field can be empty.
   */
  public boolean isAllowedEmpty()
  {
    return m_allowEmpty;
  }
  
  /**
   * Set whether the field can be empty.
   * 
   * @param a_allowEmpty true to allow an empty field.
   */
  public void setAllowEmpty(boolean a_allowEmpty)
  {
    m_allowEmpty = a_allowEmpty;
  }
  
  /**
   * Set the invalid input handler
   * 
   * @param handler handler called with the rejected input.
   */
  public void setInvalidInputHandler(InvalidInputHandler<String> handler)
  {
    m_invalidInputHandler = handler;
  }

}
