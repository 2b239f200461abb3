/*
 * Makes a fixed array of RadioButtons behave as one single-selection list control that is not
 * itself a widget. The constructor joins each button to a shared RadioControlGroup and adds
 * handlers to it. A button turning checked reports its index through onItemSelected, which fires
 * an Integer ValueChangeEvent, while focus, blur and key-down events are refired from the group
 * through its own HandlerManager. setItems labels the first items.length buttons and hides the
 * rest; m_numItems then bounds arrow-key movement and visibility. Enabled, read-only and visible
 * state are all reported from the first button.
 */
package com.branerix.component.client.widgets;

import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasAllFocusHandlers;
import com.google.gwt.event.dom.client.HasKeyDownHandlers;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasVisibility;

/**
 * Radio button implementation of listbox. Only accepts single selection.
 *
 */
public class RadioGroup
    implements
      HasId,
      HasVisibility,
      HasColor,
      HasTooltip,
      HasAllFocusHandlers,
      Focusable,
      HasKeyDownHandlers,
      HasEnabled,
      HasReadOnly,
      HasItems,
      HasValueChangeHandlers<Integer>,
      IsEnumeration
{

  /**
   * Holds the focus, blur, key-down and value-change handlers registered on the group, and
   * receives the events the button handlers refire.
   */
  private final HandlerManager m_handlerManager = new HandlerManager(this);
  private String m_id;
  private final RadioControlGroup m_group = new RadioControlGroup();
  private final RadioButton m_buttons[];
  /**
   * Selected index, or -1 for none; set either by a button becoming checked or by selectItem.
   */
  private int m_index = -1;
  /**
   * Number of buttons in use; it starts as the full button count and is then set by setItems.
   */
  private int m_numItems = 0;
  /**
   * Group-wide enabled flag, combined with each item's own flag by setEnabled and setItems.
   */
  private boolean m_enabled = true;
  /**
   * Stays null until setItems; until then setEnabled sets the buttons to the group's state.
   */
  private ListItem[] m_items = null;

  public RadioGroup(RadioButton... buttons)
  {
    m_buttons = buttons;
    m_numItems = buttons.length;

    // Initialize buttons
    for (int i = 0; i < buttons.length; i++)
    {
      final RadioButton button = buttons[i];
      button.setRadioButtonGroup(m_group);
      // Captured copy of i, so each button's handlers report that button's own position.
      final int index = i;

      // Add handlers
      button.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
        @Override
        public void onValueChange(ValueChangeEvent<Boolean> event)
        {
          // Only the newly checked button reports; a false event from a button being unchecked is
          // ignored.
          if (event.getValue())
          {
            onItemSelected(index);
          }
        }
      });
      button.addFocusHandler(new FocusHandler() {
        @Override
        public void onFocus(FocusEvent event)
        {
          FocusEvent.fireNativeEvent(event.getNativeEvent(), RadioGroup.this);
        }
      });
      button.addBlurHandler(new BlurHandler() {
        @Override
        public void onBlur(BlurEvent event)
        {
          BlurEvent.fireNativeEvent(event.getNativeEvent(), RadioGroup.this);
        }
      });
      button.addKeyDownHandler(new KeyDownHandler() {
        @Override
        public void onKeyDown(KeyDownEvent a_event)
        {
          // By operator precedence this reads as "not Up or Left, or any modifier held", so the
          // else branch handles plain Up or Left and moves to the previous button, while plain
          // Down or Right moves to the next one inside.
          if (!a_event.isUpArrow() && !a_event.isLeftArrow() || a_event.isShiftKeyDown()
              || a_event.isAltKeyDown() || a_event.isControlKeyDown() || a_event.isMetaKeyDown())
          {
            if (a_event.isDownArrow() || a_event.isRightArrow())
            {
              if (!a_event.isShiftKeyDown() && !a_event.isAltKeyDown()
                  && !a_event.isControlKeyDown() && !a_event.isMetaKeyDown())
              {
                moveNext(index, false);
                // Eat event
                eatEvent(a_event);
              }
            }
          }
          else
          {
            moveNext(index, true);
            // Eat event
            eatEvent(a_event);
          }
          // Every key, whether it moved focus or not, is still passed to the group's key-down
          // handlers, even after propagation was stopped on the button.
          KeyDownEvent.fireNativeEvent(a_event.getNativeEvent(), RadioGroup.this);
        }
      });
    }
  }

  /**
   * Eat the event to prevent focus changes and such
   *
   * @param a_event
   */
  private void eatEvent(KeyDownEvent a_event)
  {
    a_event.stopPropagation();
    a_event.preventDefault();
  }

  /**
   * Callback for when an item is selected
   *
   * @param index
   *          - item index
   */
  private void onItemSelected(int index)
  {
    // Fires only on a real change, so selecting the current index again is silent.
    if (m_index != index)
    {
      m_index = index;
      ValueChangeEvent.fire(this, Integer.valueOf(index));
    }
  }

  /**
   * Moves focus to the previous or next enabled radio button, wrapping around
   *
   * @param index
   *          - index of the current button
   * @param up
   *          - moving up? Otherwise, moving down.
   */
  private void moveNext(int index, boolean up)
  {
    // Make sure current index is valid
    final int startIndex = index >= 0 ? index : 0;
    // Steps one button at a time, wrapping between 0 and m_numItems - 1, and focuses the first
    // enabled button found; for example, with 4 items, moving down from 3 tries 0 first.
    // startIndex is tried last, so if no other button is enabled, focus returns to the start
    // button when it is enabled, and otherwise nothing is focused.
    do
    {
      if (up)
      {
        index = index > 0 ? index - 1 : m_numItems - 1;
      }
      else
      {
        index = index + 1 < m_numItems ? index + 1 : 0;
      }
      final RadioButton nextButton = m_buttons[index];
      // Disabled buttons are skipped; hidden buttons at or beyond m_numItems are never reached.
      if ((nextButton != null) && (nextButton.isEnabled()))
      {
        nextButton.setFocus(true);
        break;
      }
    } while ((index != startIndex));
  }

  @Override
  public HandlerRegistration addFocusHandler(FocusHandler handler)
  {
    return m_handlerManager.addHandler(FocusEvent.getType(), handler);
  }

  @Override
  public HandlerRegistration addBlurHandler(BlurHandler handler)
  {
    return m_handlerManager.addHandler(BlurEvent.getType(), handler);
  }

  @Override
  public boolean isReadOnly()
  {
    // Read-only state is taken from the first button; with no buttons it is false.
    if (m_buttons.length > 0)
    {
      return m_buttons[0].isReadOnly();
    }
    return false;
  }

  @Override
  public void setReadOnly(boolean readonly)
  {
    for (RadioButton button : m_buttons)
    {
      button.setReadOnly(readonly);
    }
  }

  @Override
  public boolean isEnabled()
  {
    if (m_buttons.length > 0)
    {
      return m_buttons[0].isEnabled();
    }
    return false;
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    m_enabled = enabled;
    for (int i = 0; i < m_buttons.length; i++)
    {
      // An item disabled on its own stays disabled even when the group is enabled; before
      // setItems, every button just takes the group flag.
      if (m_items != null && i < m_items.length && m_items[i] != null)
      {
        m_buttons[i].setEnabled(enabled && m_items[i].isEnabled());
      }
      else
      {
        m_buttons[i].setEnabled(enabled);
      }
    }
  }

  @Override
  public boolean isVisible()
  {
    if (m_numItems > 0)
    {
      return m_buttons[0].isVisible();
    }
    return false;
  }

  @Override
  public void setVisible(boolean visible)
  {
    for (int i = 0; i < m_buttons.length; i++)
    {
      // Buttons past m_numItems stay hidden even when visible is true; for example, 5 buttons and
      // 3 items leave buttons 3 and 4 hidden.
      boolean v = (i < m_numItems) && visible;
      m_buttons[i].setVisible(v);
    }
  }

  @Override
  public void setForegroundColor(String color)
  {
    for (int i = 0; i < m_buttons.length; i++)
    {
      m_buttons[i].setForegroundColor(color);
    }
  }

  @Override
  public void setBackgroundColor(String color)
  {
    for (int i = 0; i < m_buttons.length; i++)
    {
      m_buttons[i].setBackgroundColor(color);
    }
  }

  @Override
  public int getTabIndex()
  {
    // getTabIndex, setAccessKey and setTabIndex are asserted never to be called; with assertions
    // off, this returns -1 and the setters do nothing.
    assert false;
    return -1;
  }

  @Override
  public void setAccessKey(char key)
  {
    assert false;
  }

  @Override
  public void setFocus(boolean focused)
  {
    // Focus goes only to the selected button; when focused is false or nothing is selected
    // (m_index is -1), every button is unfocused.
    final int focusIndex = focused ? m_index : -1;
    for (int i = 0; i < m_buttons.length; i++)
    {
      m_buttons[i].setFocus(i == focusIndex);
    }
  }

  @Override
  public void setTabIndex(int index)
  {
    assert false;
  }

  @Override
  public HandlerRegistration addKeyDownHandler(KeyDownHandler handler)
  {
    return m_handlerManager.addHandler(KeyDownEvent.getType(), handler);
  }

  @Override
  public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Integer> handler)
  {
    return m_handlerManager.addHandler(ValueChangeEvent.getType(), handler);
  }

  @Override
  public void fireEvent(GwtEvent<?> event)
  {
    m_handlerManager.fireEvent(event);
  }

  @Override
  public void setItems(ListItem[] items)
  {
    // Items must not outnumber the buttons; this is checked only with assertions enabled.
    assert (items.length <= m_buttons.length);
    // The first fill counts as visible; later calls keep button 0's current visibility, so a
    // hidden group stays hidden when its items change.
    final boolean visible = (m_numItems == 0) || isVisible();
    for (int i = 0; i < items.length; i++)
    {
      m_buttons[i].setVisible(visible);
      m_buttons[i].setText(items[i].getText());
      m_buttons[i].setEnabled(items[i].isEnabled() && m_enabled);
    }
    // Buttons left over beyond the new items are hidden.
    for (int i = items.length; i < m_buttons.length; i++)
    {
      m_buttons[i].setVisible(false);
    }
    m_numItems = items.length;
    m_items = items;
  }

  @Override
  public void selectItem(int index)
  {
    // m_index is set before the group select. If that select reaches onItemSelected through a
    // button's value-change event, the indexes already match and no group event fires. An
    // out-of-range index is still stored, but the group is given null.
    m_index = index;
    m_group.select((index > -1) && (index < m_buttons.length) ? m_buttons[index] : null);
  }

  @Override
  public int getSelectedIndex()
  {
    return m_index;
  }

  @Override
  public int getItemCount()
  {
    return m_numItems;
  }

  @Override
  public ListItem getItem(int index)
  {
    // Builds a new ListItem from the button's label and current enabled state, so its enabled flag
    // also reflects the group-wide enabled setting.
    ListItem item = new ListItem(m_buttons[index].getText());
    item.setEnabled(m_buttons[index].isEnabled());
    return item;
  }

  @Override
  public void setTooltip(String text)
  {
    for (RadioButton button : m_buttons)
    {
      Tooltip.setTooltip(button, text);
    }
  }

  @Override
  public String getId()
  {
    return m_id;
  }

  @Override
  public void setId(String id)
  {
    // The id is only stored; it is not applied to any button element.
    m_id = id;
  }
}
