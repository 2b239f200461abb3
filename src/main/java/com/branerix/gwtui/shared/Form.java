package com.branerix.gwtui.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The form of a session: its fields (model data), their layout in pages (fields and a grid), the
 * form commands and the toolbars.
 */
@SuppressWarnings("serial")
public class Form implements Serializable {

	private ModelData m_modelData = new ModelData();
	private Page[] m_pages;
	private Page m_abovePages;
	private HashMap<CommandId, Command> m_commands = new HashMap<CommandId, Command>();
	private ArrayList<ToolBar> m_leftToolBars = new ArrayList<ToolBar>();
	private ArrayList<ToolBar> m_rightToolBars = new ArrayList<ToolBar>();

	public ModelData getModelData() {
		return m_modelData;
	}

	public Page[] getPages() {
		return m_pages;
	}

	public void setPages(Page[] a_pages) {
		m_pages = a_pages;
	}

	/** The page shown above the pages (for example the header fields of a grid). */
	public Page getAbovePages() {
		return m_abovePages;
	}

	public void setAbovePages(Page a_page) {
		m_abovePages = a_page;
	}

	/** The form commands, with their labels. */
	public Map<CommandId, Command> getCommands() {
		return m_commands;
	}

	public void setCommands(Map<CommandId, Command> a_commands) {
		m_commands = new HashMap<CommandId, Command>(a_commands);
	}

	public List<ToolBar> getToolBars(boolean a_right) {
		return a_right ? m_rightToolBars : m_leftToolBars;
	}

	public void addToolBar(boolean a_right, ToolBar a_toolBar) {
		getToolBars(a_right).add(a_toolBar);
	}

	/** The fields of the form by name. */
	public static class ModelData implements Serializable {

		public static enum FieldType {
			STRING,
			ENUM,
			BUTTON;

			/** The type of a (case-insensitive) name; an unknown name throws IllegalArgumentException. */
			public static FieldType toEnum(String a_name) {
				return valueOf(a_name.toUpperCase());
			}
		}

		private HashMap<String, Field> m_fields = new HashMap<String, Field>();

		public void addField(Field a_field) {
			m_fields.put(a_field.getName(), a_field);
		}

		public Field getField(String a_name) {
			return m_fields.get(a_name);
		}
	}

	/**
	 * A field: its data (type, length, list items) and its place (tab, row, overview). The setters
	 * return the field, so that they chain.
	 */
	public static class Field implements Serializable {

		private String m_name;
		private String m_label;
		private ModelData.FieldType m_type;
		private int m_length;
		private int m_tabNr;
		private boolean m_readOnly;
		private boolean m_inOverview;
		private boolean m_rowBefore;
		private boolean m_zoom;
		private String m_text;
		private ArrayList<ListItem> m_items = new ArrayList<ListItem>();

		/** For serialization. */
		protected Field() {
		}

		public Field(String a_name, String a_label, ModelData.FieldType a_type, int a_length) {
			m_name = a_name;
			m_label = a_label;
			m_type = a_type;
			m_length = a_length;
		}

		public String getName() {
			return m_name;
		}

		public String getLabel() {
			return m_label;
		}

		public ModelData.FieldType getType() {
			return m_type;
		}

		public int getLength() {
			return m_length;
		}

		public int getTabNr() {
			return m_tabNr;
		}

		public Field setTabNr(int a_tabNr) {
			m_tabNr = a_tabNr;
			return this;
		}

		public boolean isReadOnly() {
			return m_readOnly;
		}

		public Field setReadOnly(boolean a_readOnly) {
			m_readOnly = a_readOnly;
			return this;
		}

		/** A column of the grid. */
		public boolean isInOverview() {
			return m_inOverview;
		}

		public Field setInOverview(boolean a_inOverview) {
			m_inOverview = a_inOverview;
			return this;
		}

		/** The field starts a new row. */
		public boolean isRowBefore() {
			return m_rowBefore;
		}

		public Field setRowBefore(boolean a_rowBefore) {
			m_rowBefore = a_rowBefore;
			return this;
		}

		/** The field has a zoom button (ZoomEvent). */
		public boolean isZoom() {
			return m_zoom;
		}

