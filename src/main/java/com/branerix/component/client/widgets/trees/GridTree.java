/*
 * Renders a tree as a table in which every item is a TBODY row group, with all row groups kept in
 * one flat, depth-first list: each item's descendants follow it directly, and indentation comes
 * from left padding per level. Item builds its rows and cells, places and removes whole subtrees
 * in the TablePanel, and mimics expansion by showing or hiding descendant row groups. TablePanel
 * keeps a COLGROUP ahead of the row groups so column widths can be set, and grows it to the widest
 * first row it receives. The root item is never put in the table, so its children start at row
 * group 0.
 */
package com.branerix.component.client.widgets.trees;

import com.google.gwt.aria.client.Id;
import com.google.gwt.aria.client.Roles;
import com.google.gwt.aria.client.SelectedValue;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableColElement;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.ComplexPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.InsertPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.widgets.Tooltip;

import java.util.ArrayList;

public class GridTree extends Tree {
	  private static final String STYLENAME = "GridTree";
	  
	  /**
	   * Parent that drives the attach and detach lifecycle of a widget whose element setText moves
	   * into a table cell. The wrapper's own element is not placed in any cell. Its attach and
	   * detach are public so Item can call them directly.
	   */
	  private static class GridCellWidget extends FlowPanel {
		  
		  public GridCellWidget(Widget w) {
			  super();
			  add(w);
		  }
		  
		  public void onAttach() {
			  super.onAttach();
		  }
		  
		  public void onDetach() {
			  super.onDetach();
		  }
	  }
	  
