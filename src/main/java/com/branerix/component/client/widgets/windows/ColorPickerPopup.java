/*
 * Wraps a ColorPicker in a popup and relays a single outcome to this popup's own listeners. A
 * color chosen in the picker or confirmed with Enter is passed on as that color, and the popup
 * hides. Escape or an automatic close is passed on as null, which marks a cancel. The constructor
 * wires the picker listener, the close handler and key events, and every path ends in
 * notifyListeners.
 */
package com.branerix.component.client.widgets.windows;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.PopupPanel;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.widgets.colorpicker.ColorPicker;
import com.branerix.component.client.widgets.colorpicker.ColorPicker.PickerType;
import com.branerix.component.client.widgets.colorpicker.ColorPickerListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Popup panel for a ColorPicker
 */
public class ColorPickerPopup extends PopupWindow {

  /**
   * The registered {@link ColorPickerListener}.
   */
  private final Set<ColorPickerListener>  m_listeners = new HashSet<>();

  /**
   * The {@link ColorPicker} this popup uses.
   */
  private final ColorPicker               m_colorPicker;

  /**
   * Chained defaults: no transparency, no initial color, PickerType.color and no extra colors.
   */
  public ColorPickerPopup() {
    this(false, null);
  }

  public ColorPickerPopup(boolean a_supportsTransparency) {
    this(a_supportsTransparency, null);
  }

  public ColorPickerPopup(boolean a_supportsTransparency, final Color initialColor) {
    this(a_supportsTransparency, initialColor, PickerType.color, false);
  }

  public ColorPickerPopup(boolean a_supportsTransparency, final Color initialColor, PickerType a_type,
      boolean a_showExtraColors) {
    super(true);

    m_colorPicker = new ColorPicker(a_supportsTransparency, a_type, initialColor, a_showExtraColors);
    // With a null initial color, setColor is skipped and the picker keeps its own starting color.
    if (initialColor != null) {
      m_colorPicker.setColor(initialColor);
    }

    add(m_colorPicker);
    m_colorPicker.addListener(new ColorPickerListener() {

      @Override
      public void colorPicked(Color a_color) {
        notifyListeners(a_color);
        hide();

      }
    });

    addCloseHandler(new CloseHandler<PopupPanel>() {
      public void onClose(CloseEvent<PopupPanel> event) {
        if (event.isAutoClosed()) {
          // An automatic close counts as a cancel, so listeners receive null.
          notifyListeners(null);
        }
      }
    });

    // Without sinking key presses, onBrowserEvent would never see Enter or Escape.
    sinkEvents(Event.ONKEYPRESS);
  }

  /**
   * Adds a {@link ColorPickerListener} which will be notified when a color is
   * picked.
   */
  public void addListener(final ColorPickerListener a_listener) {
    // Listeners are kept in a HashSet, so adding the same listener twice has no effect and the
    // order of notification is not defined.
    m_listeners.add(a_listener);
  }

  /**
   * Removes a {@link ColorPickerListener} so it is no longer notified when a
   * color is picked.
   */
  public void removeListener(final ColorPickerListener a_listener) {
    m_listeners.remove(a_listener);
  }

  @Override
  public void onBrowserEvent(Event event) {
    // Each key press case still forwards the event to the superclass. All other event types reach
    // the call at the end of the method.
    switch (event.getTypeInt()) {
    case Event.ONKEYPRESS:
        switch (event.getKeyCode()) {
          case KeyCodes.KEY_ENTER:
            notifyListeners(m_colorPicker.getColor());
            hide();
            super.onBrowserEvent(event);
            return;
          case KeyCodes.KEY_ESCAPE:
            notifyListeners(null);
            hide();
            super.onBrowserEvent(event);
            return;
          default:
            super.onBrowserEvent(event);
            return;
        }
    }
    super.onBrowserEvent(event);
  }

  /**
   * Notifies the registered {@link ColorPickerListener} about the new color.
   * 
   * @param a_color
   *          the color that was picked.
   */
  private void notifyListeners(Color a_color) {
    for (ColorPickerListener listener : m_listeners) {
      listener.colorPicked(a_color);
    }
  }
  
  @Override
  public void setId(String a_id) {
    super.setId(a_id);
    
    // The picker's id is derived from the popup's id, so "color" gives "color-popup".
    m_colorPicker.setId(a_id + "-popup");
  }  
}
