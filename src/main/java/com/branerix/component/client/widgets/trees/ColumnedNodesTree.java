package com.branerix.component.client.widgets.trees;

import com.google.gwt.aria.client.Id;
import com.google.gwt.aria.client.Roles;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.widgets.Tooltip;

/**
 * A widget to display columned nodes using hierarchical folder structure.
 * 
 * Nodes can contain {@code Tree.Item} as {@link #addItem(Item)} is overridden.
 * 
 * It is possible to highlight {@code Header} item. Header items can be only direct children of
 * {@code ColumnedNodesTree}. Header items don't deliver any events.
 * 
 * Drag and drop operations are not supported.
 */
public class ColumnedNodesTree
        extends Tree
{
    
    /** Style name of this tree. */
    private static final String STYLENAME = "ColumnedNodesTree";
    
    /**
     * Extended Item to display formatted text
     */
    public static class Item
            extends Tree.Item
    {
        
        /**
         * Style name of header item.
         */
        private static final String STYLENAME_HEADER = "Header";
        
        /** Tree to which item belongs to. */
        private final ColumnedNodesTree m_tree;
        
        /**
         * {@code Element} in item represented as {@code <TR>}.<br>
         * Contains an empty TD and a {@code <TD colspan=255>} which contains
         * another table displayed using {@link #m_tbody}.
         */
        private final Element m_children = DOM.createTR();
        
        /**
         * Table body of the tree item. Display of {@link #m_children}.
         */
        private final Element m_tbody = DOM.createTBody();
        
        /**
         * Clear image or image, if provided.
         */
        private final Image m_image = new Image();
        
        /**
         * Usage of this Node as header.
         */
        private boolean m_isHeader = false;
        
        /**
         * Maximum number of columns.
         */
        private int m_maxColumns = 1;
        
        /**
         * Initialize item.
         * 
         * @param tree
         *            tree to which this item will belong.
         */
        protected Item(ColumnedNodesTree tree)
        {
            // The item's own element is one TR: arrow TD, image TD, one TD per text column, then a
            // trailing TD. Its children live in the separate TR m_children, which the parent
            // inserts directly after this row.
            super(DOM.createTR(), tree);
            
            // Tree-element
            m_tree = tree;
            
            // Cell for the folder image
            Element arrowCell = DOM.createTD();
            getElement().appendChild(arrowCell);
            
            // Placeholder for an image
            Element imgCell = DOM.createTD();
            imgCell.appendChild(m_image.getElement());
            m_image.setVisible(false);
            getElement().appendChild(imgCell);
            
            // Cell spanning the remaining columns, holding the children table
            TableCellElement td = DOM.createTD().cast();
            final int MAX_COLUMN_COUNT = 254;
            // A colspan of 255 lets the nested children table span every column of the rows above.
            // The empty TD before it indents children by one column, under the arrow cell.
            td.setColSpan(MAX_COLUMN_COUNT + 1);
            
            // Move the table into the cell
            Element table = DOM.createTable();
            table.appendChild(m_tbody);
            td.appendChild(table);
            
            // This is the subpanel for tree-leaves
            m_children.appendChild(DOM.createTD());
            m_children.appendChild(td);
            // Children stay hidden until expandPhysically(true).
            m_children.getStyle().setDisplay(Style.Display.NONE);
            
            // End the grid
            getElement().appendChild(DOM.createTD());
            
            // Needed for accessibility support
            Roles.getGroupRole().set(m_children);
            Roles.getGroupRole().set(m_tbody);
            Roles.getPresentationRole().set(table);
            Roles.getPresentationRole().set(td);
            
            // Hide image containers
            Roles.getPresentationRole().set(arrowCell);
            Roles.getPresentationRole().setAriaHiddenState(arrowCell, true);
            Roles.getPresentationRole().set(imgCell);
            Roles.getPresentationRole().setAriaHiddenState(imgCell, true);
        }
        
        @Override
        public void setId(String id)
        {
            super.setId(id);
            
            // modify image and children
            Element expandImage = getElement().getFirstChildElement();
            if (expandImage != null)
            {
                // The first child is the arrow cell. Example: id "n1" gives "n1-folderimage",
                // "n1-image" and "n1-children".
                expandImage.setId(id + "-folderimage");
            }
            m_image.getElement().setId(id + "-image");
            m_children.setId(id + "-children");
        }
        
        /**
         * Changes header usage.
         * 
         * Node must be leaf, so that it is possible to set header property.
         * 
         * @param header
         *            set header or remove it.
         */
        public void setHeader(boolean header)
        {
            // Only leaves can become headers. Once an item is a header, addItem refuses children,
            // so it stays a leaf.
            if (isFolder())
            {
                throw new UnsupportedOperationException();
            }
            
            // Set style
            m_isHeader = header;
            setStyleName(STYLENAME_HEADER, header);
            
            Roles.getPresentationRole().setAriaHiddenState(getElement(), header);
        }
        
        /**
         * Returns whether this item is header.
         * 
         * @return whether this item is header.
         */
        public boolean isHeader()
        {
            return m_isHeader;
        }
        
        /**
         * Set up maximum number of columns.
         * 
         * @param maxColumns
         *            number of columns.
         */
        public void setMaxColumns(int maxColumns)
        {
            m_maxColumns = maxColumns;
        }
        
        @Override
        public boolean isSelectable()
        {
            return !isHeader();
        }
        
        @Override
        protected void setFolderImage(Widget image)
        {
            // Put it inside first TD in current item
            Element td = DOM.getFirstChild(getElement());
            Element child = DOM.getFirstChild(td);
            
            if (child != image.getElement())
            {
                if (child != null)
                {
                    child.removeFromParent();
                }
                
                td.appendChild(image.getElement());
            }
        }
        
        /**
         * Override to it restrict adding only new children of this type. Header items cannot have
         * children.
         */
        @Override
        public void addItem(Tree.Item item)
        {
            // Children must be of this Item type so that addItemPhysically can reach their
            // m_children row. Headers take no children at all.
            if (item instanceof ColumnedNodesTree.Item && !isHeader())
            {
                super.addItem(item);
            }
            else
            {
                throw new UnsupportedOperationException();
            }
        }
        
        /**
         * Adds the image in the left column.
         * 
         * @param image
         *            Image that will be placed as left image. {@code null} or empty reference
         */
        @Override
        public void setImage(ImageResource image)
        {
            // Update image
            if (image != null)
            {
                // A null image only hides the Image and keeps its previous URL.
                m_image.setUrl(image.getSafeUri());
            }
            m_image.setVisible(image != null);
        }
        
        /**
         * Adds the corresponding columned text.
         * 
         * @param text
         *            text to be shown. Strings set to {@code null} are replaced with empty strings.
         *            Array of strings.
         * @param alignments
         *            Array of {@code textAlign} of the columned texts.
         * @param cssColor
         *            CSS text color.
         */
        @Override
        public void setText(String[] text, Style.TextAlign[] alignments, String cssColor)
        {
            // The row holds 3 + text.length cells: two leading cells, the text cells, and the
            // trailing cell. text must be non-null. If alignments is given, it must be at least as
            // long as text.
            Element item = getElement();
            
            // Remove excessive elements
            while (item.getChildCount() > 3 + text.length)
            {
                // Excess cells are removed from the end, which also drops the old trailing cell.
                // The new last cell then serves as the trailing one.
                item.getLastChild().removeFromParent();
            }
            
            // Inject missing TDs
            while (item.getChildCount() < 3 + text.length)
            {
                Element td = DOM.createTD();
                // Cells are inserted before the last one, so the trailing cell always stays last.
                item.insertBefore(td, item.getLastChild());
            }
            
            if (m_isHeader && isDelimiter(text))
            {
                // Add line separator
                TableCellElement td = item.getChild(2).cast();
                // The single delimiter cell spans m_maxColumns columns and holds only an HR, so it
                // reads as one line across the row.
                td.setColSpan(m_maxColumns);
                td.removeAllChildren();
                td.appendChild(Document.get().createHRElement());
                td.setId(getId() + "-column-0");
            }
            else
            {
                // Create updated text
                for (int i = 0; i < text.length; i++)
                {
                    String addText = (text[i] == null) ? "" : text[i];
                    
                    // Make TD and change implementation
                    Element element = Element.as(item.getChild(2 + i));
                    if (alignments != null && alignments[i] != null)
                    {
                        element.getStyle().setTextAlign(alignments[i]);
                    }
                    // setInnerText keeps markup in the text from being parsed as HTML.
                    element.setInnerText(addText);
                    
                    element.setId(getId() + "-column-" + i);
                }
                
                // Create missing columns
                for (int i = text.length; i < m_maxColumns; i++)
                {
                    Element td = DOM.createTD();
                    td.setId(getId() + "-column-" + i);
                    item.insertBefore(td, item.getLastChild());
                }
                
                /**
                 * Only the value in the first treeNode has a role. If two nodes have the same
                 * role=treeitem then only the first one is announced. For the others addition
                 * context is announced.
                 * 
                 * Label is set by the browser based on the treeitem's content.
                 */
                Roles.getTreeitemRole().set(getTextElement());
            }
            
            // Empty image text
            Element.as(item.getLastChild()).setInnerText("");
            
            // Set text CSS color
            item.getStyle().setColor((cssColor != null) ? cssColor : "");
        }
        
        /**
         * Returns whether provided text represents delimiter. Delimiter is textual representation of
         * string consisting of same repeated characters.
         * 
         * @param textList
         *            list of text strings.
         * @return whether provided text represents delimiter.
         */
        private boolean isDelimiter(String[] textList)
        {
            // Check that only 1 string
            if (textList.length != 1)
            {
                // Only a single string can be a delimiter.
                return false;
            }
            
            // Strings must consist of one repeated character. An empty string stays a delimiter,
            // and null counts as empty.
            if (textList[0] != null && !textList[0].isEmpty())
            {
                // Borrow it from a potential delimiter
                String text = textList[0];
                // The string here is not empty, so charAt(0) exists.
                Character firstChar = text.charAt(0);
                
                // Check for not identical characters
                for (int j = 0; j < text.length(); j++)
                {
                    if (firstChar.charValue() != text.charAt(j))
                    {
                        return false;
                    }
                }
            }
            
            return true;
        }
        
        @Override
        public void setTooltip(String tooltip)
        {
            Tooltip.setTooltip(this, tooltip);
        }
        
        @Override
        public String getText(int index)
        {
            Element item = getElement();
            
            // Get corresponding text column without surrounding image columns
            if (index >= 0 && index < item.getChildCount() - 2)
            {
                // Index 0 maps to child 2, the first text cell. An emptied cell, or a delimiter
                // cell whose first child is the HR element, yields null.
                Node node = item.getChild(2 + index).getFirstChild();
                if (node != null)
                {
                    return node.getNodeValue();
                }
            }
            
            return null;
        }
        
        @Override
        protected void onAttach()
        {
            // The item is attached before its children. Children already attached are skipped, so
            // no child is attached twice.
            super.onAttach();
            
            // Attach also children that need it
            for (int i = 0; i < getItemCount(); i++)
            {
                if (!getItem(i).isAttached())
                {
                    getItem(i).onAttach();
                }
            }
        }
        
        @Override
        protected void onDetach()
        {
            // Detach all children
            for (int i = 0; i < getItemCount(); i++)
            {
                // Children are detached before the item itself, the reverse of onAttach, and
                // without checking whether they are attached.
                getItem(i).onDetach();
            }
            
            super.onDetach();
        }
        
        @Override
        protected void addItemPhysically(int insertBefore, com.branerix.component.client.widgets.trees.Tree.Item item)
        {
            assert item instanceof ColumnedNodesTree.Item;
            
            Node refChild = null;
            if (insertBefore >= 0)
            {
                // Each child takes two tbody rows, its own row and its children row. Example:
                // position 1 maps to row 2. A negative or out-of-range position leaves refChild
                // null, which appends the rows at the end.
                insertBefore *= 2; // item row + children row
                
                if (insertBefore < m_tbody.getChildNodes().getLength())
                {
                    refChild = m_tbody.getChild(insertBefore);
                }
            }
            
            // The item row goes in first, then its children row before the same reference, so the
            // children row always directly follows its item.
            m_tbody.insertBefore(item.getElement(), refChild);
            m_tbody.insertBefore(((ColumnedNodesTree.Item)item).m_children, refChild);
            
            // Adopted only after both rows are in the tbody.
            m_tree.adopt(item);
        }
        
        @Override
        protected void removeItemPhysically(com.branerix.component.client.widgets.trees.Tree.Item item)
        {
            assert item instanceof ColumnedNodesTree.Item;
            
            try
            {
                // The rows are removed in finally, so the DOM is cleaned up even if orphan throws.
                m_tree.orphan(item);
            }
            finally
            {
                m_tbody.removeChild(item.getElement());
                m_tbody.removeChild(((ColumnedNodesTree.Item)item).m_children);
            }
        }
        
        @Override
        public void expandPhysically(boolean expanded)
        {
            // An empty display value restores the row's default table display.
            m_children.getStyle().setProperty("display", expanded ? "" : "none");
        }
        
        @Override
        public Element getTextElement()
        {
            // Get the first text column
            Element item = getElement();
            // The third cell is the first text column. It carries the treeitem role and is the
            // active-descendant target.
            return Element.as(item.getChild(2));
        }
        
        @Override
        protected void setAriaActiveDescendant()
        {
            // Ignore header items
            if (getTextElement() != null && !isHeader())
            {
                // Header rows are never announced as the active descendant.
                Roles.getTreeRole().setAriaActivedescendantProperty(getTextElement(), Id.of(getTextElement()));
            }
        }
        
        @Override
        public void onDragEnd()
        {
            // Drag and drop is not supported
        }
        
    }
    
    /**
     * Root item holding all nodes of the tree.
     */
    private final ColumnedNodesTree.Item m_root;
    
    /**
     * Initialize columned nodes tree.
     * 
     * This item contains the entire tree and is the base line.
     * 
     * Initializes resources with {@link #DEFAULT_RESOURCES}.
     * 
     * Sets whether to show nodes image ({@code showNodeImage == true)}.
     */
    public ColumnedNodesTree()
    {
        this(true);
    }
    
    /**
     * Initialize columned nodes tree.
     * 
     * Base item contains the entire tree on which all functionality will be called. Base item is
     * marked as root.
     * 
     * Sets whether to show nodes image ({@code showNodeImage == true)}.
     * 
     * @param resources
     *            Resources bundle.
     */
    public ColumnedNodesTree(Resources resources)
    {
        this(resources, true);
    }
    
    /**
     * Initialize columned nodes tree.
     * 
     * This item contains the entire tree and is the base line.
     * 
     * Initializes resources with {@link #DEFAULT_RESOURCES}.
     * 
     * @param showNodeImage
     *            whether to show image at the left column.
     */
    public ColumnedNodesTree(boolean showNodeImage)
    {
        this(DEFAULT_RESOURCES, showNodeImage);
    }
    
    /**
     * Initialize columned nodes tree.
     * 
     * Base line of the entire tree is defined as root item.
     * 
     * @param resources
     *            Resources bundle.
     * @param showNodeImage
     *            whether to show image at the first column.
     */
    public ColumnedNodesTree(Resources resources, boolean showNodeImage)
    {
        super(resources, showNodeImage);
        addStyleName(STYLENAME);
        
        // Create base node, required for getItem(n) to work
        m_root = new ColumnedNodesTree.Item(this);
        // The root's own TR is never put into the document. Only its tbody is, so top-level items
        // appear as plain rows of the tree's table.
        m_root.setRoot();
        
        adopt(m_root);
        Element table = DOM.createTable();
        table.appendChild(m_root.m_tbody);
        getElement().appendChild(table);
        
        Roles.getPresentationRole().set(table);
    }
    
    @Override
    public Tree.Item createItem()
    {
        // Returns this Item type so that the instanceof check in addItem accepts created items.
        return new ColumnedNodesTree.Item(this);
    }
    
    @Override
    protected void onAttach()
    {
        super.onAttach();
        // The root is attached after the tree and detached before it, keeping the order used by
        // each item.
        m_root.onAttach();
    }
    
    @Override
    protected void onDetach()
    {
        m_root.onDetach();
        super.onDetach();
    }
    
    /**
     * Sets whether this specified item is header. If the specified item is not item from current
     * tree, then nothing happens.
     * 
     * @param item
     *            item to change.
     * @param header
     *            Header setting.
     */
    public void setItemHeader(Tree.Item item, boolean header)
    {
        // Items of any other type are silently ignored.
        if (item instanceof ColumnedNodesTree.Item)
        {
            ((ColumnedNodesTree.Item)item).setHeader(header);
        }
    }
    
    /**
     * Sets the maximum of columns in item.
     * 
     * @param item
     *            Tree item.
     * @param maxColumns
     *            Number of columns.
     */
    public void setMaxColumns(Tree.Item item, int maxColumns)
    {
        // Items of any other type are silently ignored, and no range check is made on maxColumns.
        if (item instanceof ColumnedNodesTree.Item)
        {
            ((ColumnedNodesTree.Item)item).setMaxColumns(maxColumns);
        }
    }
    
    @Override
    public Tree.Item getRoot()
    {
        return m_root;
    }
    
}
