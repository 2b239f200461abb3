/*
 * Renders one menu entry as a table row of four cells (image, text, shortcut, tail image) and
 * fills it from an IMenuModel.MenuItem template, both at construction and whenever the template
 * fires a state change. Command items show their shortcut text. Submenu items show a submenu icon
 * in the tail cell and load their child menu lazily through getSubMenu, which builds it via the
 * parent menu and caches it. The tail cell is shared: setQuickFlowState also writes into it, and
 * isQuickFlowClicked tests clicks against it. Enabled, visible and checked state are mirrored into
 * ARIA attributes on the row.
 */
package com.branerix.component.client.widgets.menu;

import com.google.gwt.aria.client.CheckedValue;
import com.google.gwt.aria.client.Roles;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ContextMenuEvent;
import com.google.gwt.event.dom.client.ContextMenuHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.shortcut.ShortcutKey;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.widgets.Accelerator;
import com.branerix.component.client.widgets.Checkbox;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.Label;
import com.branerix.component.client.widgets.events.StateChangeEvent;
import com.branerix.component.shared.QuickFlowState;
import com.branerix.component.shared.VisualState;

/**
 * Implements StateChangeEvent.Handler so the template can push updates; the constructor registers
 * this item on its template.
 */
public class MenuItem extends Widget implements HasEnabled, HasText, HasId, StateChangeEvent.Handler
{

	private static final String STYLENAME_DEFAULT = "MenuItem";

	private static final String STYLENAME_SELECTED_ITEM = "selected";
	private static final String STYLENAME_DISABLED_ITEM = "disabled";

	/**
	 * Column constants are child indexes of the row's TD cells, and every DOM.getChild lookup
	 * relies on all NUM_COLUMNS cells having been appended in the constructor.
	 */
	private static final int COLUMN_IMAGE = 0;
	private static final int COLUMN_TEXT = 1;
	private static final int COLUMN_SHORTCUT = 2;
	private static final int COLUMN_TAILIMAGE = 3;
	private static final int NUM_COLUMNS = 4;

	private boolean m_enabled = true;
	private Checkbox.State m_checked = Checkbox.State.UNSELECTED;

	private Image m_image;
	private Image m_tailImage;
	private Label m_label;
	/**
	 * Source of all displayed data; onStateChange re-reads it rather than keeping its own copies.
	 */
	private IMenuModel.MenuItem m_template;

	private Menu m_parentMenu;
	/**
	 * Stays null until the first successful getSubMenu and then holds the cached child menu.
	 */
	private Menu m_subMenu;

	public MenuItem(Menu parentMenu, IMenuModel.MenuItem template)
	{
		// The template is dereferenced right away, so null is a precondition violation.
		assert (template != null);

		m_parentMenu = parentMenu;
		m_template = template;

		m_label = new Label();
		m_label.setAccelerator(template.getAccelerator());
		// The row element must exist before the cell loop, because every later lookup indexes into
		// its TD children.
		setElement(Document.get().createTRElement());

		for (int i = 0; i < MenuItem.NUM_COLUMNS; ++i)
		{
			DOM.appendChild(getElement(), DOM.createTD());
		}

		setSelectionStyle(false);
		setStyleName(MenuItem.STYLENAME_DEFAULT);
		DOM.getChild(getElement(), MenuItem.COLUMN_TEXT).appendChild(m_label.getElement());

		setAriaRoles();

		// init from data
		setText(template.getText());
		setBold(template.isBold());
		setChecked(template.getChecked());
		setImage(template.getImage());
		setQuickFlowState(template.getQuickFlowState());
		setVisualState(template.getVisualState());

		// For SUBMENU items, setTailImage replaces the quick-flow icon from the line above with
		// the submenu icon by reusing the same Image element and changing only its URL.
		switch (m_template.getType())
		{
			case COMMAND:
			{
				Element td = DOM.getChild(getElement(), MenuItem.COLUMN_SHORTCUT);
				if (m_template.getShortcutKey() != null)
				{
					td.setInnerText(m_template.getShortcutKey().toString());
				}
				else
				{
					// Writes an empty string so the shortcut cell holds no leftover text when the
					// template has no shortcut.
					td.setInnerText("");
				}
			}
				break;

			case SUBMENU:
				setTailImage(parentMenu.getResources().icn_subMenu());
				Roles.getMenuitemRole()
						.setAriaLabelProperty(m_label.getElement(),
								m_label.getText() + LabelConstants.INSTANCE.SubMenu());
				break;

			default:
				assert (false);
				break;
		}

		// The returned registration is discarded, so the item stays subscribed for the template's
		// lifetime.
		template.addStateChangeHandler(this);

		// With a context menu, a right-click opens it at the pointer, suppresses the browser's own
		// menu and stops bubbling to outer handlers; closing the context menu then hides this
		// item's parent menu too.
		if (m_template.getContextMenu() != null)
		{
			final Menu contextMenu = m_template.getContextMenu();
			addContextMenuHandler(new ContextMenuHandler()
			{
				@Override
				public void onContextMenu(final ContextMenuEvent event)
				{
					final NativeEvent e = event.getNativeEvent();
					contextMenu.showAtPosition(e.getClientX(), e.getClientY());
					event.preventDefault();
					event.stopPropagation();
				}
			});

			contextMenu.addCloseHandler(new CloseHandler<PopupPanel>()
			{
				@Override
				public void onClose(final CloseEvent<PopupPanel> event)
				{
					if (getParentMenu() != null)
					{
						getParentMenu().hide();
					}
				}
			});
		}
	}

