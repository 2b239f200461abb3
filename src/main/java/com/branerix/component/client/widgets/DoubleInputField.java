package com.branerix.component.client.widgets;

import com.google.gwt.dom.client.Document;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.text.shared.Parser;
import com.google.gwt.text.shared.Renderer;
import com.google.gwt.user.client.ui.ValueBoxBase;
import com.branerix.component.client.utils.LocaleUtils;

import java.io.IOException;
import java.text.ParseException;

/**
 * A widget for accepting double input.
 */
public class DoubleInputField extends ValueBoxBase<Double> implements HasId, HasColor, HasTooltip, HasFlexibleWidth, HasTextSelection, HasReadOnly,
	HasTextAlignment, HasFontSize {
  private final static String STYLENAME = "TextInputField";

  /**
   * Last accepted value, restored when a change is rejected. It starts at 0, so a field created
   * without a value falls back to showing 0.
   */
  private Double m_value = 0d;
  private NumberFormat m_format;

  private boolean m_allowEmpty = false;

  private InvalidInputHandler<String> m_invalidInputHandler = null;
  
  /**
   * Create a new input field with default decimal format give by {@link LocaleUtils#getDecimalFormat()}.
   */
  public DoubleInputField() {
    this(null);
  }

  /**
   * Create a new input field with prescribed value and default decimal format give by
   * {@link LocaleUtils#getDecimalFormat()}.
   * 
   * @param value
   *          the initial value
   */
  public DoubleInputField(Double value) {
    this(value, LocaleUtils.getDecimalFormat());
  }

  /**
   * Create a new input field with prescribed value and format.
   * 
   * @param value
   *          the initial value
   */
  public DoubleInputField(Double value, NumberFormat format) {
    // The renderer, the parser and the change check all use the same format, so the shown text and
    // the parsed value match.
    super(Document.get().createTextInputElement(), new CustomRenderer(format), new CustomParser(format));
    m_format = format;

    if (value != null)
      setValue(value);

    setStylePrimaryName(STYLENAME);
    setTextAlignment(TextAlignment.RIGHT);
    sinkEvents(com.google.gwt.user.client.Event.ONKEYDOWN | com.google.gwt.user.client.Event.ONKEYPRESS
	| com.google.gwt.user.client.Event.ONKEYUP);
  }

  @Override
  public void setValue(Double v) {
    super.setValue(v);
    // Keeps m_value as the fallback for the next rejected change, including null.
    m_value = v;
  }

  /**
   * Handle the event by first retrieving the text in {@link ValueBoxBase}, applying the corresponding format to the text to
   * create the numerical value. Then set the value only if the conversion is ok, if the value is invalid the text is reset to the
   * last accepted value and the invalid input handler is notified.
   */
  @Override
  public void onBrowserEvent(com.google.gwt.user.client.Event event) {

    if ("change".equals(event.getType())) {
	Double d = null;

	// Empty text becomes null only when empty input is allowed; otherwise it is parsed like any
	// other text.
	if (m_allowEmpty && getText().equals("")) {
	  // This is the case when empty values are allowed, and no handling is needed, d is remains null
	} else {
	  String temp = getText();
	  try {
	    d = m_format.parse(temp);

	    // A result that is NaN or infinite is rejected the same way as text that cannot be parsed.
	    if (d.isNaN() || d.isInfinite()) {
		throw new NumberFormatException();
	    }

	  } catch (NumberFormatException n) {
	    // Re-renders the last accepted value so the rejected text disappears. Returning skips
	    // super.onBrowserEvent, so change handlers never see rejected input.
	    setValue(m_value); // Effectively nothing happens

	    if (m_invalidInputHandler != null) {
		m_invalidInputHandler.onInvalidInput(temp);
	    }
	    return;
	  }
	}

	setValue(d);
    }

    super.onBrowserEvent(event);
  }

  @Override
  public String getId() {
    return this.getElement().getId();
  }

  @Override
  public void setId(String id) {
    this.getElement().setId(id);
  }

  @Override
  public void setForegroundColor(String c) {
    this.getElement().getStyle().setColor(c);
  }

  @Override
  public void setBackgroundColor(String c) {
    this.getElement().getStyle().setBackgroundColor(c);
  }

  @Override
  public void setTextAlignment(TextAlignment a) {
    this.setAlignment(a);
  }

  private static final class CustomRenderer implements Renderer<Double> {
    private final NumberFormat m_format;

    public CustomRenderer(NumberFormat format) {
	m_format = format;
    }

    @Override
    public String render(Double object) {
	// Null renders as empty text, which matches the empty-input case.
	return object == null ? "" : m_format.format(object);
    }

    @Override
    public void render(Double object, Appendable appendable) throws IOException {
	appendable.append(render(object));
    }
  }

  private static final class CustomParser implements Parser<Double> {
    private final NumberFormat m_format;

    public CustomParser(NumberFormat format) {
	m_format = format;
    }

    @Override
    public Double parse(CharSequence object) throws ParseException {

	double a = 0;

	try {
	  a = m_format.parse(object.toString());
	} catch (NumberFormatException n) {
	  // Returning NaN instead of throwing makes getValue yield NaN for unparsable text.
	  // onBrowserEvent rejects NaN as well.
	  a = Double.NaN; // Set the value to a dummy value and force an error on the string.
	}

	return a;
    }
  }

  @Override
  public void setTooltip(String t) {
    Tooltip.setTooltip(this, t);
  }
  
  @Override
  public void setFontSize(String size) {
      getElement().getStyle().setProperty("fontSize", size);
  }
  
  @Override
  public String getFontSize() {
      return getElement().getStyle().getProperty("fontSize");
  }

  public boolean isAllowedEmpty() {
    return m_allowEmpty;
  }

  public void setAllowEmpty(boolean a_allowEmpty) {
    this.m_allowEmpty = a_allowEmpty;
  }

  public void setInvalidInputHandler(InvalidInputHandler<String> handler) {
    m_invalidInputHandler = handler;
  }

}
