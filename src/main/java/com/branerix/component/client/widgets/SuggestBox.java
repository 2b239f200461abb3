package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.AutocompleteValue;
import com.google.gwt.aria.client.Roles;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasFocusHandlers;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.PopupPanel;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.utils.AccessibilityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A <code>SuggestBox</code> is a type of text input box that
 * allows the user to select an item from a list of suggestions.
 *
 * <h3>CSS Style Rules</h3>
 * <ul>
 * <li>.SuggestBox { default styling for the widget }</li>
 * <li>.SuggestPopup { the suggestion list }</li>
 * <li>.SuggestPopup .Items .Item { a single suggestion }</li>
 * <li>.SuggestPopup .Items .Item-selected { a single selected suggestion }</li>
 * </ul>
 */
public class SuggestBox extends Composite implements HasId, HasText, Focusable, HasFocusHandlers, HasFontSize {

	/** The CSS style-name for the <code>SuggestBox</code> widget. */
	private static final String STYLENAME = "SuggestBox";

	/** The suggestion box. */
	private static class SuggestPopup extends PopupPanelEx implements HasId, HasFontSize {

		/** The CSS style-name for the <code>SuggestPopup</code> widget. */
		private static final String STYLENAME = "SuggestPopup";

		/** A <code>Item</code> is a single item for the <code>SuggestPopup</code> class. */
		private class Item extends Composite {

			/** The item index. */
			private final int m_index;

			/**
			 * Constructor.
			 *
			 * @param index The item index.
			 * @param item The contained item.
			 */
			public Item(int index, SuggestItem item) {
				// m_index is the position in the full item array, used to map a match back to its
				// SuggestItem. Once a filter hides items it differs from the item's position in
				// m_matches.
				m_index = index;

				FlowPanel panel = new FlowPanel();
				panel.add(new Label(item.getText()));

				if (item.getHint() != null) {
					panel.add(new Label(item.getHint()));
				}

				initWidget(panel);

				setStylePrimaryName("Item");
				// Both events must be sunk here, or onBrowserEvent never sees them.
				sinkEvents(Event.ONMOUSEMOVE);
				sinkEvents(Event.ONCLICK);
			}

			/**
			 * Returns the item index.
			 *
			 * @return The item index.
			 */
			public int getIndex() {
				return m_index;
			}

			/**
			 * Sets whether this item should display as selected.
			 *
			 * @param selected Whether this item should display as selected.
			 */
			public void setSelected(boolean selected) {
				setStyleDependentName("selected", selected);
			}

			/* (non-Javadoc)
			 * @see com.google.gwt.user.client.ui.Widget#onBrowserEvent(com.google.gwt.user.client.Event)
			 */
			@Override
			public void onBrowserEvent(Event event) {
				switch (event.getTypeInt()) {
					case Event.ONCLICK:
					case Event.ONMOUSEMOVE:
						// Selection uses the position in m_matches, not m_index. This runs before
						// the click bubbles up to the popup's click handler, so that handler
						// already reads the clicked item as selected.
						selectItem(m_matches.indexOf(this));
						break;

					default:
						break;
				}

				super.onBrowserEvent(event);
			}
		}

		/** The current matching items. */
		private final List<Item> m_matches = new ArrayList<Item>();

		/** The suggest items. */
		private SuggestItem[] m_items;

		/** The index of a selected list item, or <code>-1</code> if no item is selected. */
		private int m_selected = -1;

		/** The current search filter. */
		private String m_filter = "";

		/** The maximum matches shown at a time. */
		private int m_maxMatches = 10;

		/** The panel containing the items. */
		private final FlowPanel m_panel;

		/**
		 * Constructor.
		 */
		public SuggestPopup() {
			super(true, false);

			addStyleName(STYLENAME);
			// Keeps the list above any other positioned content on the page.
			getElement().getStyle().setZIndex(Integer.MAX_VALUE);

			m_panel = new FlowPanel();
			m_panel.setStyleName("Items");

			setWidget(m_panel);
		}

		/* (non-Javadoc)
		 * @see com.branerix.component.client.widgets.HasId#setId(java.lang.String)
		 */
		@Override
		public void setId(String id) {
			getElement().setId(id);
		}

		/* (non-Javadoc)
		 * @see com.branerix.component.client.widgets.HasId#getId()
		 */
		@Override
		public String getId() {
			return getElement().getId();
		}

