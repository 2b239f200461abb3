package com.branerix.component.client.widgets.menu;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.ComplexPanel;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.themes.ThemedResources;
import com.branerix.component.client.widgets.Accelerator;
import com.branerix.component.client.widgets.PopupPanelEx;
import com.branerix.component.client.widgets.events.StateChangeEvent;
import com.branerix.component.shared.QuickFlowState;
import com.branerix.component.shared.VisualState;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup menu over an {@link IMenuModel}: one row per entry, navigated with the arrow keys, Enter,
 * Escape and the entries' accelerators. A sub-menu opens beside its row; a click on the quick-flow
 * symbol of a row runs its quick-flow command and leaves the menu open.
 */
public class Menu extends PopupPanelEx
{
    private static final String STYLENAME = "Menu";

    public static interface Resources
    {
	ImageResource icn_subMenu();

	ImageResource icn_quickFlowQuick();

	ImageResource icn_quickFlowAdvanced();

	ImageResource icn_quickFlowDisabled();
    }

    public static interface DefaultResources extends Resources, ThemedResources
    {
    }

    private static final Resources DEFAULT_RESOURCES = GWT.create(DefaultResources.class);

    /**
     * The table that holds one row widget per entry.
     */
    private static final class ItemTable extends ComplexPanel
    {
	private final Element m_body = DOM.createTBody();

	private ItemTable()
	{
	    setElement(DOM.createTable());
	    getElement().appendChild(m_body);
	}

	@Override
	public void add(Widget row)
	{
	    add(row, m_body);
	}
    }

    /**
     * The row of a separator entry; it is hidden while its entry is.
     */
    private static final class Separator extends Widget implements StateChangeEvent.Handler
    {
	private final IMenuModel.MenuItem m_template;

	private Separator(IMenuModel.MenuItem template)
	{
	    m_template = template;
	    setElement(DOM.createTR());
	    Element cell = DOM.createTD();
	    cell.setPropertyInt("colSpan", 4);
	    getElement().appendChild(cell);
	    setStyleName("MenuSeparator");
	    onStateChange(null);
	    template.addStateChangeHandler(this);
	}

	@Override
	public void onStateChange(StateChangeEvent event)
	{
	    setVisible(m_template.getVisualState() != VisualState.HIDDEN);
	}
    }

    private final Resources m_resources = DEFAULT_RESOURCES;

    private final IMenuModel m_model;

    private final FocusPanel m_panel = new FocusPanel();

    private final ItemTable m_table = new ItemTable();

    /**
     * One row per model entry, in model order; null for a separator.
     */
    private final List<MenuItem> m_items = new ArrayList<MenuItem>();

    private int m_selected = -1;

    private boolean m_autoClose = true;

    private Menu m_parentMenu = null;

    private Menu m_subMenu = null;