		public Field setZoom(boolean a_zoom) {
			m_zoom = a_zoom;
			return this;
		}

		/** The text of a button. */
		public String getText() {
			return m_text;
		}

		public Field setText(String a_text) {
			m_text = a_text;
			return this;
		}

		public List<ListItem> getItems() {
			return m_items;
		}

		public Field addItems(ListItem... a_items) {
			m_items.addAll(Arrays.asList(a_items));
			return this;
		}
	}

	/** A tab of the form: fields, and a grid or null. */
	public static class Page implements Serializable {

		private String m_title;
		private Field[] m_fields;
		private GridView m_grid;

		/** For serialization. */
		protected Page() {
		}

		public Page(String a_title, Field[] a_fields, GridView a_grid) {
			m_title = a_title;
			m_fields = a_fields;
			m_grid = a_grid;
		}

		public String getTitle() {
			return m_title;
		}

		public Field[] getFields() {
			return m_fields;
		}

		public GridView getGrid() {
			return m_grid;
		}
	}

	/** A grid, one column a field. */
	public static class GridView implements Serializable {

		private Field[] m_columns;

		/** For serialization. */
		protected GridView() {
		}

		public GridView(Field[] a_columns) {
			m_columns = a_columns;
		}

		public Field[] getColumns() {
			return m_columns;
		}
	}

	/** A form command with its texts, as menus and toolbars show it. */
	public static class Command implements Serializable {

		private CommandId m_id;
		private String m_icon;
		private String m_label;
		private String m_tooltip;
		private String m_accelerator;
		private String m_group;
		private boolean m_toggle;
		private boolean m_checked;
		private boolean m_default;
		private int m_order;
		private char m_mnemonic;
		private String m_helpId;

		/** For serialization. */
		protected Command() {
		}

		public Command(CommandId a_id, String a_icon, String a_label, String a_tooltip, String a_accelerator,
				String a_group, boolean a_toggle, boolean a_checked, boolean a_default, int a_order, char a_mnemonic,
				String a_helpId) {
			m_id = a_id;
			m_icon = a_icon;
			m_label = a_label;
			m_tooltip = a_tooltip;
			m_accelerator = a_accelerator;
			m_group = a_group;
			m_toggle = a_toggle;
			m_checked = a_checked;
			m_default = a_default;
			m_order = a_order;
			m_mnemonic = a_mnemonic;
			m_helpId = a_helpId;
		}

		public CommandId getId() {
			return m_id;
		}

		public String getLabel() {
			return m_label;
		}
	}

	/** An item of an enumerated field. */
	public static class ListItem implements Serializable {

		private int m_value;
		private String m_icon;
		private String m_text;

		/** For serialization. */
		protected ListItem() {
		}

		public ListItem(int a_value, String a_icon, String a_text) {
			m_value = a_value;
			m_icon = a_icon;
			m_text = a_text;
		}

		public int getValue() {
			return m_value;
		}

		public String getText() {
			return m_text;
		}
	}

	/** A toolbar of commands. */
	public static class ToolBar implements Serializable {

		private Item[] m_items;
		private boolean m_overflow;

		/** For serialization. */
		protected ToolBar() {
		}

		public ToolBar(Item[] a_items, boolean a_overflow) {
			m_items = a_items;
			m_overflow = a_overflow;
		}

		public Item[] getItems() {
			return m_items;
		}

		/** A command on a toolbar: its icon, or its text. */
		public static class Item implements Serializable {

			private CommandId m_id;
			private String m_icon;
			private String m_text;
			private boolean m_showIcon;
			private boolean m_showText;
			private boolean m_separatorBefore;

			/** For serialization. */
			protected Item() {
			}

			public Item(CommandId a_id, String a_icon, String a_text, boolean a_showIcon, boolean a_showText,
					boolean a_separatorBefore) {
				m_id = a_id;
				m_icon = a_icon;
				m_text = a_text;
				m_showIcon = a_showIcon;
				m_showText = a_showText;
				m_separatorBefore = a_separatorBefore;
			}

			public CommandId getId() {
				return m_id;
			}

			public String getText() {
				return m_text;
			}
		}
	}
}
