package com.branerix.component.client.widgets.container;

import com.google.gwt.aria.client.CheckedValue;
import com.google.gwt.aria.client.Id;
import com.google.gwt.aria.client.Roles;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.ContextMenuEvent;
import com.google.gwt.event.dom.client.ContextMenuHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.themes.ColorScheme;
import com.branerix.component.client.themes.StandardIcons;
import com.branerix.component.client.utils.AsyncResource;
import com.branerix.component.client.utils.ImageUtils;
import com.branerix.component.client.utils.StringUtils;
import com.branerix.component.client.widgets.Checkbox;
import com.branerix.component.client.widgets.Checkbox.State;
import com.branerix.component.client.widgets.HasFontSize;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.Icon;
import com.branerix.component.client.widgets.Label;
import com.branerix.component.client.widgets.ListItem;
import com.branerix.component.client.widgets.TextInputField;
import com.branerix.component.client.widgets.TriggerInputField;
import com.branerix.component.client.widgets.events.ActivationEvent;
import com.branerix.component.client.widgets.events.DeleteEvent;
import com.branerix.component.client.widgets.focus.AbstractFocusManager;
import com.branerix.component.client.widgets.focus.FocusChain;
import com.branerix.component.client.widgets.focus.SimpleFocusChain;
import com.branerix.component.client.widgets.focus.UpDownFocusManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Visual helper class displaying a list of items.
 */

public class ListItemPanel extends FocusPanel implements HasId, SelectionChangeEvent.HasSelectionChangedHandlers, FocusChain
{
	private static final String EVENT_INPUT = "input";
	private static final String STYLENAME = "ListItemPanel";
	private static final String STYLENAME_ITEM_SCROLLPANEL = "scrollPanel";
	private static final String STYLENAME_ITEM_PANEL = "itemPanel";
	private static final String STYLENAME_SEARCH_FIELD = "searchField";
	private static final String STYLENAME_HEADER_PANEL = "menuPanel";
	private static final String STYLENAME_SELECT_ALL = "selectAll";

	private final boolean m_multiSelect;
	private final boolean m_selectAllEnabled;
	private final boolean m_searchEnabled;

	// List item
	/**
	 * 
	 * Visual counterpart of {@link ListItem}
	 *
	 */
	public static class Item extends FocusPanel implements HasId, HasFontSize, HasClickHandlers
	{
		private static final String STYLENAME = "ListItem";
		private static final String STYLENAME_CHECKABLE = "checkable";

		private FlowPanel m_panel = new FlowPanel();
		private Image m_image;
		private Label m_label = new Label();
		
		private final boolean m_checkable;

		/**
		 * Constructor
		 * 
		 * @param id
		 * @param image
		 * @param text
		 * @param isCheckable
		 */
		public Item(String id, AsyncResource<ImageResource> image, String text, boolean isCheckable)
		{
			setWidget(m_panel);
			setStylePrimaryName(STYLENAME);
			
			m_checkable = isCheckable;
			
			setStyleName(STYLENAME_CHECKABLE, isCheckable);
			if(isCheckable)
			{
				// For checkable items an empty div is added before the image and label.
				DOM.appendChild(m_panel.getElement(), DOM.createDiv());
			}
			
			if(image != null)
			{
				m_image = new Image();
				m_panel.add(m_image);
				image.addLoadHandler(new LoadHandler()
				{
					public void onLoad(LoadEvent a_event)
					{
						// The image resource may still be null when the load event fires. In that
						// case the image is left unset.
						if (image.getResource() != null)
						{
							m_image.setResource(image.getResource());
						}
					}
				});
			}

			m_label.setText(text);
			m_panel.add(m_label);

			// setId runs after the image is created so that the image also gets a derived id. For
			// id "x" the label gets "x-label" and the image gets "x-image".
			setId(id);
		}
		
		/**
		 * Return label
		 * 
		 * @return Label
		 */
		public Label getLabel()
		{
			return m_label;
		}
		
		/**
		 * Select item. Works only if item is checkable.
		 * 
		 * @param select
		 */
		public void select(boolean select)
		{
			// Non-checkable items ignore this call.
			if(m_checkable)
			{
				CheckedValue check = select ? CheckedValue.TRUE : CheckedValue.FALSE;
				Roles.getMenuitemcheckboxRole().setAriaCheckedState(getElement(), check);
			}
		}

		public HandlerRegistration addClickHandler(ClickHandler a_handler)
		{
			return addDomHandler(a_handler, ClickEvent.getType());
		}

		public HandlerRegistration addMouseMoveHandler(MouseMoveHandler a_handler)
		{
			return addDomHandler(a_handler, MouseMoveEvent.getType());
		}

		public HandlerRegistration addContextMenuHandler(ContextMenuHandler handler)
		{
			return addDomHandler(handler, ContextMenuEvent.getType());
		}
		
