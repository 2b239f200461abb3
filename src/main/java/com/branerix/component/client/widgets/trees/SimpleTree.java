/*
 * Renders a tree as nested DIVs. Each item's DIV holds a container with an image and a label, and
 * each item also has a children DIV. Once the item is added to a parent, that children DIV sits
 * right after the item's DIV inside the parent's children DIV. Expansion shows or hides the
 * children DIV, and attach and detach pass from the tree to the root and from each item to its
 * children. The root contributes only its children DIV to the tree element. Header items are
 * leaves that cannot be selected or take children.
 */
package com.branerix.component.client.widgets.trees;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.widgets.Tooltip;

public class SimpleTree extends Tree {
	  public static class Item
	  extends Tree.Item {
		  private static final String   STYLENAME_HEADER = "Header";

		  private final SimpleTree      m_tree;
		  /**
		   * Holds the DIV and children DIV pairs of the child items; it starts inside this item's
		   * DIV but moves into the parent's children DIV when this item is added.
		   */
		  private final Element         m_children          	= DOM.createDiv();
		  private final Element         m_label             	= DOM.createLabel();
		  private final Image           m_image             	= new Image();
		  private boolean               m_isHeader         	= false;
		  /**
		   * Only goes from false to true, through markAsFetched.
		   */
		  private boolean				m_isFetched 		= false;
		  private Element				m_nodeImage			= null;/* presentational node image, placed in the item div */

		  /**
		   * The image starts hidden and is shown only if the resources supply a file icon; the
		   * children DIV starts collapsed.
		   */
		  protected Item(SimpleTree tree) {
			  super(DOM.createDiv(), tree);

			  m_tree = tree;

			  Element container = DOM.createDiv();

			  container.setClassName("Container");
			  container.appendChild(m_image.getElement());
			  m_image.setVisible(false);
			  ImageResource res;
			  
			  res = m_tree.getResources().icnFile();

			  setImage(res);
			  container.appendChild(m_label);

			  getElement().appendChild(container);

			  m_children.setClassName("Children");
			  getElement().appendChild(m_children);
			  m_children.getStyle().setDisplay(Style.Display.NONE);

			  Roles.getGroupRole().set(m_children);
			  Roles.getTreeitemRole().set(getTextElement());
		  }
		  
		  /**
		   * {@inheritDoc}
		   */
		  public void setId(String id) {
			  super.setId(id);
			  m_image.getElement().setId(id + "-image");
			  m_label.setId(id + "-label");
			  m_children.setId(id + "-children");
		  }

		  @Override
		  public Element getTextElement() {
			  return m_label;
		  }

		  public void setHeader(boolean header) {
			// Only leaves can be headers; a folder throws.
			if(isFolder())
				throw new UnsupportedOperationException();
			  m_isHeader = header;
			  setStyleName(STYLENAME_HEADER, header);
		  }
		  
		  public boolean isHeader() {
			  return m_isHeader;
		  }
		  
		  @Override
		  public boolean isSelectable() {
			  return !isHeader();
		  }
		  
		  @Override
		  protected void setFolderImage(Widget image) {
			  // Replaces any earlier node image and places the new one first in the item DIV,
			  // ahead of the container.
			  if (m_nodeImage != image.getElement()) {
				  if (m_nodeImage != null) {
						m_nodeImage.removeFromParent();
				  }
				  m_nodeImage = image.getElement();
				  getElement().insertFirst(m_nodeImage);
			  }
		  }
		  

		  @Override
		  public void addItem(Tree.Item item) {
	          // Headers, and items from other tree types, cannot take children.
	          if(item instanceof SimpleTree.Item && !isHeader())
	        	  super.addItem(item);
	          else
	        	  throw new UnsupportedOperationException();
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
		  public void setText(String[] text, Style.TextAlign[] alignments, String cssColor) {
			  // Only the first text is shown; the color is set on the whole item DIV.
			  final String s = text[0] == null ? "" : text[0];/* null text as blank */
			  m_label.setInnerText(s);

			  getElement().getStyle().setColor(cssColor != null ? cssColor : "");
		  }
		  
		  public void setText(String text) {
			  m_label.setInnerText(text);
		  }
		  
		  public String getText() {
			  return m_label.getInnerText();
		  }
		  
		  
		  @Override
		  public void setTooltip(String tooltip) {
			  Tooltip.setTooltip(this, tooltip);
		  }

		  /**
		   * {@inheritDoc}
		   */
		  @Override
		  public String getText(int index) {
			  assert index == 0;
			  // Reads the label's first text node, or "" when the label has none.
			  return m_label.getFirstChild() == null ? "" : m_label.getFirstChild().getNodeValue();
		  }
		  
		  @Override
		  protected void onAttach() {
			  super.onAttach();

			  // Children that are already attached are skipped so none is attached twice.
			  for (int i = 0; i < getItemCount(); ++i) {
				  if (!getItem(i).isAttached()) {
					  getItem(i).onAttach();
				  }
			  }
		  }
		  
		  /**
		   * {@inheritDoc}
		   */
		  @Override
		  protected void onDetach() {
			  // Children are detached before the item itself, the reverse of onAttach.
			  for (int i = 0; i < getItemCount(); ++i) {
				  getItem(i).onDetach();
			  }

			  super.onDetach();
		  }
		  
		  
		  @Override
		  protected void addItemPhysically(int insertBefore, Tree.Item item) {
			  assert(item instanceof SimpleTree.Item);

			  Node refChild = null;
			  // Each child takes two nodes, its DIV and its children DIV, so child index 2 maps to
			  // node 4. A negative index or one past the end appends.
			  if(insertBefore >= 0) {
				  insertBefore *= 2;/* we have label/children pairs */
				  if(insertBefore < m_children.getChildNodes().getLength())
					  refChild = m_children.getChild(insertBefore);
			  }

			  m_children.insertBefore(item.getElement(), refChild);
			  m_children.insertBefore(((SimpleTree.Item) item).m_children, refChild);

			  m_tree.adopt(item);
		  }

		  
		  /**
		   * {@inheritDoc}
		   */
		  @Override
		  protected void removeItemPhysically(Tree.Item item) {
			  assert(item instanceof Item);

			  // The DOM nodes are removed in finally, so they leave the page even if orphan
			  // throws.
			  try {
				  m_tree.orphan(item);
			  } finally {
				  m_children.removeChild(item.getElement());
				  m_children.removeChild(((SimpleTree.Item) item).m_children);
			  }
		  }

		  
		  /**
		   * {@inheritDoc}
		   */
		  @Override
		  public void expandPhysically(boolean expanded) {
			  // An empty display value restores the stylesheet setting.
			  m_children.getStyle().setProperty("display", expanded ? "" : "none");
		  }

		  
		  /**
		   * @return the m_isFetched
		   */
		  public boolean isFecthed() {
		    return m_isFetched;
		  }

		  
		  /**
		   * Set the fetched status to be true
		   */
		  public void markAsFetched() {
		    m_isFetched = true;
		  }
		  

		  /**
		   * {@inheritDoc}
		   */
		  @Override
		  public void onBrowserEvent(Event event) {
			  switch(event.getTypeInt()) {
			  case Event.ONCLICK:
				  // leaves are activated on click; ctrl+click stops here
				  if(!isFolder()) {
					  m_tree.onItemActivated(this);
					  if(event.getCtrlKey()) {
						  return;
					  }
				  }
			  break;
			  case Event.ONDBLCLICK:
				  // Double clicks on leaves are swallowed, while folders pass them to the base
				  // handler.
				  if(!isFolder()) {
					  return;
				  }
			  break;
			  }
			  super.onBrowserEvent(event);
		  }

		
		  @Override
		public void onDragEnd() {}
	}

	private static final String STYLENAME = "SimpleTree";

	private final Item m_root;

	/**
	 * SimpleTree constructor.
	 */
	public SimpleTree() {
		this(true);
	}

	/**
	 * SimpleTree constructor with node image visibility option.
	 * 
	 * @param showNodeImage
	 */
	public SimpleTree(boolean showNodeImage) {
		this(DEFAULT_RESOURCES, showNodeImage);
	}

	/**
	 * SimpleTree constructor with custom option.
	 * 
	 * @param resources
	 * @param showNodeImage
	 */
	public SimpleTree(Tree.Resources resources, boolean showNodeImage) {
		super(resources, showNodeImage);
		addStyleName(STYLENAME);

		// The root's own DIV never enters the page; only its children DIV goes into the tree
		// element, so top-level items appear with no root label.
		m_root = new Item(this);
		m_root.setRoot();

		adopt(m_root);
		getElement().appendChild(m_root.m_children);
	}

	@Override
	public Item createItem() {
		return new Item(this);
	}
	
	
	@Override
	protected void onAttach() {
		super.onAttach();
		// The root attaches after the tree does and detaches before it.
		m_root.onAttach();
	}

	@Override
	protected void onDetach() {
		m_root.onDetach();
		super.onDetach();
	}
	

	@Override
	public Tree.Item getRoot() {
		return m_root;
	}
}
