package com.branerix.component.client.widgets;

import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasAllFocusHandlers;
import com.google.gwt.event.dom.client.HasKeyDownHandlers;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.event.logical.shared.BeforeSelectionEvent;
import com.google.gwt.event.logical.shared.BeforeSelectionHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.HasBeforeSelectionHandlers;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.PopupPanel;
import com.branerix.component.client.widgets.menu.Menu;
import com.branerix.component.client.widgets.menu.SimpleMenuModel;
import java.util.ArrayList;
import java.util.List;

public class ComboBox extends Composite implements 
									HasId,
									HasColor,
									HasTooltip,
									HasAllFocusHandlers,
									Focusable,
									HasKeyDownHandlers,
									HasEnabled,
									HasText,
									HasReadOnly,
									HasItems,
									HasSelectionHandlers<Integer>,
									HasBeforeSelectionHandlers<Integer>,
									HasValueChangeHandlers<String>,
									HasTextSelection {
	
	private static final String STYLENAME = "ComboBox";
	
	/**
	 * m_control holds the text and receives focus, key and value handlers. m_field wraps it and
	 * carries the id and the trigger clicks.
	 */
	private final TriggerInputField m_field;
	private final TextInputField m_control;
	
	private ListItem[] m_items = null;
	private SimpleMenuModel m_model = null;
	private int m_selectedIndex = -1;
	private final List<HandlerRegistration> m_imageLoadRegistrations = new ArrayList<HandlerRegistration>();
	
	/**
	 * Creates a new ComboBox without any items.
	 */
	public ComboBox() {
		m_control = new TextInputField();
		m_field = new TriggerInputField(m_control, null);		
		initWidget(m_field);
		addStyleName(STYLENAME);
		
		// Whenever the trigger is clicked, show the menu
		m_field.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				openDropDownList();
			}
		});
		
		// Whenever the text field loses focus, we accept the text
		// as a new item
		m_control.addBlurHandler(new BlurHandler() {
			@Override
			public void onBlur(BlurEvent event) {
				// First recreate the item list, perhaps adding the custom string
				String currentValue = m_control.getText();
				addString(currentValue);
				
				// addString may call setItems, which clears the selection and empties the text
				// field. The typed text is therefore read first and written back afterwards.
				m_control.setText(currentValue);
				if (m_selectedIndex != -1 && !m_items[m_selectedIndex].getText().equals(currentValue)) {
					m_selectedIndex = -1;
				}
			}			
		});
		
		m_control.addKeyDownHandler(new KeyDownHandler() {
			@Override
			public void onKeyDown(KeyDownEvent event) {
				// Alt+Down
                if(event.isAltKeyDown() && !event.isControlKeyDown() && !event.isMetaKeyDown() && !event.isShiftKeyDown() &&
               		 event.getNativeKeyCode() == 40) {
            		openDropDownList();
            	}}});
	}

	/**
	 * Creates a ComboBox with one or more list items.
	 * @param items the items to be added.
	 */
	public ComboBox(ListItem [] items) {
		this();
		setItems(items);
	}
	
	/**
	 * Adds text as an item unless an item with exactly the same text exists. The new item goes
	 * first, or second when the old first item's trimmed text is empty. For example, ["", "A"]
	 * plus "B" gives ["", "B", "A"]. Every path that adds an item calls setItems, which drops the
	 * selection.
	 */
	private void addString(String text) {
		// First check if the text doesn't already exist in a list item.
		if (m_items == null) {
			// If no items make this a list with 1 item.
			ListItem [] items = { new ListItem(text) };
			setItems(items);
			return;
		}
		
		// List with items. First check if the text doesn't already exist.
		for (ListItem item : m_items) {
			if (item.getText().equals(text)) {
				// Already in the list, just return
				return;
			}
		}
		
		// Add new string
		ListItem [] items = new ListItem[m_items.length + 1];
		items[0] = new ListItem(text);
		// Add old list after new item
		for (int i=0; i<m_items.length; i++) {
			items[1+i] = m_items[i];
		}
		
		// If first item is an empty string, it's probably the null-option selection, 
		// swap it with the added item
		if ((m_items.length > 0) && m_items[0].getText().trim().equals("")) {
			ListItem tmp = items[0];
			items[0] = items[1];
			items[1] = tmp;
		}
		
		// Store new item list
		setItems(items);		
	}
	
	/**
	 * Selects an item in the Combo Box.
	 * @param index the index of the item to be selected.
	 */
	public void selectItem(int index) {
		// Selection from code never fires value change events on the text field. Only menu clicks
		// do.
		selectItem(index, false);
	}
	
	/**
	 * Selects an item.
	 * @param index the index of the item that should be selected.
	 * @param fireChangeEvent <code>true</code> to execute the onchange
	 *   event listener when the select item is set in this method.
	 */
	private void selectItem(int index, boolean fireChangeEvent) {
		// Out-of-range indexes and a missing list map to -1, meaning no selection.
		int selectedIndex = (m_items == null || (index < 0 || index >= m_items.length)) 
							? -1 : index;
		
		// Only change if index differs from current
		if (selectedIndex != m_selectedIndex) {
			BeforeSelectionEvent.fire(this, selectedIndex);
			changeSelection(selectedIndex, fireChangeEvent);
			SelectionEvent.fire(this, selectedIndex);
		}
	}
	
	/**
	 * Change the selected list item
	 * @param index the new selected index (-1 for no selection)
	 * @param fireChangeEvents <code>true</code> to fire value change events
	 *   of the text field
	 */
	private void changeSelection(int index, boolean fireChangeEvents) {
		// Index must be -1 or valid for m_items.
		m_selectedIndex = index;
		
		// If an item is selected, change the value of the combobox to
		// the selected item text, and otherwise to empty string
		if (index != -1) {
			ListItem item = m_items[index];
			m_control.setValue(item.getText(), fireChangeEvents);
		} else {
			m_control.setValue("", fireChangeEvents);
		}
	}
	
	private void openDropDownList() {
		// The menu is rebuilt from m_model on every open.
		m_field.reset();
		m_field.setStyleDependentName("active", true);
		setFocus(true);
		Menu menu = new Menu(STYLENAME + "-menu", m_model);
		menu.addStyleName("ComboBoxMenu");
		menu.addCloseHandler(new CloseHandler<PopupPanel>() {
			@Override
			public void onClose(CloseEvent<PopupPanel> event) {
				// Closing the menu, whether by a pick or a dismissal, clears the active style and
				// refocuses the text field.
				m_field.reset();
				m_field.setStyleDependentName("active", false);
				setFocus(true);
			}
		});
		// The menu is at least as wide as the combo box.
		menu.setMinimumWidth(getElement().getOffsetWidth());
		menu.showRelative(this);
	}
	
	/**
	 * Selects an item by text.
	 * If the text is not yet in the combobox items, the text is added to the
	 * item list (and automatically selected).
	 * @param text the item's text to select (<code>null</code> is treated as an empty string)
	 */
	public void setText(String text) {
		// Null and surrounding spaces are normalised before matching, so "  A " selects item "A".
		if (text == null) {
			text = "";
		}
		text = text.trim();
		
		if (m_items != null) {
			// First check if the text doesn't already exist in a list item.
			for (int i=0; i<m_items.length; i++) {
				if (m_items[i].getText().equals(text)) {
					// Found, select this item and return
					selectItem(i);
					return;
				}
			}
		}
		
		// If text doesn't exist, we add this new string as an item
		addString(text);
		// After addString the trimmed text is in the list, so this call finds and selects it and
		// does not recurse again.
		setText(text);
	}
	
	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasItems#getItemCount()
	 */
	public int getItemCount() {
		return (m_items != null) ? m_items.length : 0;
	}
	
	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasItems#getItem(int)
	 */
	public ListItem getItem(int index) {
		// With items, an out-of-range index throws ArrayIndexOutOfBoundsException. Without items,
		// any index gives null.
		return (m_items != null) ? m_items[index] : null;
	}

	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasItems#getSelectedIndex()
	 */
	public int getSelectedIndex() {
		// Returns -1 whenever there is no list.
		return (m_items != null) ? m_selectedIndex : -1;
	}

	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasItems#setItems(com.branerix.component.client.widgets.ListItem[])
	 */
	public void setItems(final ListItem[] items) {
		
		// If had selection, remove it
		changeSelection(-1, false);
		for (HandlerRegistration registration : m_imageLoadRegistrations) {
			registration.removeHandler();
		}
		m_imageLoadRegistrations.clear();
		
		// The selection was cleared against the old list, so m_selectedIndex is -1 and the text is
		// empty before the new array replaces it.
		m_items = items;
		// With a null list the model stays null, and the drop-down menu is built from that null
		// model.
		m_model = null;
		
		// If we got a list, set it as sub-model
		if (m_items != null) {
			m_model = new SimpleMenuModel();
			for(int i=0; i<m_items.length; i++) {
				ListItem item = m_items[i];
				// Disabled items get no menu entry but keep their slot, so the captured index
				// always matches m_items.
				if (item.isEnabled()) {
					final int index = i;
					SimpleMenuModel.MenuItem menuitem = m_model.new MenuItem(null, item.getText(), false, null, false, null, new Command() {
						@Override
						public void execute() {
							// Read-only is checked at click time, not when the menu is built.
							if (!isReadOnly()) {						
								// Clicked, so forward this as item selection
								selectItem(index, true);
							}
						}
					}, null);
					// With combo id "cb", an item without its own id at index 2 gets "cb-item-2".
					String id = (getId() != null) ? getId() + "-" : "";
					menuitem.setId(id + ((item.getId() != null && !item.getId().isEmpty()) ? item.getId() : ("item-" + i)));
					m_model.add(menuitem);
					// The menu image is set only once the item's image has loaded.
					if (item.getImage() != null){						
						m_imageLoadRegistrations.add(item.getImage().addLoadHandler(new LoadHandler() {
							@Override
							public void onLoad(LoadEvent event) {
								menuitem.setImage((ImageResource)item.getImage().getResource());
							}
						}));
					}
				}
			}
		}
	}
	
	public HandlerRegistration addSelectionHandler(SelectionHandler<Integer> handler) {
		return addHandler(handler, SelectionEvent.getType());
	}

	public HandlerRegistration addBeforeSelectionHandler(BeforeSelectionHandler<Integer> handler) {
		return addHandler(handler, BeforeSelectionEvent.getType());
	}

	public void setTooltip(String text) {
		Tooltip.setTooltip(this, text);
	}

	public void setId(String id) {
		m_field.setId(id);
	}

	public String getId() {
		return m_field.getId();
	}
	
	public void setForegroundColor(String color) {
		m_control.setForegroundColor(color);
	}
	
	public void setBackgroundColor(String color) {
		m_control.setBackgroundColor(color);
	}
	
	public HandlerRegistration addFocusHandler(FocusHandler handler) {
		return m_control.addFocusHandler(handler);
	}

	public HandlerRegistration addBlurHandler(BlurHandler handler) {
		return m_control.addBlurHandler(handler);
	}

	public int getTabIndex() {
		return m_control.getTabIndex();
	}

	public void setAccessKey(char key) {
		m_control.setAccessKey(key);
	}

	public void setFocus(boolean focused) {
		m_control.setFocus(focused);
	}

	public void setTabIndex(int index) {
		m_control.setTabIndex(index);
	}

	public HandlerRegistration addKeyDownHandler(KeyDownHandler handler) {
		return m_control.addKeyDownHandler(handler);
	}

	public boolean isEnabled() {
		return m_control.isEnabled();
	}

	public void setEnabled(boolean enabled) {
		m_control.setEnabled(enabled);
		m_field.setEnabled(enabled);
	}

	public boolean isReadOnly() {
		return m_control.isReadOnly();
	}

	public void setReadOnly(boolean readOnly) {
		m_control.setReadOnly(readOnly);
		m_field.setReadOnly(readOnly);
	}

	public String getText() {
		return m_control.getText();
	}

	public HandlerRegistration addValueChangeHandler(ValueChangeHandler<String> handler) {
		return m_control.addValueChangeHandler(handler);
	}

	public void setCursorPos(int pos) {
		m_control.setCursorPos(pos);
	}

	public int getCursorPos() {
		return m_control.getCursorPos();
	}

	public String getSelectedText() {
		return m_control.getSelectedText();
	}

	public int getSelectionLength() {
		return m_control.getSelectionLength();
	}

	public void setSelectionRange(int pos, int length) {
		m_control.setSelectionRange(pos, length);
	}

	public void selectAll() {
		m_control.selectAll();
	}
}