		@Override
		public void setFontSize(String size)
		{
			m_label.setFontSize(size);
		}

		@Override
		public String getFontSize()
		{
			return m_label.getFontSize();
		}

		@Override
		public void setId(String a_id)
		{
			getElement().setId(a_id);
			m_label.getElement().setId(a_id + "-label");
			if(m_image != null)
			{
				m_image.getElement().setId(a_id + "-image");
			}
		}

		@Override
		public String getId()
		{
			return getElement().getId();
		}
	}

	// ScrollPanel
	private static final class CustomScrollPanel extends ScrollPanel
	{
		public CustomScrollPanel()
		{
			Roles.getPresentationRole().set(getElement());
		}
		
		@Override
		public void setAlwaysShowScrollBars(boolean alwaysShow)
		{
			final Style style = getScrollableElement().getStyle();
			// Horizontal overflow is always hidden. alwaysShow only switches vertical overflow
			// between scroll and hidden.
			style.setOverflowX(Style.Overflow.HIDDEN);
			style.setOverflowY(alwaysShow ? Style.Overflow.SCROLL : Style.Overflow.HIDDEN);
		}
	}

	// Filter
	private static class Filter
	{
		private String m_filter = null;

		/**
		 * Default constructor
		 */
		public Filter()
		{
		}

		/**
		 * Set filter text
		 * 
		 * @param filter
		 */
		public void setFilter(String filter)
		{
			m_filter = filter;
		}

		/**
		 * Filter and return data according the filter text {@link #setFilter(String)}
		 * 
		 * @param input
		 * @return
		 */
		public List<ListItem> filterData(List<ListItem> input)
		{
			// With no filter text a new copy is returned, so m_filteredItems is never the same
			// list as m_listItems. clearItems and deleteItem modify both lists separately.
			if(StringUtils.isEmpty(m_filter))
			{
				return new ArrayList<ListItem>(input);
			}

			List<ListItem> filteredData = new ArrayList<ListItem>();
			for(ListItem item : input)
			{
				// Matching is a prefix test on the lower-cased item text. The filter text is
				// lower-cased by onSearchInputChange before it is set.
				if(item.getText().toLowerCase().startsWith(m_filter))
				{
					filteredData.add(item);
				}
			}

			return filteredData;
		}
	}

	// Sorting
	private static class Sorter
	{
		/**
		 * Sort data on the top, use selected data {@link #sortData(List, Set)}
		 * 
		 * @param input
		 * @param selectedItems
		 * @return
		 */
		public static List<ListItem> sortData(List<ListItem> input, Set<ListItem> selectedItems)
		{
			// Selected items come first and unselected items follow. Each group keeps its original
			// relative order.
			List<ListItem> result = new ArrayList<ListItem>();
			List<ListItem> itemsOnBottom = new ArrayList<ListItem>();

			for(ListItem item : input)
			{
				if(selectedItems.contains(item))
				{
					result.add(item);
				}
				else
				{
					itemsOnBottom.add(item);
				}
			}

			for(ListItem item : itemsOnBottom)
			{
				result.add(item);
			}

			return result;
		}
	}

	// List Items ******************************************************************************************************
	private boolean m_selectedItemsOnTop = false;
	private final FlowPanel m_headerPanel = new FlowPanel();
	private final CustomScrollPanel m_itemScrollPanel;
	private final FlowPanel m_itemPanel = new FlowPanel();

	private TextInputField m_searchField;
	private Checkbox m_selectAllCheckbox;

	private ListItem m_focusedItem = null;

	private boolean m_searchFocused = false;
	private boolean m_selectAllFocused = false;

	private String m_fontSize = "";// default one

	private final int m_maximumHeight;
	private int m_minimumPanelWidth;

	// Data
	private final Set<ListItem> m_selectedItems = new HashSet<ListItem>();
	private final Map<ListItem, Item> m_items = new HashMap<ListItem, Item>();
	private final ArrayList<ListItem> m_listItems = new ArrayList<ListItem>();

	private List<ListItem> m_filteredItems = new ArrayList<ListItem>();

	private final Filter m_filter = new Filter();
	private final AbstractFocusManager m_focusManager;
	
	private final SimpleFocusChain m_headerFocusChain = new SimpleFocusChain();
	private SimpleFocusChain m_listFocusChain;
	
	
	/**
	 * Constructor
	 * 
	 * @param id
	 * @param minimumPanelWidth
	 * @param multiSelect
	 * @param searchEnabled
	 * @param selectAllEnabled
	 * @param maximumPanelHeight
	 */
	public ListItemPanel(String id, int minimumPanelWidth, boolean multiSelect, boolean searchEnabled, boolean selectAllEnabled, int maximumPanelHeight)
	{
		this(id, minimumPanelWidth, multiSelect, searchEnabled, selectAllEnabled, maximumPanelHeight, null);
	}
	