	public HandlerRegistration addContextMenuHandler(ContextMenuHandler handler)
	{
		return addDomHandler(handler, ContextMenuEvent.getType());
	}

	private void setAriaRoles()
	{
		// Radio items get the menuitemradio role and all others get menuitem, chosen once from the
		// template.
		if (m_template.isRadioItem())
		{
			Roles.getMenuitemradioRole().set(getElement());
		}
		else
		{
			Roles.getMenuitemRole().set(getElement());
		}
	}

	/**
	 * Reuses an existing Image by swapping its URL. A null resource removes the image from the
	 * cell and clears the field, so the next non-null call creates a fresh Image that has no id
	 * from an earlier setId.
	 */
	public final void setImage(ImageResource resource)
	{
		Element td = DOM.getChild(getElement(), MenuItem.COLUMN_IMAGE);

		if (resource != null)
		{
			if (m_image != null)
			{
				m_image.setUrl(resource.getSafeUri());
			}
			else
			{
				m_image = new Image(resource.getSafeUri());
				DOM.appendChild(td, m_image.getElement());
			}

			Roles.getPresentationRole().set(m_image.getElement());
		}
		else
		{
			if (m_image != null)
			{
				td.removeChild(m_image.getElement());
				m_image = null;
			}
		}
	}

	/**
	 * Same reuse-or-remove logic as setImage, applied to the tail cell that both the submenu arrow
	 * and the quick-flow icon share.
	 */
	private final void setTailImage(ImageResource resource)
	{
		Element td = DOM.getChild(getElement(), MenuItem.COLUMN_TAILIMAGE);

		if (resource != null)
		{
			if (m_tailImage != null)
			{
				m_tailImage.setUrl(resource.getSafeUri());
			}
			else
			{
				m_tailImage = new Image(resource.getSafeUri());
				DOM.appendChild(td, m_tailImage.getElement());
			}

			Roles.getPresentationRole().set(m_tailImage.getElement());
		}
		else
		{
			if (m_tailImage != null)
			{
				td.removeChild(m_tailImage.getElement());
				m_tailImage = null;
			}
		}
	}

	/**
	 * Indicates whether the quickflow symbol of the menu item was clicked during a mouse event.
	 * 
	 * @param event the mouse event triggered for this menu item.
	 * @return true if the symbol was clicked
	 * @pre event type has to be a click event
	 */
	public boolean isQuickFlowClicked(Event event)
	{
		assert DOM.eventGetType(event) == Event.ONCLICK;

		// When quick-flow is not HIDDEN, a tail image is expected to exist; the test uses its
		// parent cell, so a click anywhere in that cell counts, not only on the icon.
		if (m_template.getQuickFlowState() != QuickFlowState.HIDDEN)
		{
			return m_tailImage.getElement().getParentElement()
					.isOrHasChild(DOM.eventGetTarget(event));
		}
		else
		{
			return false;
		}
	}

	@Override
	public void setId(String id)
	{
		// Derives child ids from the row id; for example "open" gives "open-image",
		// "open-tailimage" and "open-label", but only for images that exist at call time.
		getElement().setId(id);

		if (m_image != null)
		{
			m_image.getElement().setId(id + "-image");
		}

		if (m_tailImage != null)
		{
			m_tailImage.getElement().setId(id + "-tailimage");
		}

		if (m_label != null)
		{
			m_label.setId(id + "-label");
		}
	}

	@Override
	public String getId()
	{
		return getElement().getId();
	}

	public Command getCommand()
	{
		return m_template.getCommand();
	}

	public Command getQuickFlowCommand()
	{
		return m_template.getQuickFlowCommand();
	}

	public ShortcutKey getShortcutKey()
	{
		return m_template.getShortcutKey();
	}

	public Accelerator getAccelerator()
	{
		return m_label.getAccelerator();
	}

	public final Menu getParentMenu()
	{
		return m_parentMenu;
	}

	public final boolean hasSubMenu()
	{
		return m_template.getType() == IMenuModel.Type.SUBMENU;
	}

	public final boolean isSubMenu(Menu subMenu)
	{
		// Compares by identity with the cached submenu, so it is false before getSubMenu has
		// succeeded.
		return m_subMenu != null && (m_subMenu == subMenu);
	}

	/**
	 * On a cache hit the callback runs synchronously. Otherwise the template loads its child
	 * model, and the parent menu builds a menu using this item's id. A failure is passed on
	 * without caching, so the next call tries again.
	 */
	public void getSubMenu(final AsyncCallback<Menu> callback)
	{
		if (m_subMenu != null)
		{
			callback.onSuccess(m_subMenu);
			return;
		}

		m_template.getChildren(new AsyncCallback<IMenuModel>()
		{
			@Override
			public void onFailure(Throwable caught)
			{
				callback.onFailure(caught);
			}

			@Override
			public void onSuccess(IMenuModel result)
			{
				Menu subMenu = m_parentMenu.createNewMenu(getId(), result);
				m_subMenu = subMenu;
				callback.onSuccess(subMenu);
			}
		});
	}