    public Menu(String id, IMenuModel model)
    {
	super(true, false);

	m_model = model;
	setStylePrimaryName(STYLENAME);
	getElement().setId(id);
	// Keeps the menu above windows and other positioned content.
	getElement().getStyle().setZIndex(Integer.MAX_VALUE);
	Roles.getMenuRole().set(m_panel.getElement());
	m_table.setWidth("100%");
	m_panel.setWidget(m_table);
	setWidget(m_panel);

	// A row takes the id of its entry; an entry without one gets the menu id and its index.
	for (int i = 0; i < model.getItemCount(); ++i)
	{
	    IMenuModel.MenuItem template = model.getItem(i);
	    if (template.getType() == IMenuModel.Type.SEPARATOR)
	    {
		m_items.add(null);
		m_table.add(new Separator(template));
	    }
	    else
	    {
		MenuItem item = new MenuItem(this, template);
		item.setId(template.getId() != null ? template.getId() : id + "-" + i);
		m_items.add(item);
		m_table.add(item);
	    }
	}

	m_panel.addKeyDownHandler(new KeyDownHandler()
	{
	    @Override
	    public void onKeyDown(KeyDownEvent event)
	    {
		switch (event.getNativeKeyCode())
		{
		    case KeyCodes.KEY_DOWN:
			selectNext(1);
			break;
		    case KeyCodes.KEY_UP:
			selectNext(-1);
			break;
		    case KeyCodes.KEY_RIGHT:
			if (getSelectedItem() != null && getSelectedItem().hasSubMenu())
			{
			    openSubMenu(getSelectedItem());
			}
			break;
		    case KeyCodes.KEY_LEFT:
			if (m_parentMenu != null)
			{
			    returnToParent();
			}
			break;
		    case KeyCodes.KEY_ESCAPE:
			if (m_parentMenu != null)
			{
			    returnToParent();
			}
			else
			{
			    hide();
			}
			break;
		    case KeyCodes.KEY_ENTER:
		    case KeyCodes.KEY_SPACE:
			if (getSelectedItem() != null)
			{
			    activate(m_selected, false);
			}
			break;
		    default:
			// Other keys choose the first visible enabled entry with that accelerator.
			int index = findAccelerator(new Accelerator((char) event.getNativeKeyCode()));
			if (index < 0)
			{
			    return;
			}
			selectItem(index);
			activate(index, false);
		}
		event.preventDefault();
		event.stopPropagation();
	    }
	});
	m_panel.addClickHandler(new ClickHandler()
	{
	    @Override
	    public void onClick(ClickEvent event)
	    {
		int index = findItem(event.getNativeEvent());
		if (index >= 0)
		{
		    selectItem(index);
		    activate(index, m_items.get(index).isQuickFlowClicked(Event.as(event.getNativeEvent())));
		}
	    }
	});
	m_panel.addMouseOverHandler(new MouseOverHandler()
	{
	    @Override
	    public void onMouseOver(MouseOverEvent event)
	    {
		int index = findItem(event.getNativeEvent());
		if (index >= 0 && isSelectable(index))
		{
		    selectItem(index);
		}
	    }
	});
    }

    /**
     * Creates the menu of a sub-menu entry.
     */
    public Menu createNewMenu(String id, IMenuModel model)
    {
	return new Menu(id, model);
    }

    public Resources getResources()
    {
	return m_resources;
    }

    /**
     * With auto close (the default) the menu and its parents close when a command entry is chosen.
     */
    public void setAutoClose(boolean autoClose)
    {
	m_autoClose = autoClose;
    }

    public void setMinimumWidth(int width)
    {
	m_panel.getElement().getStyle().setProperty("minWidth", width + "px");
    }

    public void setFocus(boolean focused)
    {
	m_panel.setFocus(focused);
    }

    /**
     * Focuses the menu and, when no entry is selected, selects the first one that can be chosen.
     */
    public void setFocusAndSelect()
    {
	setFocus(true);
	if (getSelectedItem() == null)
	{
	    selectNext(1);
	}
    }

    public int getItemCount()
    {
	return m_items.size();
    }

    /**
     * @return the row of the entry at the index, or null for a separator
     */
    public MenuItem getItem(int index)
    {
	return m_items.get(index);
    }

    public int getItemIndex(MenuItem item)
    {
	return item == null ? -1 : m_items.indexOf(item);
    }

    public MenuItem getSelectedItem()
    {
	return m_selected >= 0 ? m_items.get(m_selected) : null;
    }

    /**
     * Selects the entry at the index; an index out of range or of a separator clears the selection.
     */
    public void selectItem(int index)
    {
	if (getSelectedItem() != null)
	{
	    getSelectedItem().setSelectionStyle(false);
	}
	m_selected = index >= 0 && index < m_items.size() && m_items.get(index) != null ? index : -1;
	if (getSelectedItem() != null)
	{
	    getSelectedItem().setSelectionStyle(true);
	}
    }

    public void showRelative(Widget target)
    {
	showRelative(target.getElement());
    }