		/**
		 * Sets the items included in the list.
		 *
		 * @param items The items included in the list.
		 */
		public void setSuggestItems(SuggestItem[] items) {
			m_items = items;

			m_panel.clear();
			// Panel widget i is always the Item for items[i], and updateSuggestions relies on this
			// when it calls getWidget(i). A null array is not accepted, since its length is read.
			for (int i = 0; i < items.length; i++) {
				m_panel.add(new Item(i, items[i]));
			}

			// The current filter is reapplied to the new items, and the selection is reset.
			updateSuggestions();
		}

		/**
		 * Sets the maximum amount of suggestions.
		 *
		 * @param maxItems The maximum amount of items listed.
		 */
		public void setSuggestLimit(int maxItems) {
			m_maxMatches = maxItems;
			// Reapplies the filter so visibility follows the new limit at once.
			updateSuggestions();
		}

		/**
		 * Updates the current filter and matching suggestions.
		 *
		 * @param text The filter text to be used. All suggestions that do not start
		 * with this text is removed from the list.
		 * @return The amount of matching items left, or <code>-1</code> if
		 * the filter text was unchanged.
		 */
		public int setFilter(String text) {
			// text must not be null: it becomes the filter, and startsWith would throw on it.
			if (!m_filter.equals(text)) {
				m_filter = text;
				updateSuggestions();
				return m_matches.size();
			}

			// Returning -1 for unchanged text lets key-ups from arrow keys pass without rebuilding
			// the list. A rebuild would reset the selection to the first match.
			return -1;
		}

		/**
		 * Updates the suggestion list.
		 */
		private void updateSuggestions() {
			// Deselect while m_selected still indexes the old match list. Clearing first would
			// make the lookup in selectItem fail.
			selectItem(-1);
			m_matches.clear();

			// m_items is null only until the first setSuggestItems, and then no item matches.
			if (m_items != null) {
				for (int i = 0; i < m_items.length; i++) {
					// This is a case-sensitive prefix match, and the empty filter matches every
					// item.
					boolean match = m_items[i].getText().startsWith(m_filter);

					Item item = (Item) m_panel.getWidget(i);
					// Visibility is checked before the item is added, so only the first
					// m_maxMatches matches are shown, yet every match is still counted. With a
					// limit of 10 and 15 matches, 10 are shown and setFilter returns 15.
					item.setVisible(match && m_matches.size() < m_maxMatches);

					if (match) {
						m_matches.add(item);
					}
				}
			}

			// select first item
			if (!m_matches.isEmpty()) {
				// After an update, m_selected is -1 only when nothing matches.
				selectItem(0);
			}
		}

		/**
		 * Selects the next item.
		 */
		public void selectNext() {
			if (!m_matches.isEmpty()) {
				// Wraps around: with 3 matches, selection 2 moves to 0.
				selectItem((m_selected + 1) % m_matches.size());
			}
		}

		/**
		 * Selects the previous item.
		 */
		public void selectPrevious() {
			if (!m_matches.isEmpty()) {
				// Adding the size keeps the left operand non-negative, since Java's % keeps the
				// sign. With 3 matches, selection 0 moves to (0 + 3 - 1) % 3 = 2.
				selectItem((m_selected + m_matches.size() - 1) % m_matches.size());
			}
		}

		/**
		 * Returns the currently selected item.
		 *
		 * @return The currently selected item, or <code>null</code> if no item is selected.
		 */
		public SuggestItem getSelectedItem() {
			// Maps the match position back to the full item array through the item index.
			return (m_selected != -1) ? m_items[m_matches.get(m_selected).getIndex()] : null;
		}

		/**
		 * Actually change the item selection.
		 *
		 * @param index The item index to select.
		 */
		private void selectItem(int index) {
			// At most one item carries the selected style: the old one is cleared before the new
			// index is stored.
			if (m_selected != -1) {
				m_matches.get(m_selected).setSelected(false);
			}

			m_selected = index;

			if (m_selected != -1) {
				m_matches.get(m_selected).setSelected(true);
			}
		}

		/* (non-Javadoc)
		 * @see com.branerix.component.client.widgets.HasFontSize#setFontSize(java.lang.String)
		 */
		@Override
		public void setFontSize(String size) {
			getElement().getStyle().setProperty("fontSize", size);
		}