	/**
	 * Constructor
	 * 
	 * @param id
	 * @param minimumPanelWidth
	 * @param multiSelect
	 * @param searchEnabled
	 * @param selectAllEnabled
	 * @param maximumPanelHeight
	 * @param focusManager
	 */
	public ListItemPanel(String id, int minimumPanelWidth, boolean multiSelect, boolean searchEnabled, boolean selectAllEnabled, int maximumPanelHeight, AbstractFocusManager focusManager)
	{
		this.setId(id);

		m_minimumPanelWidth = minimumPanelWidth;
		m_multiSelect = multiSelect;
		m_searchEnabled = searchEnabled;
		m_selectAllEnabled = selectAllEnabled;

		m_maximumHeight = maximumPanelHeight;

		m_headerPanel.addStyleName(STYLENAME_HEADER_PANEL);
		Roles.getPresentationRole().set(m_headerPanel.getElement());

		// Only a focus manager created here is attached to key-down events. A manager passed in is
		// stored but not registered as a key handler by this panel.
		if(focusManager == null)
		{
			m_focusManager = new UpDownFocusManager(this);	// manage focus through up & down keys
			addKeyDownHandler(m_focusManager);
		}
		else
		{
			m_focusManager = focusManager;
		}
		
		addFocusHandler(new FocusHandler()
		{
			@Override
			public void onFocus(FocusEvent event)
			{
				ListItemPanel.this.onFocus(event);
			}
		});

		// The header must be built after setId and after m_focusManager is assigned. The
		// select-all checkbox derives its id from getId() and registers itself with the focus
		// manager.
		insertHeaderItems();

		m_itemPanel.setStyleName(STYLENAME_ITEM_PANEL);

		m_itemScrollPanel = new CustomScrollPanel();
		m_itemScrollPanel.setWidget(m_itemPanel);
		m_itemScrollPanel.setStyleName(STYLENAME_ITEM_SCROLLPANEL);

		if(this.isSearchEnabled() || this.isSelectAllEnabled())
		{
			FlowPanel combinedPanel = new FlowPanel();
			combinedPanel.add(m_headerPanel);
			combinedPanel.add(m_itemScrollPanel);

			add(combinedPanel);
			// Until onLoad adjusts it, the header uses the minimum panel width.
			m_headerPanel.setWidth(m_minimumPanelWidth + "px");
		}
		else
		{
			add(m_itemScrollPanel);
		}

		addStyleName(STYLENAME);
		setStyleName("multiselect", isMultiSelect());
		setStyleName(STYLENAME_SELECT_ALL, isSelectAllEnabled());

		sinkEvents(Event.ONKEYDOWN | Event.ONKEYPRESS);
		sinkBitlessEvent(EVENT_INPUT);

		Roles.getPresentationRole().set(getElement());

		// A first child that is an INPUT with tab index -1 is hidden from assistive technology.
		Element element = getElement().getFirstChildElement();
		if(element != null && element.getTabIndex() == -1 && element.getNodeName() != null && element.getNodeName().equals("INPUT"))
		{
			Roles.getPresentationRole().setAriaHiddenState(element, true);
		}
	}

	@Override
	public void onBrowserEvent(Event a_event)
	{
		// The input event bubbles up from the search field. It is acted on only while the search
		// field has focus.
		if(a_event.getType().equals(EVENT_INPUT) && m_searchFocused)
		{
			onSearchInputChange();
		}

		int type = DOM.eventGetType(a_event);

		switch(type)
		{
			case Event.ONKEYPRESS:
			{
				onKeyPress(a_event);
			}	break;

			case Event.ONKEYDOWN:
			{
				switch(a_event.getKeyCode())
				{
					case KeyCodes.KEY_TAB:	onTab(a_event);	break;
					case KeyCodes.KEY_ENTER:
					case KeyCodes.KEY_SPACE:	onSpaceAndEnter(a_event);	break;
					case KeyCodes.KEY_DELETE:	onDelete(a_event);	break;
					case KeyCodes.KEY_LEFT:	onKeyLeft(a_event);	break;
				}
			}	break;
		}

		// The superclass runs last, so registered key handlers, including the focus manager, see
		// the event after the Tab, Enter, Space, Delete and Left handling above. That handling may
		// already have stopped propagation.
		super.onBrowserEvent(a_event);
	}