	  public static class Item
	  extends Tree.Item {
		  private final GridTree 		m_tree;
		  private final Image     	  	m_image           	= new Image();
		  /**
		   * First cell of the first row: it holds the item image or folder image and also receives
		   * the column 0 text from setText.
		   */
		  private final Element   		m_imgContainer      = DOM.createTD();
		 
		  private Widget                                m_folderImage        = null;

		  /**
		   * Number of TR rows in this row group, kept in step by setHeight.
		   */
		  private int                                   m_height                = 1;
		  /**
		   * Largest height asked for by a widget column in the last setText call, never below 1.
		   */
		  private int                                   m_minHeight             = 1;
		  /**
		   * Wrappers from the last setText call, which are attached and detached with the item;
		   * null until a widget column is first set.
		   */
		  private ArrayList<GridCellWidget>				m_gridCellWidgets;
		  
		  /**
		   * Starts as one row of two cells, the image cell and a trailing cell; setText then
		   * resizes the row to one cell per column plus one trailing cell.
		   */
		  protected Item(GridTree tree) {
			  super(DOM.createTBody(), tree);
			  Roles.getPresentationRole().set(getElement());

			  m_tree = tree;

			  final Element tr = DOM.createTR();
			  getElement().appendChild(tr);

			  /* building the left part */
			  m_imgContainer.appendChild(m_image.getElement());
			
			  tr.appendChild(m_imgContainer);

			  /* building the right part */
			  final Element contentContainer = DOM.createTD();
			  tr.appendChild(contentContainer);
		  }
		  
		  @Override
		  public void setId(String id) {
			  super.setId(id);
			  m_image.getElement().setId(id + "-image");
		  }

		  @Override
		  public void setImage(ImageResource image) {
			  if (image != null) {
				  m_image.setUrl(image.getSafeUri());
			  }
			  m_image.setVisible(image != null);
			  Roles.getPresentationRole().set(m_image.getElement());
		  }

		  @Override
		  protected void setFolderImage(Widget image) {
			  final Element child = m_imgContainer.getFirstChildElement();

			  // Does nothing when this image is already first in the cell, so the repeated calls
			  // from setText leave it in place.
			  if (child != image.getElement()) { 
				  if (child != null) {
					  child.removeFromParent();
				  }
				  Roles.getPresentationRole().set(image.getElement());
				  m_imgContainer.insertFirst(image.getElement());
				  m_folderImage = image;
			  }
		  }
		  
		  /**
		   * Three columns give four cells, since the last cell is an extra trailing one. If
		   * widgets[i] is set, heights[i] must be present too, and a non-null alignments array
		   * must be at least as long as text. The largest widget height becomes the minimum
		   * height, and a null cssColor clears the row color.
		   */
		  public void setText(String[] text, Style.TextAlign[] alignments, String cssColor, Widget[] widgets, int[] heights) {
			  final Element item = DOM.getFirstChild(getElement());
			  while (item.getChildCount() - 1 > text.length) {
				  item.getLastChild().removeFromParent();
			  }
			  while (item.getChildCount() - 1 < text.length) {
				  item.appendChild(DOM.createTD());
			  }
			  
			  // Wrappers of an earlier call are dropped with their widgets.
			  if (m_gridCellWidgets != null) {
				  // Only attached wrappers are detached, so none receives onDetach twice.
				  for (int i = 0; i < m_gridCellWidgets.size(); ++i) {
					  if (m_gridCellWidgets.get(i).isAttached()) m_gridCellWidgets.get(i).onDetach();
				  }
				  m_gridCellWidgets.clear();
			  }
			  
			  int height = 1;
			  if (text.length > 0) {
				  for (int i = 0; i < text.length; ++i) {
					  final Element element = Element.as(item.getChild(i));
					  if (alignments != null && alignments[i] != null) {
						  element.getStyle().setTextAlign(alignments[i]);
					  }
					  if (widgets != null && widgets[i] != null) {
						  if (m_gridCellWidgets == null) m_gridCellWidgets = new ArrayList<GridCellWidget>();
						  // The wrapper adopts the widget and the widget's element is then moved
						  // into the cell; onAttach is called by hand only when the item is
						  // already on the page, otherwise the item's own onAttach does it later.
						  GridCellWidget widget = new GridCellWidget(widgets[i]);
						  m_gridCellWidgets.add(widget);
						  widgets[i].setWidth("100%");
						  widget.setWidth("100%");
						  element.removeAllChildren();
						  element.appendChild(widgets[i].getElement());
						  if (isAttached()) widget.onAttach();
						  element.setId(getId() == null ? getId() : "widget-column-" + i);
						  
						  // Only widget columns raise the height, e.g. heights {_, 3, 2} with
						  // widgets in columns 1 and 2 give 3.
						  height = Math.max(height, heights[i]);
					  } else {
						  // A null text is shown as blank.
						  final String s = text[i] == null ? "" : text[i];
						  element.setInnerText(s);
						  element.setId(getId() == null ? getId() : text[i] + "-column-" + i);
					  }
				  }
			  }
			  
			  m_minHeight = height;
			  
			  /* updating the image */
			  if (isFolder()) {
				  // Setting column 0 text replaced everything in the first cell, which is the
				  // image cell, so the folder image is put back in front of the text.
				  setFolderImage(m_folderImage);
			  }

			  item.getStyle().setColor(cssColor != null ? cssColor : "");

			  // The trailing cell carries no content and is marked presentational.
			  Roles.getPresentationRole().set(Element.as(item.getLastChild()));
		  }
		  
		  @Override
		  public void setText(String[] text, Style.TextAlign[] alignments, String cssColor) {
			  setText(text, alignments, cssColor, null, null);
		  }
		  
		  @Override
		  public void setTooltip(String tooltip) {
			  Tooltip.setTooltip(this, tooltip);
		  }

		  @Override
		  public String getText(int index) {
			  final Element item = DOM.getFirstChild(getElement());
			  // The trailing cell is not a column, so valid indexes run from 0 to the cell count
			  // minus two; anything else gives null.
			  if (index >= 0 && index < item.getChildCount() - 1) {
				  return Element.as(item.getChild(index)).getInnerText();
			  } else {
				  return null;
			  }
		  }

		  /**
		   * Utility method to find out where in the DOM, if at all, to physically add the
		   * provided {@link Item}.
		   * 
		   * @param insertBefore
		   * @param item
		   */
		  @Override
		  protected void addItemPhysically(int insertBefore, Tree.Item item) {
			  assert(item instanceof GridTree.Item);
			  
			  // Row groups are placed only when isTreeAttached reports true.
			  if (item.isTreeAttached()) {
				  int index;
				  
				  // A first child goes right after its parent's row group, or at 0 under the root,
				  // which has no row group in the table.
				  if (insertBefore == 0) {
					  if (this == m_tree.m_root) {
						  index = 0;
					  }
					  else {
						  index = m_tree.m_table.getWidgetIndex(this) + 1;
					  }
				  }
				  else {
					  /* we need to find the last child of the previous item */
					  Tree.Item temp = getItem(insertBefore - 1);
					  // Example: when inserting before child 2, if child 1's last child X has
					  // children Y and Z, the walk goes child 1, X, Z, and the new item lands
					  // right after Z's row group.
					  while (temp != null && temp.getItemCount() != 0) {
						  temp = temp.getItem(temp.getItemCount() - 1);
					  }
				  
					  assert(temp != null);

					  index = m_tree.m_table.getWidgetIndex(temp) + 1;
				  }

				  assert(index != -1);

				  addItemPhysically((Item) item, index);
			  }
		  }

		  /**
		   * Indents the first cell of the item's first row by 18 px per level, except that level-1
		   * leaves stay flush, e.g. level 3 gives 54 px. It inserts the row group and then each
		   * descendant in turn, and returns the index of the last one placed so the caller
		   * continues after the whole subtree.
		   */
		  private int addItemPhysically(Item item, int index) {
				Style style = item.getElement().getFirstChildElement()
								.getFirstChildElement().getStyle();
				int padding = item.getLevel() * 18;
				if(item.getLevel() == 1 && item.isLeaf())
					padding = 0;
				style.setPaddingLeft(padding, Style.Unit.PX);

			  m_tree.m_table.insert(item, index);

			  // A new row group is shown only when this parent is both expanded and visible.
			  item.setVisible(isExpanded() && isVisible());

			  for (int i = 0; i < item.getItemCount(); ++i) {
				  index = item.addItemPhysically((GridTree.Item) item.getItem(i), index + 1);
			  }

			  return index;
		  }
		  
		  @Override
		  protected void removeItemPhysically(Tree.Item item) {
			  assert(item instanceof GridTree.Item);

			  // Descendants are removed only when the item's own row group was found; each
			  // recursive call removes one row group and then that item's children.
			  final int index = m_tree.m_table.getWidgetIndex(item);
			  if (index != -1) {
				  m_tree.m_table.remove(index);
			  
				  for (int i = 0; i < item.getItemCount(); ++i) {
					  item.removeItemPhysically(item.getItem(i));
				  }
			  }
		  }

		  /**
		   * Utility method to physically expand or collapse a tree item.
		   * 
		   * @param expanded
		   */
		  @Override
		  public void expandPhysically(boolean expanded) {
			  // Only direct children are set here; Item.setVisible carries the change down, so
			  // descendants of collapsed children stay hidden.
			  final boolean visible = expanded && isVisible();

			  for (int i = 0; i < getItemCount(); ++i) {
				  getItem(i).setVisible(visible);
			  }
		  }

		  @Override
		  public void setVisible(boolean visible) {
			  super.setVisible(visible);
			  if (isFolder()) {
				  for (int i = 0; i < getItemCount(); ++i) {
					  getItem(i).setVisible(visible && isExpanded());
				  }
			  }
		  }

		  public int getMinHeight() {
			  return m_minHeight;
		  }
		  
		  /**
		   * Clamps to at least one row, e.g. 0 becomes 1. Rows from the second on are dropped, or
		   * one-cell rows are appended, until the TBODY has that many. Every first-row cell except
		   * the last spans all rows, so the extra rows stack under the last cell.
		   */
		  public void setHeight(int height) {
			  height = Math.max(height, 1);

			  if (height != m_height) {

				  while (DOM.getChildCount(getElement()) > height) {
					  // The first row always stays, because index 1 is removed each time.
					  DOM.getChild(getElement(), 1).removeFromParent();
				  }

				  while (DOM.getChildCount(getElement()) < height) {
					  final Element tr = DOM.createTR();
					  DOM.appendChild(tr, DOM.createTD());
					  DOM.appendChild(getElement(), tr);
				  }

				  final Element tr = DOM.getFirstChild(getElement());
				  for (int i = 0; i < DOM.getChildCount(tr) - 1; ++i) {
					  final TableCellElement td = TableCellElement.as(DOM.getChild(tr, i));
					  td.setRowSpan(height);
				  }

				  m_height = height;
			  }
		  }
		  
		  /**
		   * {@inheritDoc}
		   */
		  @Override
		  protected boolean expandOnDblClick() {
			  return false;
		  }
		  
		  /**
		 * {@inheritDoc}
		 */
		@Override
		protected void setAriaActiveDescendant() {
			  // The active descendant and its id both come from the first cell of the first row,
			  // the element getTextElement returns.
			  final Element item = DOM.getFirstChild(getElement());
			  final Element element = Element.as(item.getChild(0));
			  if (null != element) {
				  Roles.getTreeRole().setAriaActivedescendantProperty(getTextElement(), Id.of(getTextElement()));
			  }
		  }

		  /**
		 * {@inheritDoc}
		 */
		@Override
		protected void setAriaSelected(boolean selected) {
			  // Selection state goes on the first row, not on the TBODY, which is marked
			  // presentational.
			  Element e = Element.as(this.getElement().getChild(0));
			  Roles.getTreeitemRole().setAriaSelectedState(e, selected ? SelectedValue.TRUE : SelectedValue.FALSE);
		  }

		  /**
		 * {@inheritDoc}
		 */
		@Override
		protected void setAriaLevel(int level) {
			  Element e = Element.as(this.getElement().getChild(0));
			  Roles.getTreeitemRole().setAriaLevelProperty(e, level);
		  }

		  /**
		 * {@inheritDoc}
		 */
		@Override
		public Element getTextElement() {
			  final Element item = DOM.getFirstChild(getElement());
			  return Element.as(item.getChild(0));
		  }
		  
		@Override
		public void onDragEnd() {
		}
		
		@Override
		protected void onAttach() {
			super.onAttach();
			// Wrappers follow the item's attach so widgets inside cells receive attach events
			// while the item is on the page.
			if (m_gridCellWidgets != null) {
				for (int i = 0; i < m_gridCellWidgets.size(); ++i) m_gridCellWidgets.get(i).onAttach();
			}
		}
		
		protected void onDetach() {
			super.onDetach();
			if (m_gridCellWidgets != null) {
				for (int i = 0; i < m_gridCellWidgets.size(); ++i) m_gridCellWidgets.get(i).onDetach();
			}
		}
		
	};
	