    /**
     * Shows the menu at the position, moved left or up as far as it takes to stay in the window.
     */
    public void showAtPosition(final int x, final int y)
    {
	setPopupPositionAndShow(new PopupPanel.PositionCallback()
	{
	    @Override
	    public void setPosition(int offsetWidth, int offsetHeight)
	    {
		setPopupPosition(Math.max(0, Math.min(x, Window.getClientWidth() + Window.getScrollLeft() - offsetWidth)),
			Math.max(0, Math.min(y, Window.getClientHeight() + Window.getScrollTop() - offsetHeight)));
	    }
	});
    }

    @Override
    public void hide(boolean autoClosed)
    {
	if (m_subMenu != null)
	{
	    m_subMenu.hide();
	    m_subMenu = null;
	}
	super.hide(autoClosed);
    }

    private boolean isSelectable(int index)
    {
	MenuItem item = m_items.get(index);
	return item != null && item.isEnabled() && !item.isHidden();
    }

    /**
     * Moves the selection by one entry in the direction of step, wrapping around and skipping
     * separators, disabled and hidden entries.
     */
    private void selectNext(int step)
    {
	int count = m_items.size();
	int index = m_selected >= 0 ? m_selected : step > 0 ? -1 : count;
	for (int i = 0; i < count; ++i)
	{
	    index = (index + step + count) % count;
	    if (isSelectable(index))
	    {
		selectItem(index);
		return;
	    }
	}
    }

    private int findAccelerator(Accelerator accelerator)
    {
	for (int i = 0; i < m_items.size(); ++i)
	{
	    if (isSelectable(i) && accelerator.equals(m_items.get(i).getAccelerator()))
	    {
		return i;
	    }
	}
	return -1;
    }

    private int findItem(NativeEvent event)
    {
	EventTarget target = event.getEventTarget();
	for (int i = 0; Element.is(target) && i < m_items.size(); ++i)
	{
	    if (m_items.get(i) != null && m_items.get(i).getElement().isOrHasChild(Element.as(target)))
	    {
		return i;
	    }
	}
	return -1;
    }

    /**
     * Chooses the entry at the index: a sub-menu entry opens its menu, a command entry runs its
     * command after the menus close (unless auto close is off), and a quick-flow click runs the
     * quick-flow command unless quick flow is disabled for the entry.
     */
    private void activate(int index, boolean quickFlow)
    {
	MenuItem item = m_items.get(index);
	if (!isSelectable(index))
	{
	    return;
	}
	if (quickFlow)
	{
	    if (m_model.getItem(index).getQuickFlowState() != QuickFlowState.DISABLED && item.getQuickFlowCommand() != null)
	    {
		item.getQuickFlowCommand().execute();
	    }
	}
	else if (item.hasSubMenu())
	{
	    openSubMenu(item);
	}
	else
	{
	    if (m_autoClose)
	    {
		Menu root = this;
		while (root.m_parentMenu != null)
		{
		    root = root.m_parentMenu;
		}
		root.hide();
	    }
	    Command command = item.getCommand();
	    if (command != null)
	    {
		command.execute();
	    }
	}
    }

    private void openSubMenu(final MenuItem item)
    {
	item.getSubMenu(new AsyncCallback<Menu>()
	{
	    @Override
	    public void onFailure(Throwable caught)
	    {
		// The entries could not be loaded: no sub-menu is shown.
	    }

	    @Override
	    public void onSuccess(Menu subMenu)
	    {
		if (m_subMenu != null)
		{
		    m_subMenu.hide();
		}
		m_subMenu = subMenu;
		subMenu.m_parentMenu = Menu.this;
		// A click in the sub-menu must not auto-hide the menus it opened from.
		for (Menu menu = Menu.this; menu != null; menu = menu.m_parentMenu)
		{
		    menu.addAutoHidePartner(subMenu.getElement());
		}
		subMenu.showAtPosition(getPopupLeft() + getOffsetWidth(), item.getAbsoluteTop());
		subMenu.setFocusAndSelect();
	    }
	});
    }

    private void returnToParent()
    {
	Menu parent = m_parentMenu;
	hide();
	parent.m_subMenu = null;
	parent.setFocus(true);
    }
}