	/**
	 * Invoked by the focus handler registered on this panel
	 * 
	 * @param event
	 */
	private void onFocus(FocusEvent event)
	{
		final EventTarget target = event.getNativeEvent().getEventTarget();
		final Element focusElement = Element.as(target);
		// Handle only situation when just parent container get focus event
		if (this.getElement().equals(focusElement))
		{
			m_searchFocused = false;
			if (m_selectAllCheckbox != null)
			{
				m_selectAllCheckbox.setFocus(true);
			}
			else
			{
				if (!m_selectedItems.isEmpty())
				{
					// set focused item to first selected, only if exists in current list
					final ListItem selectedItem = m_selectedItems.iterator().next();
					if (m_filteredItems.contains(selectedItem))
					{
						m_focusedItem = selectedItem;
					}
				}
				if (m_focusedItem == null && !m_filteredItems.isEmpty())
				{
					m_focusedItem = m_filteredItems.get(0);
				}
				if (m_focusedItem != null)
				{
					focusItemElement(m_focusedItem);
				}
			}
		}
	}

	/**
	 * Handles change in search field.
	 * Forwards searched text to filter.
	 */
	private void onSearchInputChange()
	{
		// Filtering data
		String searchedText = m_searchField.getText().toLowerCase();
		m_filter.setFilter(searchedText);

		renderContent();
	}

	/**
	 * Handles keyboard event TAB. When search is enabled then 
	 * 	TAB key moves focus from Search box to List items 
	 * 	and from List items moves focus to Search box 
	 * @param a_event Keyboard event
	 */
	private void onTab(Event a_event)
	{
		// With search enabled, Tab alternates between the search field and the list. Focusing the
		// panel goes through onFocus, which picks the item or select-all control. Without search,
		// Tab keeps its default behaviour.
		if(isSearchEnabled())
		{
			if(m_searchFocused)
			{
				setFocus(true);
			}
			else
			{
				m_searchField.setFocus(true);
			}
			a_event.stopPropagation();
			a_event.preventDefault();
		}
	}

	/**
	 * Handles keyboard event ENTER and SPACE.
	 * For multiselect: toggle checkbox of focused list item or SelectAll checkbox.
	 * For regular select: select focused item.
	 * 
	 * @param a_event Keyboard event
	 */
	private void onSpaceAndEnter(Event a_event)
	{
		// Enter toggles the select-all checkbox, and setValue fires a change that calls selectAll.
		// Focusing select-all clears m_focusedItem, so Space falls through both branches and is
		// not handled here.
		if (m_selectAllFocused && (a_event.getKeyCode() == KeyCodes.KEY_ENTER))
		{
			m_selectAllCheckbox.setValue(m_selectAllCheckbox.getValue() != State.SELECTED ? State.SELECTED : State.UNSELECTED);
		}
		else if(m_focusedItem != null)
		{
			selectItem(m_focusedItem, true);
			a_event.stopPropagation();
			a_event.preventDefault();
		}
	}

	/**
	 * Handles keyboard event DELETE.
	 * Fires delete event for focused item.
	 * 
	 * @param a_event Keyboard event
	 */
	private void onDelete(Event a_event)
	{
		// Ctrl+Delete is left alone. The event only notifies listeners; the item is not removed
		// here.
		if(!a_event.getCtrlKey() && m_focusedItem != null)
		{
			fireEvent(new DeleteEvent<ListItem>(m_focusedItem));
			a_event.stopPropagation();
			a_event.preventDefault();
		}
	}

	/**
	 * Handles onKeyPress event.
	 * When char is letter or digit, moves focus to searched item which text starts with this letter or digit.
	 * 
	 * @param a_event
	 */
	private void onKeyPress(Event a_event)
	{
		if(m_searchFocused || m_selectAllFocused)
		{
			return;
		}
		char charCode = (char) a_event.getCharCode();
		if(Character.isLetter(charCode) || Character.isDigit(charCode))
		{
			int i, numItems;
			int itemSize = m_filteredItems.size();
			// The search starts just after the focused item and wraps, so pressing the same key
			// again cycles through matches. With 5 items and focus on index 4 it starts at 0; with
			// no focused item visible it starts at 1, so index 0 is tried last.
			int selectedIndex = (m_filteredItems.indexOf(m_focusedItem) != -1) ? m_filteredItems.indexOf(m_focusedItem) : 0;
			int startIndex = (selectedIndex == itemSize - 1) ? 0 : selectedIndex + 1;

			char pressedKey = Character.toLowerCase(charCode);
			// numItems counts down from the list size, so each item is checked exactly once and an
			// empty list runs no iterations.
			for(i = startIndex, numItems = itemSize; numItems > 0; --numItems, ++i)
			{
				if(i == itemSize)
				{
					i = 0;
				}
				ListItem item = m_filteredItems.get(i);
				if(item.getText() != null && !item.getText().isEmpty() && pressedKey == item.getText().toLowerCase().charAt(0))
				{
					setFocusedItem(item);
					return;
				}
			}
		}
	}

	/**
	 * Handles keyboard event LEFT.
	 * Stops the event while the search field is focused.
	 * 
	 * @param a_event
	 */
	private void onKeyLeft(Event a_event)
	{
		// While the search field has focus, Left is kept from reaching outer handlers.
		if(m_searchFocused)
		{
			a_event.stopPropagation();
			a_event.preventDefault();
		}
	}