	private static class TablePanel extends ComplexPanel
	  implements InsertPanel {
		  /**
		   * Kept as the table's first child, so the DOM position of each row group is one past its
		   * widget index.
		   */
		  private final Element m_cols = DOM.createColGroup();

		  public TablePanel() {
			  setElement(Document.get().createTableElement());
			  getElement().appendChild(m_cols);
			  Roles.getPresentationRole().set(getElement());
			  Roles.getPresentationRole().set(m_cols);
		  }
		  
		  /**
		   * Grows the column group to reach index and clamps the width to at least 1 px, e.g. 0
		   * becomes 1px.
		   */
		  public void setColumnSize(int index, int width) {
			  if (index >= m_cols.getChildCount()) {
				  setColumnCount(index + 1);
			  }

			  final TableColElement col = TableColElement.as(DOM.getChild(m_cols, index));
			  final int w = Math.max(width, 1);
			  col.setWidth(w + "px");
		  }
		  
		  private void setColumnCount(int count) {
			  while (m_cols.getChildCount() > count) {/* remove from last */
				  m_cols.getLastChild().removeFromParent();
			  }
			  
			  while (m_cols.getChildCount() < count) {/* append some */
				  m_cols.appendChild(DOM.createCol());
			  }
		  }
		  
		  /**
		   * Accepts only TBODY elements; any index at or past the end appends.
		   */
		  public void insert(Widget w, int beforeIndex) {
			  assert("tbody".equalsIgnoreCase(w.getElement().getTagName()));
			  w.removeFromParent();

			  if (beforeIndex >= getChildren().size()) {
				  getChildren().add(w);
				  DOM.appendChild(getElement(), w.getElement());
			  }
			  else {
				  getChildren().insert(w, beforeIndex);
				  DOM.insertChild(getElement(), w.getElement(), beforeIndex + 1); /* skip the leading colgroup element */
			  }

			  adopt(w);

			  final Element item = DOM.getFirstChild(w.getElement());/* the first row gives the column count */
			  // Columns only grow here, never shrink.
			  if (item.getChildCount() > m_cols.getChildCount()) {
				  setColumnCount(item.getChildCount());
			  }

		  }
	  }
	  