	@Override
	public String getText()
	{
		return m_label.getText();
	}

	public Element getTextElement()
	{
		return m_label.getElement();
	}

	@Override
	public void setText(String text)
	{
		// Null or empty text becomes a single space, so the label is never given an empty string.
		text = (text == null || text.isEmpty()) ? " " : text;
		m_label.setText(text);
	}

	public void setBold(boolean bold)
	{
		m_label.getElement()
				.getStyle()
				.setFontWeight(bold ? Style.FontWeight.BOLD : Style.FontWeight.NORMAL);
	}

	/**
	 * Maps the state to a tail icon and tooltip. DISABLED gets an icon but a null title, while
	 * HIDDEN and any other value pass null, which removes the tail image.
	 */
	public void setQuickFlowState(QuickFlowState state)
	{
		ImageResource res = null;
		String title = null;
		Menu.Resources icons = m_parentMenu.getResources();

		switch (state)
		{
			case QUICK:
				res = icons.icn_quickFlowQuick();
				title = LabelConstants.INSTANCE.MenuQuickFlowEnabled();
				break;

			case ADVANCED:
				res = icons.icn_quickFlowAdvanced();
				title = LabelConstants.INSTANCE.MenuQuickFlowDisabled();
				break;

			case DISABLED:
				res = icons.icn_quickFlowDisabled();
				break;

			case HIDDEN:
				break;

			default:
				break;
		}

		setTailImage(res);

		// setStyleName replaces every style name on the image with "quickflow".
		if (m_tailImage != null)
		{
			m_tailImage.setStyleName("quickflow");
			m_tailImage.setTitle(title);
		}
	}

	// ////// //
	// State //
	// ////// //
	public boolean isEnabled()
	{
		return m_enabled;
	}

	public void setEnabled(boolean enabled)
	{
		// Acts only on a change. Because m_enabled starts true with no disabled style, a first
		// setEnabled(true) does nothing.
		if (m_enabled != enabled)
		{
			setStyleDependentName(MenuItem.STYLENAME_DISABLED_ITEM, !enabled);
			Roles.getMenuitemRole().setAriaDisabledState(getElement(), !enabled);
			m_enabled = enabled;
		}
	}

	public boolean isHidden()
	{
		// Reads the inline display style that Widget.setVisible(false) writes, so it reflects only
		// this item's own visibility.
		return "none".equals(getElement().getStyle().getDisplay());
	}

	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		Roles.getMenuitemRole().setAriaHiddenState(getElement(), !visible);
	}

	/**
	 * Selects/unselects the item
	 */
	protected void setSelectionStyle(boolean selected)
	{
		setStyleDependentName(MenuItem.STYLENAME_SELECTED_ITEM, selected);
	}

	/**
	 * HIDDEN also disables the item, so a hidden item reports isEnabled() false. READONLY fails
	 * the assertion, and with assertions off it changes nothing.
	 */
	private void setVisualState(VisualState state)
	{
		switch (state)
		{
			case ENABLED:
				this.setEnabled(true);
				this.setVisible(true);
				break;
			case DISABLED:
				this.setEnabled(false);
				this.setVisible(true);
				break;
			case HIDDEN:
				this.setEnabled(false);
				this.setVisible(false);
				break;
			case READONLY:
				//Not supported.
				assert (false);
				break;
		}
	}

	@Override
	public void onStateChange(StateChangeEvent event)
	{
		assert (m_template != null);

		// Refreshes from the template in a fixed order. The image is reapplied only when the item
		// is unselected, and quick-flow is reapplied only for COMMAND items, so a submenu's arrow
		// icon in the shared tail cell is never overwritten.
		setVisualState(m_template.getVisualState());
		setChecked(m_template.getChecked());
		// null image is no checkbox so do not update icon here
		if (m_checked == Checkbox.State.UNSELECTED)
		{
			setImage(m_template.getImage());
		}
		setText(m_template.getText());

		if (m_template.getType() == IMenuModel.Type.COMMAND)
		{
			setQuickFlowState(m_template.getQuickFlowState());
		}
	}

	/**
	 * Maps PARTIAL, SELECTED and UNSELECTED to aria-checked MIXED, TRUE and FALSE; a null state
	 * throws in the switch.
	 */
	private void setChecked(Checkbox.State state)
	{
		m_checked = state;

		CheckedValue value = null;
		switch (state)
		{
			case PARTIAL:
				value = CheckedValue.MIXED;
				break;
			case SELECTED:
				value = CheckedValue.TRUE;
				break;
			case UNSELECTED:
				value = CheckedValue.FALSE;
				break;
		}

		Roles.getMenuitemcheckboxRole().setAriaCheckedState(getElement(), value);
	}
}