	/**
	 * Creates search text box {@link #createSearchField()}
	 * 
	 * @return TriggerInputField
	 */
	private TriggerInputField createSearchField()
	{
		m_searchField = new TextInputField();

		AsyncResource<Icon> searchIcon = ImageUtils.createIcon(StandardIcons.INSTANCE.icn_searchMedium(), ColorScheme.Type.TOOLBAR);

		TriggerInputField tField = new TriggerInputField(m_searchField, searchIcon);
		tField.setIndicator(true);
		tField.addClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				m_searchField.setFocus(true);
			}
		});
		tField.addStyleName(STYLENAME_SEARCH_FIELD);
		tField.setId(this.getId() + "-searchField");

		m_searchField.addFocusHandler(new FocusHandler()
		{
			public void onFocus(FocusEvent a_event)
			{
				// Entering the search field clears the focused item, so Enter, Space and Delete do
				// nothing until an item is focused again.
				m_searchFocused = true;
				m_selectAllFocused = false;
				m_focusedItem = null;

				delegateEvent(ListItemPanel.this, a_event);
			}
		});

		return tField;
	}

	/**
	 * Creates and register handlers for "Select All" checkbox {@link #createSelectAllCheckbox()}
	 * 
	 * @return Checkbox
	 */
	private Checkbox createSelectAllCheckbox()
	{
		m_selectAllCheckbox = new Checkbox(LabelConstants.INSTANCE.SelectAll());

		m_selectAllCheckbox.addStyleName(STYLENAME_SELECT_ALL);
		m_selectAllCheckbox.setId(getId() + "-item_selectAll");
		m_selectAllCheckbox.setValue(State.PARTIAL, false);
		m_selectAllCheckbox.addValueChangeHandler(new ValueChangeHandler<State>()
		{
			@Override
			public void onValueChange(ValueChangeEvent<State> event)
			{
				selectAll(m_selectAllCheckbox.getValue() == State.SELECTED);
			}
		});
		m_selectAllCheckbox.addFocusHandler(new FocusHandler()
		{
			@Override
			public void onFocus(FocusEvent a_event)
			{
				m_searchFocused = false;
				m_selectAllFocused = true;
				m_focusedItem = null;

				delegateEvent(ListItemPanel.this, a_event);
			}
		});
		
		m_focusManager.addFocusControl(m_selectAllCheckbox, m_headerFocusChain);

		return m_selectAllCheckbox;
	}

	/**
	 * Inserts and displays search field {@link #createSearchField()} and select all checkbox {@link #createSelectAllCheckbox()}
	 */
	private void insertHeaderItems()
	{
		if(isSearchEnabled())
		{
			m_headerPanel.add(createSearchField());
		}

		if(isSelectAllEnabled())
		{
			m_headerPanel.add(createSelectAllCheckbox());
		}
	}

	/**
	 * Renders list items {@link #renderContent()}
	 */
	private void renderContent()
	{
		// A fresh focus chain is built on every render, so keyboard navigation follows the
		// displayed, filtered and sorted order.
		m_itemPanel.clear();
		m_filteredItems = m_filter.filterData(m_listItems);
		m_listFocusChain = new SimpleFocusChain();
		if(this.isSelectedItemsOnTop())
		{
			m_filteredItems = Sorter.sortData(m_filteredItems, m_selectedItems);
		}

		for(ListItem item : m_filteredItems)
		{
			Item control = m_items.get(item);
			m_itemPanel.add(control);
			m_listFocusChain.addControl(control);
		}

		if(isSelectAllEnabled())
		{
			resetSelectAllVisualState();
		}
	}

	/**
	 * Appends enabled items to the list and renders it {@link #renderContent()}
	 * 
	 * @param items
	 */
	public void insertItems(List<ListItem> items)
	{
		// Items are appended after the existing ones, and disabled items are skipped without using
		// up a row. The list is rendered once after all inserts.
		int row = m_listItems.size();
		for(ListItem listItem : items)
		{
			if(listItem.isEnabled())
			{
				insertItemImpl(row++, listItem);
			}
		}
		renderContent();
	}

	/**
	 * Insert item on specified position {@link #insertItem(int, ListItem)}
	 * 
	 * @param position
	 * @param listItem
	 * @return Item
	 */
	public Item insertItem(int position, ListItem listItem)
	{
		// Unlike insertItems, this inserts the item whether or not it is enabled.
		Item item = insertItemImpl(position, listItem);
		renderContent();
		return item;
	}

	/**
	 * Move item on specified position {@link #moveItem(int, ListItem)}
	 * 
	 * @param a_position
	 * @param a_listItem
	 */
	public void moveItem(int a_position, ListItem a_listItem)
	{
		Item item = m_items.get(a_listItem);
		if(item != null)
		{
			// deleteItem drops the item from all collections and clears its selection. The same
			// Item widget, with its handlers, is then re-inserted at a_position, which indexes the
			// list after removal.
			deleteItem(a_listItem);
			m_listItems.add(a_position, a_listItem);
			m_items.put(a_listItem, item);
			renderContent();
		}
	}

	/**
	 * Insert ListItem, fix style properties, register handlers
	 * 
	 * @param position
	 * @param listItem
	 * @return An Item which represents given ListItem, may be used as anchor for positioning
	 */
	private Item insertItemImpl(int position, final ListItem listItem)
	{
		final Item item = new Item(listItem.getId(), listItem.getImage(), listItem.getText(), isMultiSelect());
		// An empty font size keeps the label's default.
		if(!m_fontSize.isEmpty())
		{
			item.setFontSize(m_fontSize);
		}

		item.addClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				selectItem(listItem, true);
			}
		});

		item.addFocusHandler(new FocusHandler()
		{
			@Override
			public void onFocus(FocusEvent a_event)
			{
				m_focusedItem = listItem;
				m_searchFocused = false;
				m_selectAllFocused = false;
				// The focus manager is told which item has focus so that up and down keys move
				// from there.
				m_focusManager.onFocus(item);

				delegateEvent(ListItemPanel.this, a_event);
			}
		});

		m_listItems.add(position, listItem);
		m_items.put(listItem, item);

		return item;
	}

	/**
	 * Remove all ListItems from the panel
	 */
	public void clearItems()
	{
		// The list is not re-rendered and the list focus chain is dropped. getTopFocusChain then
		// returns only the header controls.
		m_focusedItem = null;

		m_selectedItems.clear();
		m_listItems.clear();
		m_filteredItems.clear();
		m_items.clear();
		m_itemPanel.clear();
		
		m_listFocusChain = null;
	}

	/**
	 * Removes selected list item
	 * 
	 * @param a_listItem
	 */
	public void deleteItem(ListItem a_listItem)
	{
		Item itemElement = m_items.get(a_listItem);

		if(a_listItem == m_focusedItem)
		{
			m_focusedItem = null;
		}
		m_selectedItems.remove(a_listItem);
		m_listItems.remove(a_listItem);
		m_filteredItems.remove(a_listItem);
		m_items.remove(a_listItem);
		m_listFocusChain.removeControl(itemElement);

		m_itemPanel.remove(itemElement);
	}

	/**
	 * Sets list of pre-set items {@link #setSelectedItems(List)}
	 * 
	 * @param selectedItems
	 */
	public void setSelectedItems(List<ListItem> selectedItems)
	{
		if(!selectedItems.isEmpty())
		{
			// Events are not fired for preset selections, and in single-select mode only the first
			// entry is applied. In multi-select each call toggles, so an item already selected
			// becomes unselected.
			for(ListItem item : selectedItems)
			{
				selectItem(item, false);

				if(!isMultiSelect())
				{
					break;
				}
			}
		}

		// A re-render is needed only to move newly selected items to the top.
		if(isSelectedItemsOnTop())
		{
			renderContent();
		}
	}

	/**
	 * Returns the visual item representing the given list item
	 * 
	 * @param listItem
	 * @return ListItemPanel.Item
	 */
	public Item getItemByListItem(ListItem listItem)
	{
		return m_items.get(listItem);
	}

	/**
	 * Selects or unselects list item {@link #selectItem(ListItem, boolean)}
	 * 
	 * @param item
	 * @param fireEvents
	 */
	private void selectItem(ListItem item, boolean fireEvents)
	{
		if(item == null)
		{
			return;
		}

		if(isMultiSelect())
		{
			// Multi-select toggles, so selecting an already selected item unselects it.
			CheckedValue value = !m_selectedItems.contains(item) ? CheckedValue.TRUE : CheckedValue.FALSE;
			
			boolean select = value == CheckedValue.TRUE;
			// check/uncheck 
			setItemSelected(item, select, fireEvents);
			
			if(isSelectAllEnabled())
			{
				resetSelectAllVisualState();
			}
		}
		else
		{
			// Single select clears the previous selection silently and then selects the new item.
			// The ActivationEvent fires even when the same item is chosen again.
			if(!m_selectedItems.isEmpty())
			{
				setItemSelected(m_selectedItems.iterator().next(), false, false);
			}

			setItemSelected(item, true, fireEvents);
		}
	}

	/**
	 * Select or unselect item
	 * 
	 * @param item
	 * @param selected
	 * @param fireEvents
	 */
	private void setItemSelected(ListItem item, boolean selected, boolean fireEvents)
	{
		// In multi-select the item must already be in m_items. Only then are the checkable item's
		// ARIA checked state and the selection set updated.
		if(isMultiSelect())
		{
			Item itemElement = m_items.get(item);
			itemElement.select(selected);
			
			CheckedValue cValue = selected ? CheckedValue.TRUE : CheckedValue.FALSE;
			Roles.getMenuitemcheckboxRole().setAriaCheckedState(itemElement.getElement(), cValue);
		}

		if (selected)
		{
			m_selectedItems.add(item);
		}
		else
		{
			m_selectedItems.remove(item);
		}
		
		if(fireEvents)
		{
			if(isMultiSelect())
			{
				SelectionChangeEvent.fire(this);
			}
			else
			{
				fireEvent(new ActivationEvent<ListItem>(item));
			}
		}
	}

	/**
	 * Selects or unselects all items {@link #selectAll(boolean)}
	 * 
	 * @param selected
	 */
	private void selectAll(boolean selected)
	{
		for(ListItem item : m_filteredItems)
		{
			// Only items whose state differs from the target are changed. Each change fires its
			// own SelectionChangeEvent, and only items visible under the current filter are
			// affected.
			boolean checked = !selected;
			if(isItemSelected(item) == checked)
			{
				setItemSelected(item, selected, true);
			}
		}
	}

	/**
	 * 
	 * @param item
	 * @return
	 */
	private boolean isItemSelected(ListItem item)
	{
		return m_selectedItems.contains(item);
	}

	/**
	 * Fix menu width
	 */
	private void fixMenuWidth()
	{
		// Fix menu width to scrollpanel content size
		m_headerPanel.setWidth(m_itemScrollPanel.getOffsetWidth() + "px");
	}

	/**
	 * 
	 * @param y
	 * @param offsetHeight
	 * @param changeY
	 * @return new y position
	 */
	public int checkHeight(int y, int offsetHeight, boolean changeY)
	{
		// Check for vertical cropping and enable scrollpanel height when it's needed, so vertical cropping will not occur
		final int margin = 10;

		int windowBottom = Window.getClientHeight();
		int newY = y;
		boolean fits = true;

		// check maximum height limit
		if(m_maximumHeight > 0 && offsetHeight > m_maximumHeight)
		{
			offsetHeight = m_maximumHeight;
			fits = false;
		}

		// Worked example with window height 800, y 600, height 300 and margin 10: 910 > 800, so
		// with changeY the panel moves up to 800 - 300 - 10 = 490 and still fits. With height 900
		// the new y would be -110, so y becomes min(10, 600) = 10 and the panel is marked as not
		// fitting.
		if(y + offsetHeight + margin > windowBottom)
		{
			if(changeY)
			{
				newY = windowBottom - offsetHeight - margin;
				if(newY < 0)
				{
					fits = false;
					newY = Math.min(margin, y);
				}
			}
			else
			{
				fits = false;
			}
		}

		// Vertical scroll bars show only when the panel has to be shortened. The horizontal bar is
		// always hidden by CustomScrollPanel.
		m_itemScrollPanel.setAlwaysShowScrollBars(!fits);

		// Panel does not fit in the client window
		if(!fits)
		{
			int newPanelHeight;
			final int stylingHeight = 10;
			// If the height was clamped to the maximum and the panel was not pushed to the top
			// margin, the scroll area is sized from the maximum height. Otherwise it takes the
			// space from newY to the window bottom, less two margins, the header and the styling
			// allowance.
			if(!(newY == margin) && offsetHeight == m_maximumHeight)
			{
				newPanelHeight = m_maximumHeight - stylingHeight - margin - m_headerPanel.getOffsetHeight();
			}
			else
			{
				newPanelHeight = windowBottom - newY - margin - margin - m_headerPanel.getOffsetHeight() - stylingHeight;
			}
			m_itemScrollPanel.setHeight(newPanelHeight + "px");
		}

		return newY;
	}

	/**
	 * 
	 * @param item
	 */
	public void setFocusedItem(ListItem item)
	{
		m_focusedItem = item;
		focusItemElement(m_focusedItem);
	}

	/**
	 * 
	 * @param listItem
	 */
	private void focusItemElement(ListItem listItem)
	{
		final Item item = m_items.get(listItem);
		// aria-activedescendant points at the item's label id. The list item must have a widget in
		// m_items.
		Roles.getMenuRole().setAriaActivedescendantProperty(item.getElement(), Id.of(item.getLabel().getElement()));
		item.setFocus(true);
	}

	/**
	 * 
	 */
	private void resetSelectAllVisualState()
	{
		State state = State.UNSELECTED;
		
		// Check selected status of filtered items only		
		if(!m_filteredItems.isEmpty())
		{
			boolean allSelected = true;
			for(ListItem item : m_filteredItems)
			{
				if(isItemSelected(item))
				{
					state = State.PARTIAL;
				}
				else
				{
					allSelected = false;
				}
			}
			if(allSelected)
			{
				state = State.SELECTED;
			}
		}

		// Update checkbox without firing event
		m_selectAllCheckbox.setValue(state, false);
	}

	/**
	 * 
	 * @param size
	 */
	public void setFontSize(String size)
	{
		m_fontSize = size;
		for(Map.Entry<ListItem, Item> entry : m_items.entrySet())
		{
			entry.getValue().setFontSize(m_fontSize);
		}
		// A re-render follows so that all widgets are shown with the new size.
		renderContent();
	}

	/**
	 * 
	 * @param width
	 */
	public void setMinimumWidth(int width)
	{
		this.getElement().getStyle().setPropertyPx("minWidth", width);
	}

	/**
	 * Fits the header width to the item scroll panel after loading {@link #onLoad()}
	 */
	@Override
	public void onLoad()
	{
		super.onLoad();

		Scheduler scheduler = Scheduler.get();
		// Deferred so that layout has run and the scroll panel's offset width is available.
		scheduler.scheduleDeferred(new Scheduler.ScheduledCommand()
		{
			public void execute()
			{
				if(isMultiSelect() || isSearchEnabled())
				{
					fixMenuWidth();
				}
			}
		});
	}

	/**
	 * 
	 * @param a_onTop
	 */
	public void setSelectedItemsOnTop(boolean a_onTop)
	{
		this.m_selectedItemsOnTop = a_onTop;
	}

	/**
	 * 
	 * @return
	 */
	public List<ListItem> getItems()
	{
		// This returns the live list, not a copy.
		return this.m_listItems;
	}

	/**
	 * 
	 * @return boolean
	 */
	public boolean isMultiSelect()
	{
		return m_multiSelect;
	}

	/**
	 * 
	 * @return boolean
	 */
	public boolean isSelectAllEnabled()
	{
		return m_selectAllEnabled;
	}

	/**
	 * 
	 * @return boolean
	 */
	public boolean isSearchEnabled()
	{
		return m_searchEnabled;
	}

	/**
	 * 
	 * @return boolean
	 */
	public boolean isSelectedItemsOnTop()
	{
		return m_selectedItemsOnTop;
	}
	
	public Set<ListItem> getSelectedItems()
	{
		// This returns the live selection set, not a copy.
		return m_selectedItems;
	}

	/**
	 * Add specific selection change handler {@link #addSelectionChangeHandler(SelectionChangeEvent.Handler)}
	 * 
	 * @param handler
	 * @return HandlerRegistration
	 */
	public HandlerRegistration addSelectionChangeHandler(SelectionChangeEvent.Handler handler)
	{
		return addHandler(handler, SelectionChangeEvent.getType());
	}

	/**
	 * Add handler for activation of list item. Fired on activation of an item when multi-select is disabled.
	 * 
	 * @param a_handler
	 * @return HandlerRegistration
	 */
	public HandlerRegistration addActivationHandler(ActivationEvent.Handler<ListItem> a_handler)
	{
		return this.addHandler(a_handler, ActivationEvent.getType());
	}
	
	/**
	 * Add handler for deletion of list item. Event is fired on pressing delete key, when widget has focus.
	 * 
	 * @param a_handler
	 * @return HandlerRegistration
	 */
	public HandlerRegistration addDeleteHandler(DeleteEvent.Handler<ListItem> a_handler)
	{
		return this.addHandler(a_handler, DeleteEvent.getType());
	}

	/**
	 * Sets id to panel {@link #setId(String)}
	 * 
	 * @param id
	 */
	@Override
	public void setId(String id)
	{
		this.getElement().setId(id);
	}

	/**
	 * Return panel id {@link #getId()}
	 * 
	 * @return String
	 */
	@Override
	public String getId()
	{
		return getElement().getId();
	}
	
	@Override
	public boolean hasControl(Focusable control)
	{
		return getTopFocusChain().hasControl(control);
	}

	@Override
	public Focusable getFirstControl()
	{
		return getTopFocusChain().getFirstControl();
	}

	@Override
	public Focusable getLastControl()
	{
		return getTopFocusChain().getLastControl();
	}

	@Override
	public Focusable getControlAfter(Focusable control)
	{
		return getTopFocusChain().getControlAfter(control);
	}

	@Override
	public Focusable getControlBefore(Focusable control)
	{
		return getTopFocusChain().getControlBefore(control);
	}
	
	/**
	 * Get pointer to top focus chain
	 * 
	 * @return FocusChain
	 */
	private FocusChain getTopFocusChain()
	{
		// A new chain is assembled on each call, with header controls first and then list
		// controls.
		final SimpleFocusChain topFocusChain = new SimpleFocusChain();
		topFocusChain.addChain(m_headerFocusChain);
		if(m_listFocusChain != null)
		{
			topFocusChain.addChain(m_listFocusChain);
		}
		
		return topFocusChain;
	}
}