	  private final TablePanel 			m_table         	= new TablePanel();
	  /**
	   * Hidden root whose row group is never added to m_table.
	   */
	  private final GridTree.Item       m_root;
	  private boolean                   m_itemSeparatorEnabled = false;
	  


	  /**
	   * Default constructor for {@link GridTree}.
	   * 
	   * @wbp.parser.constructor
	   */
	  public GridTree() {
		  this(true);
	  }

	  /**
	   * Constructor for {@link GridTree} that enables node images when {@code showNodeImage }
	   * is <code>true</code>.
	   * 
	   * @param showNodeImage
	   */
	  public GridTree(boolean showNodeImage) {
		  this(DEFAULT_RESOURCES, showNodeImage);
	  }

	  public GridTree(Tree.Resources resources) {
		  this(resources, true);
	  }

	  /**
	   * Constructor for {@link GridTree}.
	   * 
	   * @param resources
	   * @param showNodeImage
	   */
	  public GridTree(Tree.Resources resources, boolean showNodeImage) {
		  super(resources, showNodeImage);
		  addStyleName(STYLENAME);

		  /* dummy root item -- not visible */
		  m_root = new GridTree.Item(this);
		  m_root.setRoot();
		  // The table panel is the tree's content; item row groups join it as items are attached.
		  setWidget(m_table);
	  }
	  
	  public void setColumnSize(int index, int width) {
		  m_table.setColumnSize(index, width);
	  }
	  
	  /**
	   * Items of other tree types are ignored.
	   */
	  public void setItemHeight(Tree.Item item, int height) {
		  if (item instanceof GridTree.Item) {
			  ((GridTree.Item)item).setHeight(height);
		  }
	  }
	  
	  public void setItemSeparatorEnabled(boolean enabled) {
		  m_itemSeparatorEnabled = enabled;
		  // Toggles the ShowSeparators style on the tree element.
		  setStyleName("ShowSeparators", m_itemSeparatorEnabled);
	  }

	  public boolean isItemSeparatorEnabled() {
		  return m_itemSeparatorEnabled;
		}
	  
	  @Override
	  public Tree.Item createItem() {
		  return new GridTree.Item(this);
	  }

	  @Override
	  public Tree.Item getRoot() {
		  return m_root;
	  }
}
