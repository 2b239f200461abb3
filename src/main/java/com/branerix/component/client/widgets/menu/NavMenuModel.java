/*
 * Holds a flat, in-memory menu model whose items are appended in order by createMenuItem,
 * createSubMenu or addItem and read back by index. NavMenuItem is a fixed template: id, text, bold
 * and type are set once, while image, checkbox, shortcut, quick-flow and visual state return
 * constant defaults, and it never fires state changes. Submenu items fetch their children on
 * demand through a MenuModelProvider callback.
 */
package com.branerix.component.client.widgets.menu;

import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.branerix.component.client.shortcut.ShortcutKey;
import com.branerix.component.client.utils.WidgetUtils;
import com.branerix.component.client.widgets.Accelerator;
import com.branerix.component.client.widgets.Checkbox;
import com.branerix.component.client.widgets.HasAccelerator;
import com.branerix.component.client.widgets.events.StateChangeEvent;
import com.branerix.component.shared.QuickFlowState;
import com.branerix.component.shared.VisualState;

import java.util.ArrayList;

public class NavMenuModel implements IMenuModel
{
	// ////////////////////////////////////
	// //// MenuItem implementation //////
	// ////////////////////////////////////
	public static class NavMenuItem implements IMenuModel.MenuItem, HasAccelerator
	{
		private final String m_id;
		private final Type m_type;
		private final String m_text;
		private final boolean m_bold;
		private Command m_command;
		private MenuModelProvider m_modelProvider;
		private Accelerator m_accelerator = null;
		private Menu m_contextMenu;

		private NavMenuItem(String id, String text, boolean isBold, Command command)
		{
			m_type = Type.COMMAND;
			m_id = WidgetUtils.sanitizeId(id);
			m_text = text;
			m_command = command;
			m_bold = isBold;
		}

		private NavMenuItem(String id, String text, boolean isBold, MenuModelProvider modelProvider)
		{
			m_type = Type.SUBMENU;
			m_id = WidgetUtils.sanitizeId(id);
			m_text = text;
			m_modelProvider = modelProvider;
			m_bold = isBold;
		}

		@Override
		public Type getType()
		{
			return m_type;
		}

		@Override
		public String getId()
		{
			return m_id;
		}

		@Override
		public boolean isBold()
		{
			return m_bold;
		}

		@Override
		public ImageResource getImage()
		{
			return null;
		}

		@Override
		public Checkbox.State getChecked()
		{
			return Checkbox.State.UNSELECTED;
		}

		@Override
		public String getText()
		{
			return m_text;
		}

		@Override
		public Accelerator getAccelerator()
		{
			return m_accelerator;
		}

		@Override
		public ShortcutKey getShortcutKey()
		{
			return null;
		}

		@Override
		public QuickFlowState getQuickFlowState()
		{
			// HIDDEN makes MenuItem show no quick-flow icon for command items and makes
			// isQuickFlowClicked return false.
			return QuickFlowState.HIDDEN;
		}

		@Override
		public Command getCommand()
		{
			return m_command;
		}

		@Override
		public Command getQuickFlowCommand()
		{
			return null;
		}

		@Override
		public VisualState getVisualState()
		{
			return VisualState.ENABLED;
		}

		@Override
		public boolean isRadioItem()
		{
			return false;
		}

		@Override
		public void getChildren(AsyncCallback<IMenuModel> callback)
		{
			// Valid only for SUBMENU items; for COMMAND items m_modelProvider was never set and is
			// null.
			m_modelProvider.getMenuModel(callback);
		}

		@Override
		public HandlerRegistration addStateChangeHandler(StateChangeEvent.Handler handler)
		{
			// Returns null instead of a registration, so callers must not use the result; MenuItem
			// ignores it.
			return null;
		}

		@Override
		public void setAccelerator(Accelerator accelerator)
		{
			// MenuItem reads the accelerator only in its constructor, so it must be set before the
			// item is rendered.
			m_accelerator = accelerator;
		}

		@Override
		public void setContextMenu(Menu contextMenu)
		{
			// MenuItem reads the context menu only in its constructor, so it must be set before
			// the item is rendered.
			m_contextMenu = contextMenu;
		}

		@Override
		public Menu getContextMenu()
		{
			return m_contextMenu;
		}
	}

	// //////////////////////////////////
	// //// Menu Model implementation ///
	// //////////////////////////////////
	public interface MenuModelProvider
	{
		void getMenuModel(AsyncCallback<IMenuModel> callback);
	}

	/**
	 * List order is the index order that getItem and getItemCount expose.
	 */
	private ArrayList<IMenuModel.MenuItem> m_items = new ArrayList<IMenuModel.MenuItem>();

	public boolean isEnabled()
	{
		return true;
	}

	/**
	 * Does nothing; isEnabled always reports true.
	 */
	public void setEnabled(boolean enabled)
	{
		// N/A
	}

	public int getItemCount()
	{
		return m_items.size();
	}

	public int getEnabledItemCount()
	{
		// Counts every item regardless of visual state, including templates added through addItem
		// that might report themselves disabled.
		return m_items.size();
	}

	public IMenuModel.MenuItem getItem(int i)
	{
		return m_items.get(i);
	}

	public HandlerRegistration addStateChangeHandler(StateChangeEvent.Handler handler)
	{
		return null;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// NavMenuModel functions
	// ////////////////////////////////////////////////////////////////////////////////
	public NavMenuItem createMenuItem(String id, String text, boolean isBold, Command command)
	{
		// Appends the item at the end and returns it, so the caller can still set an accelerator
		// or context menu before rendering.
		NavMenuItem subMenu = new NavMenuItem(id, text, isBold, command);
		m_items.add(subMenu);

		return subMenu;
	}

	public NavMenuItem createSubMenu(String id, String text, boolean isBold,
			MenuModelProvider provider)
	{
		NavMenuItem subMenu = new NavMenuItem(id, text, isBold, provider);
		m_items.add(subMenu);

		return subMenu;
	}

	public void addItem(IMenuModel.MenuItem item)
	{
		// Accepts any IMenuModel.MenuItem implementation, not only NavMenuItem, and appends it in
		// order.
		m_items.add(item);
	}
}