		/* (non-Javadoc)
		 * @see com.branerix.component.client.widgets.HasFontSize#getFontSize()
		 */
		@Override
		public String getFontSize() {
			return getElement().getStyle().getProperty("fontSize");
		}
	}

	/**
	 * A <code>SuggestItem</code> represents an entry in the suggestion list.
	 */
	public interface SuggestItem {

		/**
		 * Returns the item name or description.
		 *
		 * @return The item name or description.
		 */
		public String getText();

		/**
		 * Returns an optional hint for the suggest item. Can
		 * for instance be used to display a task description for
		 * tasks with same unique caption.
		 *
		 * @return The item hint, or <code>null</code> if no hint should
		 * be displayed for this suggestion.
		 */
		public String getHint();
	}

	/** The control used to enter text. */
	private final TextInputField m_control = new TextInputField("");

	/** The trigger input field. */
	private final TriggerInputField m_field;

	/** The suggestion list. */
	private final SuggestPopup m_popup;

	/**
	 * Constructor.
	 */
	public SuggestBox() {
		// m_control is created at its declaration, before this body runs, so it can be wrapped
		// here.
		m_field = new TriggerInputField(m_control, null);
		initWidget(m_field);

		addStyleName(STYLENAME);
		setStaticAria();

		// open list on click
		m_field.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				openSuggestList();
			}
		});

		// navigate with keys
		m_control.addKeyDownHandler(new KeyDownHandler() {
			@Override
			public void onKeyDown(KeyDownEvent event) {
				if (event.isControlKeyDown() || event.isMetaKeyDown() || event.isShiftKeyDown()) {
					// ignore keys with modifiers
				} else if (event.isAltKeyDown()) {
					// react to Alt-Down key
					if (event.getNativeKeyCode() == 0x28) {
						openSuggestList();
					}
				} else {
					switch (event.getNativeKeyCode()) {
						// react to up-key
						case 0x26:
							m_popup.selectPrevious();
							break;

						// react to down-key
						case 0x28:
							m_popup.selectNext();
							break;

						// close list with Esc, but don't cancel dialog
						case 0x1B:
							// Esc is consumed only while the list is open; otherwise it reaches
							// enclosing handlers unchanged.
							if (m_popup.isAttached()) {
								m_popup.hide();
								event.stopPropagation();
								event.preventDefault();
							}
							break;

						// autocomplete with Enter if the popup is open
						case 0x0D:
							// The chosen text is set without closing the list. The following
							// key-up filters by that text, which matches at least the chosen item,
							// so the list stays open.
							if (m_popup.isAttached()) {
								SuggestItem item = m_popup.getSelectedItem();
								if (item != null) {
									m_control.setText(item.getText());
								}
							}
							break;

						// hide popup on tab
						case 0x09:
							if (m_popup.isAttached()) {
								m_popup.hide();
							}
							break;

						default:
							break;
					}
				}
			}
		});

		// update suggestions
		m_control.addValueChangeHandler(new ValueChangeHandler<String>() {
			@Override
			public void onValueChange(ValueChangeEvent<String> event) {
				updateFilter();
			}
		});
		// also update the filter on key up
		m_control.addKeyUpHandler(new KeyUpHandler() {
			@Override
			public void onKeyUp(KeyUpEvent event) {
				// Value-change events fire only on commit, so key-ups keep the list in step while
				// typing. setFilter ignores text that has not changed.
				updateFilter();
			}
		});

		// The handlers above read m_popup when an event fires, not when they are created, so it
		// only has to be assigned before the first event.
		m_popup = new SuggestPopup();
		m_popup.addCloseHandler(new CloseHandler<PopupPanel>() {
			@Override
			public void onClose(CloseEvent<PopupPanel> event) {
				// Runs whichever path hides the popup. It undoes the active look set in
				// openSuggestList and returns focus to the text control.
				m_field.setStyleDependentName("active", false);
				m_field.reset();
				setFocus(true);
			}
		});
		// addHandler does not sink DOM events, unlike addDomHandler, so clicks must be sunk here
		// or the handler below never fires.
		m_popup.sinkEvents(Event.ONCLICK);
		m_popup.addHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				SuggestItem item = m_popup.getSelectedItem();
				if (item != null) {
					m_control.setText(item.getText());
					m_popup.hide();
				}
			}
		}, ClickEvent.getType());
	}

	/**
	 * Make this an ARIA composite widget.
	 */
	private void setStaticAria() {
		if (!AccessibilityUtils.getAriaEnabled()) {
			return;
		}

		Roles.getGroupRole().set(getElement());
		Roles.getGroupRole().setAriaLabelProperty(getElement(), LabelConstants.INSTANCE.Suggestbox());

		Roles.getTextboxRole().setAriaAutocompleteProperty(m_control.getElement(), AutocompleteValue.LIST);
	}

	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasId#setId(java.lang.String)
	 */
	@Override
	public void setId(String id) {
		getElement().setId(id);
		m_field.setId(getId());
	}

	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasId#getId()
	 */
	@Override
	public String getId() {
		return getElement().getId();
	}

	/**
	 * Update the filter in the popup panel when field text changes.
	 */
	private void updateFilter() {
		int result = m_popup.setFilter(m_control.getText());

		// a value >= 0 indicates the filter has changed
		if (result >= 0) {
			// open list if items are found, close it if list is empty
			if (result > 0) {
				openSuggestList();
			} else {
				m_popup.hide();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.google.gwt.user.client.ui.Widget#onUnload()
	 */
	@Override
	public void onUnload() {
		// Hides the popup so it does not stay on screen after the box is removed.
		m_popup.hide();
		super.onUnload();
	}

	/**
	 * Sets the items included in the list.
	 *
	 * @param items The items included in the list.
	 */
	public void setSuggestItems(SuggestItem[] items) {
		m_popup.setSuggestItems(items);
	}

	/**
	 * Sets the maximum amount of suggestions.
	 *
	 * @param maxItems The maximum amount of items listed.
	 */
	public void setSuggestLimit(int maxItems) {
		m_popup.setSuggestLimit(maxItems);
	}

	/**
	 * Opens the suggest list, depending on the current filter.
	 */
	private void openSuggestList() {
		// The active and pressed look is set only on the change to open. showRelativeTo still runs
		// every time, so an open list is repositioned.
		if (!m_popup.isAttached()) {
			m_field.setStyleDependentName("active", true);
			m_field.reset();
			m_field.setPressed(true);
		}

		m_popup.showRelativeTo(this);
	}

	/* (non-Javadoc)
	 * @see com.google.gwt.user.client.ui.HasText#getText()
	 */
	@Override
	public String getText() {
		return m_control.getText();
	}

	/* (non-Javadoc)
	 * @see com.google.gwt.user.client.ui.HasText#setText(java.lang.String)
	 */
	@Override
	public void setText(String text) {
		m_control.setText(text);
	}

	/* (non-Javadoc)
	 * @see com.google.gwt.user.client.ui.Focusable#getTabIndex()
	 */
	@Override
	public int getTabIndex() {
		return m_control.getTabIndex();
	}

	/* (non-Javadoc)
	 * @see com.google.gwt.user.client.ui.Focusable#setAccessKey(char)
	 */
	@Override
	public void setAccessKey(char key) {
		m_control.setAccessKey(key);
	}

	/* (non-Javadoc)
	 * @see com.google.gwt.user.client.ui.Focusable#setFocus(boolean)
	 */
	@Override
	public void setFocus(boolean focused) {
		m_control.setFocus(focused);
	}

	/* (non-Javadoc)
	 * @see com.google.gwt.user.client.ui.Focusable#setTabIndex(int)
	 */
	@Override
	public void setTabIndex(int index) {
		m_control.setTabIndex(index);
	}

	/* (non-Javadoc)
	 * @see com.google.gwt.event.dom.client.HasFocusHandlers#addFocusHandler(com.google.gwt.event.dom.client.FocusHandler)
	 */
	@Override
	public HandlerRegistration addFocusHandler(FocusHandler handler) {
		return m_control.addFocusHandler(handler);
	}

	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasFontSize#setFontSize(java.lang.String)
	 */
	@Override
	public void setFontSize(String size) {
		// The popup is displayed apart from this widget's element, so it needs its own font size.
		m_popup.setFontSize(size);

		// also set on the main element
		getElement().getStyle().setProperty("fontSize", size);
	}

	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasFontSize#getFontSize()
	 */
	@Override
	public String getFontSize() {
		return getElement().getStyle().getProperty("fontSize");
	}
}
