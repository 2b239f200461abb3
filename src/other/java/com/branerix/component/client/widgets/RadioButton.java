/*
 * An image-based radio button that keeps its checked state in a boolean. Every value, enabled,
 * read-only or focus change repaints one image chosen from a Resources set and updates
 * aria-checked. A click while enabled and not read-only asks the attached RadioControlGroup to
 * select this button; with no group, it sets the value to true, which fires a ValueChangeEvent.
 * Read-only is held as a DOM property on the element. While it is set, onBrowserEvent drops click,
 * mouse and focus events before the base class sees them.
 */
package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.CheckedValue;
import com.google.gwt.aria.client.Roles;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Image;
import com.branerix.component.client.themes.ThemedResources;

/**
 * Radio button widget
 *
 */
public class RadioButton
    extends ButtonBase
    implements
      IsRadioControl,
      HasValue<Boolean>,
      HasReadOnly,
      HasColor
{

  /**
   * Default resource interface
   */
  public interface DefaultResources extends Resources, ThemedResources
  {
  }

  /**
   * Supplies one image per pair of checked state and interaction state; updateImage reads only the
   * disabled, read-only, focus and enabled variants of each state.
   */
  public interface Resources
  {
    ImageResource btnRadioOffDisabled();

    ImageResource btnRadioOffEnabled();

    ImageResource btnRadioOffOver();

    ImageResource btnRadioOffReadonly();

    ImageResource btnRadioOnDisabled();

    ImageResource btnRadioOnEnabled();

    ImageResource btnRadioOnOver();

    ImageResource btnRadioOnPress();

    ImageResource btnRadioOnReadonly();

    ImageResource btnRadioOnFocus();

    ImageResource btnRadioOffFocus();
  }

  private static final String STYLENAME = "RadioButton";

  /** Default resources */
  private static final Resources DEFAULT_RESOURCES = GWT.create(DefaultResources.class);

  /** Mapped resources */
  private final Resources m_resources;

  /**
   * Checked state; it starts false, so the constructor shows an unchecked image.
   */
  private boolean m_state;
  private final Image m_image = new Image();
  /**
   * Group this button belongs to, or null; setRadioButtonGroup keeps it matched with the group's
   * own membership calls.
   */
  private RadioControlGroup m_radioButtonGroup;

  public RadioButton()
  {
    this(DEFAULT_RESOURCES);
  }

  public RadioButton(Resources resources)
  {
    super();
    m_resources = resources;
    addStyleName(STYLENAME);
    this.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event)
      {
        // Do not allow state change if readonly
        if (isEnabled() && !isReadOnly())
        {
          // With a group, the group decides the new state, and the button does not set its own
          // value here.
          if (m_radioButtonGroup != null)
          {
            m_radioButtonGroup.select(RadioButton.this);
          }
          else
          {
            // Clicking an ungrouped button that is already checked calls setValue(true) again,
            // which does nothing because setValue acts only on a change.
            setValue(true);
          }
        }
      }
    });
    setImage(m_image);

    // Initialize button
    updateImage();

    // Set role
    Roles.getRadioRole().set(this.getElement());
  }

  public RadioButton(RadioControlGroup group)
  {
    // this() runs first, so the click handler and the image exist before the button is registered
    // with the group.
    this();
    this.setRadioButtonGroup(group);
  }

  public RadioButton(Resources resources, RadioControlGroup group)
  {
    this(resources);
    this.setRadioButtonGroup(group);
  }

  public RadioControlGroup getRadioButtonGroup()
  {
    return m_radioButtonGroup;
  }

  public void setRadioButtonGroup(RadioControlGroup group)
  {
    // The button is removed from the old group before it is added to the new one; passing null
    // simply detaches it.
    if (m_radioButtonGroup != null)
    {
      m_radioButtonGroup.remove(this);
    }
    m_radioButtonGroup = group;
    if (m_radioButtonGroup != null)
    {
      m_radioButtonGroup.add(this);
    }
  }

  /**
   * Update image based on state
   */
  private void updateImage()
  {
    // Pick image based on state
    ImageResource res;
    // For each state the precedence is disabled, then read-only, then focus, then plain enabled;
    // for example, a checked button that is both disabled and read-only shows btnRadioOnDisabled.
    if (m_state)
    {
      if (!isEnabled())
      {
        res = m_resources.btnRadioOnDisabled();
      }
      else if (isReadOnly())
      {
        res = m_resources.btnRadioOnReadonly();
      }
      else if (hasFocus())
      {
        res = m_resources.btnRadioOnFocus();
      }
      else
      {
        res = m_resources.btnRadioOnEnabled();
      }
    }
    else
    {
      if (!isEnabled())
      {
        res = m_resources.btnRadioOffDisabled();
      }
      else if (isReadOnly())
      {
        res = m_resources.btnRadioOffReadonly();
      }
      else if (hasFocus())
      {
        res = m_resources.btnRadioOffFocus();
      }
      else
      {
        res = m_resources.btnRadioOffEnabled();
      }
    }

    assert (res != null);
    m_image.setUrl(res.getSafeUri());
  }

  /**
   * Repaints the image and sets aria-checked from m_state; it runs after every value change and
   * from onStateChanged.
   */
  private void updateState()
  {
    updateImage();
    Roles.getRadioRole().setAriaCheckedState(this.getElement(), m_state ? CheckedValue.TRUE
                                                                       : CheckedValue.FALSE);
  }

  /**
   * Overrides default implementation to update image for button state.
   *
   * @see com.google.gwt.user.client.ui.CustomButton#onStateChanged()
   */
  @Override
  protected void onStateChanged()
  {
    // The base class updates its own state first, then the image and aria-checked are refreshed to
    // match it.
    super.onStateChanged();
    updateState();
  }

  @Override
  public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Boolean> handler)
  {
    return this.addHandler(handler, ValueChangeEvent.getType());
  }

  @Override
  public Boolean getValue()
  {
    return m_state;
  }

  @Override
  public void setValue(Boolean value)
  {
    // The one-argument form always fires a ValueChangeEvent on a change; RadioGroup learns of
    // selections through this event.
    setValue(value, true);
  }

  @Override
  public void setValue(Boolean value, boolean fireEvents)
  {
    // Events fire only when the state actually changes, so setting the same value twice fires
    // once.
    if (m_state != value)
    {
      m_state = value;
      updateState();
      if (fireEvents)
      {
        ValueChangeEvent.fire(this, value);
      }
    }
  }

  @Override
  public boolean isReadOnly()
  {
    // Read-only is stored as the element's readOnly DOM property rather than a Java field, so this
    // reads back whatever that property holds.
    return getElement().getPropertyBoolean("readOnly");
  }

  @Override
  public void setReadOnly(boolean readonly)
  {
    // Set attribute
    this.getElement().setPropertyBoolean("readOnly", readonly);

    // Add aria modifiers
    Roles.getRadioRole().setAriaDisabledState(this.getElement(), readonly);

    // Add style name
    setStyleDependentName("readonly", readonly);

    // Calling onStateChanged repaints the image with the read-only variant and re-sets
    // aria-checked.
    onStateChanged();
  }

  @Override
  public void setForegroundColor(String color)
  {
    // Image button doesn't really do anything with the foreground color
  }

  @Override
  public void setBackgroundColor(String color)
  {
    getElement().getStyle().setBackgroundColor(color);
  }

  /**
   * Ignores click, mouse and focus events while the button is readonly.
   *
   * @see com.google.gwt.user.client.ui.Widget#onBrowserEvent(com.google.gwt.user.client.Event)
   */
  @Override
  public void onBrowserEvent(Event event)
  {
    // If button is readonly, don't handle the event
    if (isReadOnly())
    {
      // Only these five event types are dropped; key, blur and mouse-out events still reach the
      // base class while read-only.
      switch (DOM.eventGetType(event))
      {
        case Event.ONCLICK:
        case Event.ONMOUSEDOWN:
        case Event.ONMOUSEUP:
        case Event.ONMOUSEOVER:
        case Event.ONFOCUS:
          return;
      }
    }

    super.onBrowserEvent(event);
  }
}
