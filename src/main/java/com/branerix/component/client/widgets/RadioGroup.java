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

import java.util.ArrayList;
import java.util.List;

/**
 * Radio button group
 */
public class RadioGroup implements HasId, HasVisibility, HasColor, HasTooltip,
		HasAllFocusHandlers, Focusable, HasKeyDownHandlers, HasEnabled, HasReadOnly, 
		HasItems, HasValueChangeHandlers<Integer>, IsEnumeration, HasLabels {
	/**
	 * The event handler manager
	 */
	private final HandlerManager m_handlerManager = new HandlerManager(this);
	
	/**
	 * The optional ID for the widget
	 */
	private String m_id;

	/**
	 * The radio button group
	 */
	private final RadioControlGroup m_group = new RadioControlGroup();
	
	/**
	 * The radio buttons in the group
	 */
	private final RadioButton[] m_buttons;
	
	/**
	 * The index of the selected item in the group
	 */
	private int m_index = -1;
	
	/**
	 * The number of items
	 */
	private int m_numItems = 0;
	
	/**
	 * The widget enabled state
	 */
	private boolean m_enabled = true;
	
	/**
	 * The enumeration list of items
	 */
	private ListItem[] m_items = null;
	
	/**
	 * Create the radio button group
	 */
	public RadioGroup(RadioButton... buttons) {
		// The caller's array is kept as is, not copied. At first every button counts as an item.
		m_buttons = buttons;
		m_numItems = buttons.length;
		
		// assign the radio button group ("group") to each button and configure key handlers
		for (int i=0; i < buttons.length; i++) {
			final RadioButton button = buttons[i];
			
			// set the radio control group
			button.setRadioButtonGroup(m_group);
			
			// when a button is selected, update the selected index
			final int index = i;
			// A button being unchecked also fires false. Only the true event updates the group's
			// index.
			button.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
				@Override
				public void onValueChange(ValueChangeEvent<Boolean> event) {
					if (event.getValue())
						onItemSelected(index);
				}
			});
			
			// re-raise focus events
			button.addFocusHandler(new FocusHandler() {
				@Override
				public void onFocus(FocusEvent event) {
					// Re-firing with the group as source sends the event to handlers on
					// m_handlerManager.
					FocusEvent.fireNativeEvent(event.getNativeEvent(), RadioGroup.this);
				}
			});
			
			// re-raise blur events
			button.addBlurHandler(new BlurHandler() {
				@Override
				public void onBlur(BlurEvent event) {
					BlurEvent.fireNativeEvent(event.getNativeEvent(), RadioGroup.this);
				}
			});
			
			// set the key handler
			button.addKeyDownHandler(new KeyDownHandler() {
				@Override
				public void onKeyDown(KeyDownEvent event) {
					// do not allow shift with up/down/left/right behavior
					if ((event.isUpArrow() || event.isLeftArrow())
						&& !event.isShiftKeyDown() && !event.isAltKeyDown() 
						&& !event.isControlKeyDown() && !event.isMetaKeyDown()) {
						// Up and Left move backward, Down and Right move forward. Any modifier key
						// leaves the key alone.
						moveNext(index, true);
						// Consumed so the browser does not also act on the arrow key, for example
						// by scrolling.
						eatEvent(event);
					} else if ((event.isDownArrow() || event.isRightArrow())
						&& !event.isShiftKeyDown() && !event.isAltKeyDown() 
						&& !event.isControlKeyDown() && !event.isMetaKeyDown()) {
						moveNext(index, false);
						eatEvent(event);
					}
					
					// reraise the event
					KeyDownEvent.fireNativeEvent(event.getNativeEvent(), RadioGroup.this);
				}
			});
		}
	}
	
	/**
	 * Stops the event from propagating
	 */
	private void eatEvent(KeyDownEvent event) {
		// Stops outer handlers and the browser default. The group's own handlers still receive the
		// re-fired event.
		event.stopPropagation();
		event.preventDefault();
	}
	
	/**
	 * Updates the state of the radio buttons
	 * @param index the newly selected index
	 */
	private void onItemSelected(int index) {
		// Selecting the current index again fires nothing.
		if (m_index != index) {
			m_index = index;
			ValueChangeEvent.fire(this, index);
		}
	}
	
	/**
	 * Moves the focus to the next radio button
	 */
	private void moveNext(int index, boolean up) {
		// get the starting index
		int startIndex = index >= 0 ? index : 0;
		
		// walk through the radio buttons from the current position, wrapping around to the beginning
		// if necessary until a focusable radio button is encountered or the starting index is reached
		do {
			// move the index up or down
			if (up)
				index = (index > 0) ? (index - 1) : (m_numItems - 1);
			else
				index = (index + 1) < m_numItems ? (index + 1) : 0;
				
			// Only the first m_numItems buttons are visited, so buttons hidden by setItems are
			// skipped. With 3 items, Up from 0 goes to 2 and Down from 2 goes to 0. The start
			// button is tried last, and the method stops when it comes back round to it.
			RadioButton nextButton = m_buttons[index];
			if (nextButton != null && nextButton.isEnabled()) {
				nextButton.setFocus(true);
				return;
			}
		} while (index != startIndex);
	}
	
	/**
	 * Adds a focus handler
	 */
	@Override
	public HandlerRegistration addFocusHandler(FocusHandler handler) {
		return m_handlerManager.addHandler(FocusEvent.getType(), handler);
	}
	
	/**
	 * Adds a blur handler
	 */
	public HandlerRegistration addBlurHandler(BlurHandler handler) {
		return m_handlerManager.addHandler(BlurEvent.getType(), handler);
	}
	
	/**
	 * Gets the read-only state of the widget
	 */
	@Override
	public boolean isReadOnly() {
		// Taken from the first button only. An empty group reports false.
		if (m_buttons.length > 0)
			return m_buttons[0].isReadOnly();
		
		return false;
	}

	/**
	 * Sets the read-only state of the widget
	 * @param readonly <code>false</code> if the radio buttons are editable
	 */
	@Override
	public void setReadOnly(boolean readonly) {
		for (RadioButton button : m_buttons)
			button.setReadOnly(readonly);
	}

	/**
	 * Gets the enabled state of the widget
	 */
	@Override
	public boolean isEnabled() {
		// Taken from the first button only, not from m_enabled. An empty group reports false.
		if (m_buttons.length > 0)
			return m_buttons[0].isEnabled();
		
		return false;
	}

	/**
	 * Sets the state of the radio button
	 */
	@Override
	public void setEnabled(boolean enabled) {
		m_enabled = enabled;
		
		// enable or disable each button depending on the widget enabled state and individual enabled state
		for (int i=0; i < m_buttons.length; i++) {
			// A button that setItems has supplied no item for follows the group alone.
			if (m_items != null && i < m_items.length && m_items[i] != null)
				m_buttons[i].setEnabled(enabled && m_items[i].isEnabled());
			else
				m_buttons[i].setEnabled(enabled);
		}
	}

	/**
	 * Gets the visible state of the widget
	 * @return if the visible state of the widget
	 */
	public boolean isVisible() {
		if (m_numItems > 0)
			return m_buttons[0].isVisible();
		
		return false;
	}

	/**
	 * Set if the widget is displayed. Updates only the active buttons
	 * @param visible <code>true</code> if the widget should be displayed
	 */
	public void setVisible(boolean visible) {
		for (int i=0; i < m_buttons.length; i++) {
			// Buttons past m_numItems stay hidden even when visible is true.
			boolean v = (i < m_numItems) && visible;
			m_buttons[i].setVisible(v);
		}
	}
	
	/**
	 * Sets the foreground color of the radio buttons
	 * @param color the foreground color of the radio buttons
	 */
	public void setForegroundColor(String color) {
		for (int i=0; i < m_buttons.length; i++)
			m_buttons[i].setForegroundColor(color);
	}
	
	/**
	 * Sets the background color of the radio buttons
	 * @param color the background color of the radio buttons
	 */
	public void setBackgroundColor(String color) {
		for (int i=0; i < m_buttons.length; i++)
			m_buttons[i].setBackgroundColor(color);
	}
	
	/**
	 * Not implemented.
	 * @return does not return, instead assertion is thrown
	 */
	public int getTabIndex() {
		assert false;
		return -1;
	}

	/**
	 * Not implemented
	 */
	public void setAccessKey(char key) {
		assert false;
	}

	/**
	 * Sets the focus to the selected radio button
	 */
	@Override
	public void setFocus(boolean focused) {
		// When focused is true but nothing is selected (index -1), no button gets focus. When
		// focused is false, every button loses focus.
		int focusIndex = (focused ? m_index : -1);
		
		// set the focus on the selected radio button
		for (int i=0; i < m_buttons.length; i++)
			m_buttons[i].setFocus(i == focusIndex);
	}

	/**
	 * Not implemented
	 */
	public void setTabIndex(int index) {
		assert false;
	}
	
	/**
	 * Adds a key down handler
	 */
	@Override
	public HandlerRegistration addKeyDownHandler(KeyDownHandler handler) {
		return m_handlerManager.addHandler(KeyDownEvent.getType(), handler);
	}

	/**
	 * Adds a value change handler
	 */
	@Override
	public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Integer> handler) {
		return m_handlerManager.addHandler(ValueChangeEvent.getType(), handler);
	}

	/**
	 * Fires the specified event
	 */
	@Override
	public void fireEvent(GwtEvent<?> event) {
		m_handlerManager.fireEvent(event);
	}
	
	/**
	 * Sets the items in the radio button group
	 * @param items the items
	 */
	public void setItems(ListItem[] items) {
		// items must not be null and must not be longer than the buttons array.
		assert items.length <= m_buttons.length;
		// Buttons hidden by an earlier, shorter list follow the group's visibility again.
		final boolean visible = (m_numItems == 0) || isVisible();
		for (int i=0; i < items.length; i++) {
			m_buttons[i].setVisible(visible);
			m_buttons[i].setText(items[i].getText());
			// A button is enabled only if both its item and the group are enabled.
			m_buttons[i].setEnabled(items[i].isEnabled() && m_enabled);
		}
		
		// hide the extra buttons
		for (int i=items.length; i<m_buttons.length; i++)
			m_buttons[i].setVisible(false);
			
		m_numItems = items.length;
		m_items = items;
	}

	/**
	 * Selected the specified item
	 */
	@Override
	public void selectItem(int index) {
		// store the index
		m_index = index;
		
		// activate the button
		m_group.select((index > -1 && index < m_buttons.length) ? m_buttons[index] : null);
	}

	/**
	 * Gets the index of the selected item
	 */
	@Override
	public int getSelectedIndex() {
		return m_index;
	}

	/**
	 * Gets the number of items in the enumeration
	 */
	@Override
	public int getItemCount() {
		return m_numItems;
	}

	/**
	 * Gets the specified item
	 */
	@Override
	public ListItem getItem(int index) {
		// Builds a new ListItem from the button's current text and enabled state each time, not
		// the item passed to setItems.
		ListItem item = new ListItem(m_buttons[index].getText());
		item.setEnabled(m_buttons[index].isEnabled());
		return item;
	}

	/**
	 * Sets the tooltip text for this widget
	 * @param text the text of the tooltip
	 */
	@Override
	public void setTooltip(String text) {
		for (RadioButton button : m_buttons)
			Tooltip.setTooltip(button, text);
	}

	/**
	 * Gets the ID of the widget
	 */
	@Override
	public String getId() {
		return m_id;
	}

	/**
	 * Sets the ID of the widget
	 */
	@Override
	public void setId(String id) {
		m_id = id;
	}

	/**
	 * Gets the labels of the radio buttons
	 */
	@Override
	public java.util.List<Label> getLabels() {
		// Buttons without a label are left out, so the list may be shorter than the buttons.
		java.util.List<Label> labels = new ArrayList<Label>();
		for (RadioButton button : m_buttons)
			if (button.getLabel() != null)
				labels.add(button.getLabel());
		
		return labels;
	}
}
