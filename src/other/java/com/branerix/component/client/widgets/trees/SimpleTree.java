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

/**
 * A {@link Tree} implementation based on <code>div</code> elements.
 * 
 */
public class SimpleTree extends Tree {

  /**
   * The CSS style name used for this class.
   */
  private static final String STYLENAME = "SimpleTree";

  /**
   * The root element of this tree.
   */
  private final Item m_root;

  /**
   * Creates a simple tree.
   * 
   * The tree is created using the default resources and shows node images.
   */
  public SimpleTree() {
    this(true);
  }

  /**
   * Creates a simple tree.
   * 
   * The tree is created using the default resources.
   * 
   * @param showNodeImage
   *          <code>true</code> to show node images
   */
  public SimpleTree(boolean showNodeImage) {
    this(DEFAULT_RESOURCES, showNodeImage);
  }

  /**
   * Creates a simple tree.
   * 
   * @param resources
   *          the resources to be used for the tree
   * @param showNodeImage
   *          <code>true</code> to show node images
   */
  public SimpleTree(Resources resources, boolean showNodeImage) {
    super(resources, showNodeImage);
    addStyleName(STYLENAME);

    m_root = new Item(this);
    m_root.setRoot();
    adopt(m_root);

    // Only the root's children container is placed in the tree element. The root's own element,
    // with its image and label, is never put into the DOM, so the root shows no row of its own.
    getElement().appendChild(m_root.m_children);
  }

  @Override
  public Tree.Item createItem() {
    return new Item(this);
  }

  @Override
  protected void onAttach() {
    super.onAttach();
    // Children attach after the tree itself.
    m_root.onAttach();
  }

  @Override
  protected void onDetach() {
    // Detaching runs in the reverse order of attaching: the items go before the tree.
    m_root.onDetach();
    super.onDetach();
  }

  @Override
  public Tree.Item getRoot() {
    return m_root;
  }

  /**
   * The tree item used by {@link SimpleTree}.
   */
  @SuppressWarnings("synthetic-access")
  public static class Item extends Tree.Item {
    
    /**
     * The CSS class name of headers
     */
    private static final String STYLENAME_HEADER = "Header";

    /**
     * The tree the item is in.
     */
    private final SimpleTree m_tree;

    /**
     * The <code>div</code> element containing the children of this item.
     */
    private final Element m_children = DOM.createDiv();

    /**
     * The label element holding the text.
     */
    private final Element m_label = DOM.createLabel();

    /**
     * The image belonging to the item.
     */
    private final Image m_image = new Image();

    /**
     * The optional node image.
     */
    private Element m_nodeImage = null;

    /**
     * <code>true</code> if the node is a header.
     */
    private boolean m_isHeader = false;

    /**
     * A flag indicating whether the children have been fetched or not. This is
     * required for a lazy loading.
     */
    private boolean m_isFetched = false;

    /**
     * Constructor.
     */
    protected Item(SimpleTree tree) {
      super(DOM.createDiv(), tree);
      m_tree = tree;

      Element container = DOM.createDiv();
      container.setClassName("Container");
      container.appendChild(m_image.getElement());
      // Hidden until setImage is given a non-null image.
      m_image.setVisible(false);
      com.google.gwt.resources.client.ImageResource res = m_tree.getResources().icnFile();
      setImage(res);
      container.appendChild(m_label);
      getElement().appendChild(container);

      m_children.setClassName("Children");
      getElement().appendChild(m_children);

      // Children start collapsed; expandPhysically toggles this display value.
      m_children.getStyle().setDisplay(Style.Display.NONE);

      // Give the children an ARIA group role.
      Roles.getGroupRole().set(m_children);

      // Give the text element a tree item role.
      Roles.getTreeitemRole().set(getTextElement());
    }

    @Override
    public void setId(String id) {
      super.setId(id);

      // Derived ids follow the item id, e.g. "node1" gives "node1-image", "node1-label" and
      // "node1-children".
      m_image.getElement().setId(id + "-image");
      m_label.setId(id + "-label");
      m_children.setId(id + "-children");
    }

    @Override
    public Element getTextElement() {
      return m_label;
    }

    /**
     * Set whether the item is a header or not. This method throws an
     * <code>UnsupportedOperationException</code> if the item is a folder.
     * 
     * @param header
     *          <code>true</code> if the item is supposed to be converted to a
     *          header; <code>false</code> if the item must not be a header
     */
    public void setHeader(boolean header) {
      // Folders cannot become headers, and addItem refuses children for headers, so a header never
      // holds children.
      if (isFolder()) {
        throw new UnsupportedOperationException();
      }

      m_isHeader = header;
      setStyleName(STYLENAME_HEADER, header);
    }

    /**
     * Get whether a given item is a header.
     * 
     * @return <code>true</code> if the item is a header; <code>false</code> if
     *         it is not
     */
    public boolean isHeader() {
      return m_isHeader;
    }

    @Override
    public boolean isSelectable() {
      // We can select everything except headers.
      return !isHeader();
    }

