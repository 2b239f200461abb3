/*
 * Routes keyboard events from one container widget to commands bound by key. A static pool
 * registers each shortcut once by name, with its key, description, category and goto flag. Each
 * handler binds Commands to pool entries through addCommand, keeping ordinary and goto bindings in
 * two maps keyed by ShortcutKey. Key-down and key-press events from text inputs, textareas,
 * dropdowns, checkboxes and radio buttons are ignored, except for Escape on key-down. Any other
 * event is looked up in those maps. Pressing g turns on a global goto mode in which the next key
 * is matched only against goto bindings, and pressing ? gathers bindings from handlers on a shared
 * stack for a help callback.
 */
package com.branerix.component.client.shortcut;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.commands.CommandInfo;
import com.branerix.component.client.commands.StandardCommands;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.strings.StandardCommandConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ShortcutHandler implements
		KeyUpHandler, KeyDownHandler, KeyPressHandler, Command
{
	/**
	 * Pairs a bound command with the pool entry it was bound through. Dispatch uses the command,
	 * while the help listing reads the key, description and category from the entry.
	 */
	private static class HandlerShortcut
	{

		private final Command m_command;
		private final ShortcutInfo m_info;

		public HandlerShortcut(Command a_cmd, ShortcutInfo a_info)
		{
			m_command = a_cmd;
			m_info = a_info;
		}

		public Command getCommand()
		{
			return m_command;
		}

		public ShortcutInfo getInfo()
		{
			return m_info;
		}
	}

	/**
	 * Shared by every handler instance. It is set when any handler sees g, cleared just before any
	 * matched command runs, and cleared by a root handler when a key press matches no goto
	 * binding.
	 */
	private static boolean s_gotoMode = false;

	/**
	 * Gathers the handlers a single ? keystroke passes through. Each handler's execute pushes
	 * itself, a handler with a help handler drains the stack, and a root handler empties it.
	 */
	private static Stack<ShortcutHandler> s_helpList = new Stack<ShortcutHandler>();

	private static ShortcutKey s_gotoShortcut = ShortcutKey.keyPress('g');
	private static ShortcutKey s_escapeKey = ShortcutKey.keyDown('\u001b');
	private static ShortcutKey s_helpKey = ShortcutKey.keyPress('?');

	private Widget m_container;
	private String m_containerName;

	/**
	 * Keyed by key, not by name, so two names sharing a key cannot both be bound in one handler.
	 */
	private final Map<ShortcutKey, HandlerShortcut> m_shortcuts = new HashMap<ShortcutKey, HandlerShortcut>();
	private final Map<ShortcutKey, HandlerShortcut> m_gotoShortcuts = new HashMap<ShortcutKey, HandlerShortcut>();

	private Command m_escapeCommand = null;
	private IShortcutHelpHandler m_helpHandler = null;
	private final boolean m_rootHandler;
	/**
	 * Holds the last key seen on key-down so that held-key repeats can be ignored. It is reset to
	 * null on key-up.
	 */
	private ShortcutKey m_currentShortcutKey = null;

	/**
	 * A null container falls back to RootPanel, so the handler then listens to the whole page.
	 * Because the constructor binds shortcut.help to this handler, every handler answers ? with
	 * execute.
	 */
	public ShortcutHandler(Widget a_container, boolean a_rootHandler)
	{
		m_rootHandler = a_rootHandler;
		if (a_container == null)
		{
			a_container = RootPanel.get();
		}
		a_container.addDomHandler(this, KeyUpEvent.getType());
		a_container.addDomHandler(this, KeyDownEvent.getType());
		a_container.addDomHandler(this, KeyPressEvent.getType());

		m_container = a_container;
		m_containerName = a_container.getClass().getName();

		addCommand("shortcut.help", this);

		// Make sure the container can receive focus.
		int idx = a_container.getElement().getTabIndex();
		// Raises any index of zero or below to zero so the container can take focus. Escape relies
		// on this when it moves focus back to the container.
		if (idx <= 0)
		{
			a_container.getElement().setTabIndex(0);
		}
	}

	@Override
	public void onKeyUp(KeyUpEvent event)
	{
		m_currentShortcutKey = null;

	}

	/**
	 * Returns false only for a non-null key equal to the one stored since the last key-up. For
	 * example, holding s sends repeated key-downs, and only the first one passes. A null key
	 * always passes and is stored.
	 */
	private boolean handle(ShortcutKey a_key)
	{
		if (a_key != null && a_key.equals(m_currentShortcutKey))
		{
			return false;
		}
		else
		{
			m_currentShortcutKey = a_key;
			return true;
		}
	}

	@Override
	public void onKeyDown(KeyDownEvent event)
	{
		ShortcutKey key = ShortcutKey.fromEvent(event);

		if (!handle(key))
		{
			return;
		}
		// Outside command mode, only Escape does anything. This lets a user typing in an input
		// leave it with Escape.
		if (isCommandMode(event))
		{
			handleEvent(event, key);
		}
		else
		{
			// special case for escape key that can be handled when an
			// input element is focused.
			if (key.equals(s_escapeKey))
			{
				// Cancelled before acting so the focused control does not also process the Escape.
				cancelEvent(event);

				if (m_escapeCommand != null)
				{
					m_escapeCommand.execute();
				}
				else
				{
					// move the focus to the container so the shortcut
					// keys work again.
					clearSelection(event);
					m_container.getElement().focus();
				}
			}
		}
	}

	/**
	 * Key presses bypass handle, so held-key repeats are not filtered here. One keystroke can
	 * reach handleEvent through both key-down and key-press, and which bindings match depends on
	 * how ShortcutKey.fromEvent builds each key.
	 */
	@Override
	public void onKeyPress(KeyPressEvent event)
	{
		if (isCommandMode(event))
		{
			ShortcutKey key = ShortcutKey.fromEvent(event);
			handleEvent(event, key);
		}
	}

	/**
	 * Returns true when the target is missing, has no node name, or is neither input nor textarea
	 * and has no class name containing one of the three listed substrings. For example, a div with
	 * class x-Checkbox returns false.
	 */
	private boolean isCommandMode(DomEvent<?> a_event)
	{
		boolean isCommandMode = false;

		NativeEvent ne = a_event.getNativeEvent();

		EventTarget et = ne.getEventTarget();
		Element e = Element.as(et);
		if (e != null)
		{
			String name = e.getNodeName();
			if (name != null)
			{
				name = name.toLowerCase();
				isCommandMode = !"input".equals(name)
						&& !"textarea".equals(name);
			}
			else
			{
				isCommandMode = true;
			}

			if (isCommandMode)
			{
				// Matches substrings, so any class containing one of the three words also opts out
				// of shortcuts, for example MyCheckboxPanel.
				String className = e.getPropertyString("className");
				if (className != null)
				{
					if (className.contains("DropdownListbox")
							|| className.contains("Checkbox")
							|| className.contains("RadioButton"))
						isCommandMode = false;
				}
			}
		}
		else
		{
			isCommandMode = true;
		}

		return isCommandMode;
	}

	/**
	 * Looks up exactly one map. In goto mode it uses the goto bindings, otherwise the ordinary
	 * ones, and the g key itself is never looked up.
	 */
	private void handleEvent(DomEvent<?> a_event, ShortcutKey a_key)
	{
		HandlerShortcut cmd = null;

		if (isGotoMode())
		{
			cmd = m_gotoShortcuts.get(a_key);

			// Only a root handler resets goto mode, and only on key press. A key-down miss for the
			// same keystroke therefore does not end goto mode before its key press is checked.
			if (cmd == null && m_rootHandler
					&& a_event instanceof KeyPressEvent)
			{
				// Not a goto shortcut so reset goto mode.
				setGotoMode(false);
			}
		}
		else if (a_key.equals(s_gotoShortcut))
		{
			// Stopping propagation keeps enclosing handlers from seeing this same g while goto
			// mode is already on. Otherwise a root handler would treat g as a non-goto key and
			// switch the mode off again.
			setGotoMode(true);
			cancelEvent(a_event);
		}
		else
		{
			cmd = m_shortcuts.get(a_key);
		}

		if (cmd != null)
		{
			Command command = cmd.getCommand();

			// don't cancel the ? key if there is no help handler.
			if (!a_key.equals(s_helpKey) || m_helpHandler != null)
			{
				// Leaving ? uncancelled when this handler has no help handler lets the event
				// bubble to enclosing containers. Each of their handlers pushes itself onto
				// s_helpList until one with a help handler builds the list.
				cancelEvent(a_event);
			}

			// Goto mode is cleared before the command runs, so a command that checks isGotoMode
			// sees false.
			setGotoMode(false);
			command.execute();
		}
	}

	private void cancelEvent(DomEvent<?> a_event)
	{
		a_event.preventDefault();
		a_event.stopPropagation();
	}

	/**
	 * Registers in the shared pool. A name already present trips the pool's assertion when
	 * assertions are enabled and otherwise replaces the earlier entry.
	 */
	public static void addShortCut(String a_name, ShortcutKey a_key,
			String a_description, ShortcutInfo.Category a_category,
			boolean a_goto)
	{
		ShortcutPool.INSTANCE.addShortCut(a_name, a_key, a_description,
				a_category, a_goto);
	}

	/**
	 * Resolves the ID to a name through StandardCommands. For example, EDIT_COPY gives edit.copy,
	 * which the pool binds to Ctrl+C.
	 */
	public void addCommand(StandardCommands.ID a_id, Command a_command)
	{
		CommandInfo info = StandardCommands.getCommandInfo(a_id);
		addCommand(info.getShortcutName(), a_command);
	}

	/**
	 * Names unknown to the pool are ignored without error, and no binding is made.
	 */
	public void addCommand(String a_shortcutName, Command a_command)
	{
		ShortcutInfo info = ShortcutPool.INSTANCE
				.getShortcut(a_shortcutName);
		if (info != null)
		{
			addCommand(info, a_command);
		}
	}

	/**
	 * A later binding for the same key in the same map replaces the earlier one. For example,
	 * file.open and open.detail both use the key press of o, so binding both leaves only the
	 * second.
	 */
	public void addCommand(ShortcutInfo a_info, Command a_command)
	{
		HandlerShortcut cmd = new HandlerShortcut(a_command, a_info);

		if (a_info.isGoto())
		{
			m_gotoShortcuts.put(a_info.getKey(), cmd);
		}
		else
		{
			m_shortcuts.put(a_info.getKey(), cmd);
		}
	}

	/**
	 * Removes by key, so it drops whatever command currently holds that key, even one bound under
	 * a different name.
	 */
	public void removeCommand(ShortcutInfo a_info)
	{
		if (a_info.isGoto())
		{
			m_gotoShortcuts.remove(a_info.getKey());
		}
		else
		{
			m_shortcuts.remove(a_info.getKey());
		}
	}

	public void setEscapeCommand(Command a_escapeCommand)
	{
		m_escapeCommand = a_escapeCommand;
	}

	/**
	 * Setting this property will allow the user to obtain a list of defined
	 * shortcuts for this container by hitting the ? key.
	 * 
	 * @param a_helpHandler
	 */
	public void setShortcutHelpHandler(IShortcutHelpHandler a_helpHandler)
	{
		// Help can only be attached to a root handler when assertions are enabled.
		assert (m_rootHandler);
		m_helpHandler = a_helpHandler;
	}

	/**
	 * Generate a list of shortcuts for the root handler and the current handler
	 * building through the containers.
	 */
	@Override
	public void execute()
	{
		// Handlers are pushed in bubbling order, innermost first, so this handler is popped first.
		// Handlers popped later overwrite entries with the same key, so an inner handler's entry
		// replaces an outer one. Ordinary shortcuts come before goto shortcuts in the list, and
		// order within each group follows HashMap iteration.
		s_helpList.push(ShortcutHandler.this);

		if (m_helpHandler != null)
		{
			Map<ShortcutKey, ShortcutInfo> commands = new HashMap<ShortcutKey, ShortcutInfo>();
			Map<ShortcutKey, ShortcutInfo> gotos = new HashMap<ShortcutKey, ShortcutInfo>();

			while (!s_helpList.empty())
			{
				ShortcutHandler handler = s_helpList.pop();
				for (HandlerShortcut sh : handler.m_shortcuts.values())
				{
					commands.put(sh.getInfo().getKey(), sh.getInfo());
				}
				for (HandlerShortcut sh : handler.m_gotoShortcuts.values())
				{
					gotos.put(sh.getInfo().getKey(), sh.getInfo());
				}
			}

			ArrayList<ShortcutInfo> shortcuts = new ArrayList<ShortcutInfo>(
					commands.values());

			shortcuts.addAll(gotos.values());

			m_helpHandler.onShortcutHelp(shortcuts);
		}
		// A root handler empties the stack even when it has no help handler, so leftover entries
		// do not leak into the next request.
		if (m_rootHandler)
		{
			s_helpList.clear();
		}
	}

	/**
	 * Checks goto bindings before ordinary ones, whatever the current goto mode. Because lookup is
	 * by key, it can run a command bound under another name with the same key; for example, print
	 * and file.print share p.
	 */
	public void executeCommand(String a_shortcutName)
	{
		ShortcutInfo info = getShortcut(a_shortcutName);

		if (info == null)
		{
			return;
		}

		ShortcutKey key = info.getKey();
		HandlerShortcut cmd = m_gotoShortcuts.get(key);

		if (cmd == null)
		{
			cmd = m_shortcuts.get(key);
		}

		if (cmd != null && cmd.getCommand() != null)
		{
			cmd.getCommand().execute();
		}
	}

	public static boolean isGotoMode()
	{
		return s_gotoMode;
	}

	public static void setGotoMode(boolean a_gotoMode)
	{
		s_gotoMode = a_gotoMode;
	}

	public interface IShortcutHelpHandler
	{
		void onShortcutHelp(List<ShortcutInfo> a_shorcuts);
	}

	/**
	 * Clears the selection only when the Escape target is a text input or textarea. Other
	 * non-command targets keep their selection.
	 */
	private void clearSelection(DomEvent<?> a_event)
	{
		NativeEvent ne = a_event.getNativeEvent();
		EventTarget et = ne.getEventTarget();
		Element element = Element.as(et);
		if (element != null)
		{
			String tagName = element.getNodeName();
			if (tagName != null)
			{
				tagName = tagName.toLowerCase();
				boolean isTextInput = "input".equals(tagName)
						|| "textarea".equals(tagName);

				if (isTextInput)
				{
					clearSelection(element);
				}
			}
		}
	}

	/**
	 * Uses the window selection API when present. The two later branches run only when that API is
	 * absent.
	 */
	private native void clearSelection(Element e) /*-{
													var selection;
													if (window.getSelection)
													{
													   selection = window.getSelection();
													   selection.removeAllRanges();
													}
													else if (e.selectionStart && e.selectionEnd)
													{
													    // Firefox version
													    e.selectionStart = e.selectionEnd;
													}
													else if (document.selection)
													{
													   // IE version
													   selection = document.selection.createRange();
													   selection.collapse(false);
													   selection.removeAllRanges();
													}
													}-*/;

	public static ShortcutInfo getShortcut(String a_name)
	{
		return ShortcutPool.INSTANCE.getShortcut(a_name);
	}

	/**
	 * Built once, on first use of the class, so the locale is read only at that moment. The two
	 * tab-navigation keys swap for right-to-left locales and do not change afterwards.
	 */
	private static class ShortcutPool
	{
		public static final ShortcutPool INSTANCE = new ShortcutPool();

		private HashMap<String, ShortcutInfo> m_pool = new HashMap<String, ShortcutInfo>();

		/**
		 * Names must be unique, but keys may repeat. For example, the Enter key serves both
		 * open.enter and select.return, and which command fires depends on which name a handler
		 * bound.
		 */
		private ShortcutPool()
		{

			// Create a list of all keyboard short cuts for the application.
			// Each short cut must have a unique name. Commands will reference
			// the name to set a command handler.

			StandardCommandConstants c = StandardCommandConstants.INSTANCE;
			LabelConstants l = LabelConstants.INSTANCE;

			addShortCut("file.new", ShortcutKey.keyPress('c'), c.FileNew(),
					ShortcutInfo.Category.ACTION);

			// Open detail screen
			addShortCut("open.detail", ShortcutKey.keyPress('o'), c.FileOpen(),
					ShortcutInfo.Category.ACTION);

			addShortCut("file.open", ShortcutKey.keyPress('o'),
					c.FileOpenDetails(), ShortcutInfo.Category.ACTION);

			addShortCut("file.close", ShortcutKey.keyPress('a'),
					c.FileClose(), ShortcutInfo.Category.ACTION);

			addShortCut("file.print", ShortcutKey.keyPress('p'),
					c.FilePrint(), ShortcutInfo.Category.ACTION);

			addShortCut("file.revert", ShortcutKey.keyPress('z'),
					c.FileRevert(), ShortcutInfo.Category.ACTION);

			addShortCut("file.save", ShortcutKey.keyPress('s'), c.FileSave(),
					ShortcutInfo.Category.ACTION);

			addShortCut("file.save_and_close", ShortcutKey.keyPress('e'),
					c.FileSaveAndClose(), ShortcutInfo.Category.ACTION);

			// Home
			addShortCut("view.first", ShortcutKey.keyDown('$'),
					c.ViewFirst(), ShortcutInfo.Category.RECORD_NAV);

			// Page Up
			addShortCut("view.previous", ShortcutKey.keyDown('!'),
					c.ViewPrevious(), ShortcutInfo.Category.RECORD_NAV);

			// k
			addShortCut("view.previous.record", ShortcutKey.keyPress('k'),
					c.ViewPreviousRecord(), ShortcutInfo.Category.RECORD_NAV);

			// j
			addShortCut("view.next.record", ShortcutKey.keyPress('j'),
					c.ViewNextRecord(), ShortcutInfo.Category.RECORD_NAV);

			// Page Down
			addShortCut("view.next", ShortcutKey.keyDown('"'), c.ViewNext(),
					ShortcutInfo.Category.RECORD_NAV);

			// End
			addShortCut("view.last", ShortcutKey.keyDown('#'), c.ViewLast(),
					ShortcutInfo.Category.RECORD_NAV);

			addShortCut("view.refresh", ShortcutKey.keyPress('u'),
					c.ViewRefresh(), ShortcutInfo.Category.ACTION);

			addShortCut("view.gridfilter", ShortcutKey.keyPress('-'),
					c.ViewGridFilter(), ShortcutInfo.Category.ACTION);

			addShortCut("edit.delete", ShortcutKey.keyDown('.'),
					c.EditDelete(), ShortcutInfo.Category.ACTION);

			addShortCut("edit.duplicate", ShortcutKey.keyPress('d'),
					c.EditDuplicate(), ShortcutInfo.Category.ACTION);

			addShortCut("edit.copy", ShortcutKey.ctrlKeyDown('C'),
					c.EditCopy(), ShortcutInfo.Category.ACTION);

			addShortCut("edit.cut", ShortcutKey.ctrlKeyDown('X'),
					c.EditCut(), ShortcutInfo.Category.ACTION);

			addShortCut("edit.paste", ShortcutKey.ctrlKeyDown('V'),
					c.EditPaste(), ShortcutInfo.Category.ACTION);

			addShortCut("edit.undo", ShortcutKey.ctrlKeyDown('Z'),
					c.EditUndo(), ShortcutInfo.Category.ACTION);

			addShortCut("edit.redo", ShortcutKey.ctrlKeyDown('Y'),
					c.EditRedo(), ShortcutInfo.Category.ACTION);

			addShortCut("edit.text", ShortcutKey.keyPress('t'), c.EditText(),
					ShortcutInfo.Category.ACTION);

			addShortCut("edit.find", ShortcutKey.keyPress('f'), c.EditFind(),
					ShortcutInfo.Category.RECORD_NAV);

			addShortCut("edit.selectall", ShortcutKey.ctrlKeyDown('A'),
					c.EditSelectAll(), ShortcutInfo.Category.RECORD_NAV);

			addShortCut("edit.deselectall", ShortcutKey.ctrlKeyDown('D'),
					c.EditDeSelectAll(), ShortcutInfo.Category.RECORD_NAV);

			addShortCut("group.previous", ShortcutKey.shiftKeyDown('!'),
					c.GroupPrevious(), ShortcutInfo.Category.RECORD_NAV);

			addShortCut("group.next", ShortcutKey.shiftKeyDown('"'),
					c.GroupNext(), ShortcutInfo.Category.RECORD_NAV);

			addShortCut("group.new", ShortcutKey.keyPress('v'),
					c.GroupNew(), ShortcutInfo.Category.RECORD_NAV);

			addShortCut("tools.rotate_currency",
					ShortcutKey.keyPress('r'), c.RotateCurrency(),
					ShortcutInfo.Category.ACTION);

			addShortCut("help.current", ShortcutKey.keyPress('h'),
					c.HelpCurrent(), ShortcutInfo.Category.GENERAL);

			addShortCut("open.enter", ShortcutKey.keyDown('\r'),
					c.FileOpen(), ShortcutInfo.Category.ACTION);

			addShortCut("shortcut.help", ShortcutKey.keyPress('?'),
					c.HelpShortcut(), ShortcutInfo.Category.GENERAL);

			// Uses the same key as s_escapeKey. A binding for it runs through handleEvent only in
			// command mode, and outside command mode the escape command or focus reset applies
			// instead.
			addShortCut("file.close.escape",
					ShortcutKey.keyDown('\u001b'),
					c.FileClose(),
					ShortcutInfo.Category.ACTION);

			// Only the key values of next.tab and previous.tab are swapped. Their names, labels
			// and category stay the same.
			if (LocaleInfo.getCurrentLocale().isRTL())
			{
				addShortCut("next.tab", ShortcutKey.keyDown('%'),
						l.NavNextTab(), ShortcutInfo.Category.SESSION_NAV);

				addShortCut("previous.tab",
						ShortcutKey.keyDown('\''),
						l.NavPreviousTab(),
						ShortcutInfo.Category.SESSION_NAV);
			}
			else
			{
				addShortCut("next.tab", ShortcutKey.keyDown('\''),
						l.NavNextTab(), ShortcutInfo.Category.SESSION_NAV);

				addShortCut("previous.tab",
						ShortcutKey.keyDown('%'),
						l.NavPreviousTab(),
						ShortcutInfo.Category.SESSION_NAV);
			}

			addShortCut("select.record", ShortcutKey.keyDown(' '),
					c.SelectRecord(), ShortcutInfo.Category.RECORD_NAV);

			addShortCut("select.range", ShortcutKey.shiftKeyDown(' '),
					c.SelectRecordRange(), ShortcutInfo.Category.RECORD_NAV);

			addShortCut("select.return", ShortcutKey.keyDown('\r'),
					c.SelectReturn(), ShortcutInfo.Category.RECORD_NAV);

			addShortCut("filter.row", ShortcutKey.keyPress('/'), l.GotoFilterRow(),
					ShortcutInfo.Category.SESSION_NAV);

			// Not sure about these
			addShortCut("delete", ShortcutKey.keyDown('.'),
					c.EditDelete(), ShortcutInfo.Category.ACTION);

			addShortCut("print", ShortcutKey.keyPress('p'),
					c.FilePrint(), ShortcutInfo.Category.ACTION);

			// This is the only entry flagged as goto, so it is reached by g then t. It does not
			// clash with edit.text on the same key because goto bindings live in their own map.
			addShortCut("goto.session.toolbar", ShortcutKey.keyPress('t'),
					l.NavSessionToolbar(),
					ShortcutInfo.Category.SESSION_NAV, true);
		}

		private void addShortCut(String a_name, ShortcutKey a_key,
				String a_description, ShortcutInfo.Category a_category,
				boolean a_goto)
		{
			assert (!m_pool.containsKey(a_name));
			m_pool.put(a_name, new ShortcutInfo(a_key, a_description,
					a_category, a_goto));
		}

		/**
		 * Same as the five-argument form with the goto flag fixed to false.
		 */
		private void addShortCut(String a_name, ShortcutKey a_key,
				String a_description, ShortcutInfo.Category a_category)
		{
			assert (!m_pool.containsKey(a_name));
			m_pool.put(a_name, new ShortcutInfo(a_key, a_description,
					a_category, false));
		}

		/**
		 * Returns null for an unknown name. addCommand(String, Command) and executeCommand rely on
		 * that null to do nothing.
		 */
		public ShortcutInfo getShortcut(String a_name)
		{
			return m_pool.get(a_name);
		}
	}

}