    @Override
    protected void setFolderImage(Widget image) {
      // Compares element identity; passing the same image again leaves the DOM untouched.
      if (m_nodeImage != image.getElement()) {
        // Remove the old image
        if (m_nodeImage != null) {
          m_nodeImage.removeFromParent();
        }

        // Add the new image (we assume the old one was removed).
        m_nodeImage = image.getElement();
        getElement().insertFirst(m_nodeImage);
      }
    }

    /**
     * Add the child item. The child must be a <code>SimpleTree.Item</code>. This
     * method throws an <code>UnsupportedOperationException</code> if the tree
     * item is a header.
     * 
     * @param item
     *          the child item to add to this item's children
     */
    @Override
    public void addItem(Tree.Item item) {
      // Children must be SimpleTree items because addItemPhysically and removeItemPhysically use
      // their m_children container.
      if (!(item instanceof Item) || isHeader()) {
        throw new UnsupportedOperationException();
      }

      super.addItem(item);
    }

    @Override
    public void setImage(com.google.gwt.resources.client.ImageResource image) {
      if (image != null) {
        m_image.setUrl(image.getSafeUri());
      }
      m_image.setVisible(image != null);

      Roles.getPresentationRole().set(m_image.getElement());
    }

    @Override
    public void setText(String[] text, Style.TextAlign[] alignments, String cssColor) {
      // Only the first text column is used and alignments are ignored. A null color clears the
      // inline color.
      m_label.setInnerText(text[0] == null ? "" : text[0]);
      getElement().getStyle().setColor(cssColor != null ? cssColor : "");
    }
    
    /**
     * Sets tree item text.
     * 
     * @param text item text
     */
    public void setText(final String text)
    {
      m_label.setInnerText(text);
    }

    /**
     * Gets tree item text.
     * 
     * @return text
     */
    public String getText()
    {
      return m_label.getInnerText();
    }

    /**
     * Sets tooltip for tree item.
     * 
     * @param tooltip
     *          tooltip for tree item
     */
    @Override
    public void setTooltip(final String tooltip)
    {
      Tooltip.setTooltip(this, tooltip);
    }

    @Override
    public String getText(int index) {
      assert index == 0;
      // Only index 0 exists. This reads the label's first text node; an empty label has no
      // child node and gives an empty string.
      Node first = m_label.getFirstChild();
      return first == null ? "" : first.getNodeValue();
    }

    @Override
    protected void onAttach() {
      super.onAttach();
      for (int i = 0; i < getItemCount(); ++i) {
        // Skips children that are already attached, so none is attached twice.
        if (!getItem(i).isAttached()) {
          getItem(i).onAttach();
        }
      }
    }

    @Override
    protected void onDetach() {
      for (int i = 0; i < getItemCount(); ++i) {
        getItem(i).onDetach();
      }
      super.onDetach();
    }

    @Override
    protected void addItemPhysically(final int insertBefore, final Tree.Item item) {
      assert item instanceof Item;

      // Each child occupies two DOM nodes: its element and its children container.
      Node refChild = null;
      // Child index i maps to DOM position 2 * i, e.g. insertBefore 3 gives node 6. A negative or
      // past-the-end index leaves refChild null, which appends at the end.
      int beforePos = insertBefore;
      if (beforePos >= 0) {
        beforePos *= 2;
        if (beforePos < m_children.getChildNodes().getLength()) {
          refChild = m_children.getChild(beforePos);
        }
      }

      // The element goes first, then its children container, so each child's pair of nodes stays
      // adjacent and in order.
      m_children.insertBefore(item.getElement(), refChild);
      m_children.insertBefore(((Item)item).m_children, refChild);
      m_tree.adopt(item);
    }

    @Override
    protected void removeItemPhysically(final Tree.Item item) {
      assert item instanceof Item;

      // The DOM nodes are removed even if orphaning throws.
      try {
        m_tree.orphan(item);
      } finally {
        m_children.removeChild(item.getElement());
        m_children.removeChild(((Item)item).m_children);
      }
    }

    @Override
    public void expandPhysically(boolean expanded) {
      // An empty value falls back to the stylesheet's display.
      m_children.getStyle().setProperty("display",
          expanded ? "" : "none");
    }

    /**
     * Gets whether the item is fetched or not.
     * 
     * @return {@code true} if the item is fetched; {@code false} otherwise
     */
    public boolean isFecthed() {
      return m_isFetched;
    }

    /**
     * Mark the item as fetched.
     */
    public void markAsFetched() {
      m_isFetched = true;
    }

    @Override
    public void onBrowserEvent(Event event) {
      switch (event.getTypeInt()) {
        // A double-click on a leaf is swallowed; on a folder it goes to the base handling.
        case Event.ONDBLCLICK:
          if (!isFolder()) {
            return;
          }
          break;
        case Event.ONCLICK:
          if (!isFolder()) {
            // A single click on a leaf activates it. With CTRL held, the base handling is skipped.
            m_tree.onItemActivated(this);

            // If CTRL is pressed, we do nothing on top of that.
            if (event.getCtrlKey()) {
              return;
            }
          }
          break;
      }

      super.onBrowserEvent(event);
    }
  }
}
