/*
 * A tree widget that keeps a logical hierarchy of Item widgets. It also tracks a selection set, a
 * single focused item and a speed-search string, while abstract hooks in subclasses place items in
 * the DOM. Mouse events land on each Item's onBrowserEvent, which calls back into the Tree's
 * setItemSelected and setItemFocused. Keyboard events land on the Tree's own onBrowserEvent, which
 * walks the visible order with getNextSelectable and getPreviousSelectable and then selects and
 * focuses the result. Depth is tracked per item: the root gets level 0 through setRoot, each
 * descendant gets its parent's level plus one when it joins, and -1 marks an item that is not
 * connected. Expansion state lives only in each folder's arrow button, so an item is a folder
 * exactly while it owns one.
 */
package com.branerix.component.client.widgets.trees;

import com.google.gwt.aria.client.ExpandedValue;
import com.google.gwt.aria.client.Id;
import com.google.gwt.aria.client.Roles;
import com.google.gwt.aria.client.SelectedValue;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.ContextMenuEvent;
import com.google.gwt.event.dom.client.ContextMenuHandler;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.themes.ThemedResources;
import com.branerix.component.client.utils.AsyncResource;
import com.branerix.component.client.utils.dnd.DragData;
import com.branerix.component.client.utils.dnd.DragDropHandler;
import com.branerix.component.client.utils.dnd.DragSource;
import com.branerix.component.client.widgets.ButtonBase;
import com.branerix.component.client.widgets.HasFlexibleHeight;
import com.branerix.component.client.widgets.HasFlexibleWidth;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.KeyCodes;
import com.branerix.component.client.widgets.events.ActivationEvent;
import com.branerix.component.client.widgets.events.RemoveEvent;
import com.branerix.component.client.widgets.events.StateChangeEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A hierarchical tree component with speed search and multiselect features.
 */
public abstract class Tree extends FocusPanel implements HasSelectionHandlers<Void>, HasFlexibleHeight,
        HasFlexibleWidth, HasId {
    /**
     * Built through GWT deferred binding from DefaultResources, which joins the tree's icon set
     * with the theme resources, so subclasses can pass it to the constructor.
     */
    protected static final Resources DEFAULT_RESOURCES = GWT.create(DefaultResources.class);

    private static final String STYLENAME = "Tree";
    /**
     * Read by every Item in this tree through m_tree.m_resources when it creates its arrow button,
     * so all arrows share one icon set.
     */
    private final Resources m_resources;
    /**
     * Sets the initial visibility of every arrow, and also steers addItem: when the arrow is
     * hidden, adding a child expands the folder, since the user would have no arrow to click.
     */
    private final boolean m_showFolderImage;

    /**
     * The expand/collapse arrow of a folder item. Its own m_expanded flag is the only record of
     * whether the item is expanded.
     */
    private static class FolderImage extends ButtonBase {
        private final Resources m_resources;
        private boolean m_expanded = false;
        /**
         * A single Image is kept, so each state change only swaps its URL instead of building a
         * new image.
         */
        private Image m_image = new Image();

        public FolderImage(Resources resources) {
            super("");
            m_resources = resources;
            setImage(m_image);
            setStyleName("Arrow");
            setAriaRoles();
            // Runs the icon selection once so the collapsed, enabled icon shows before any hover
            // or press.
            onStateChanged();
        }

        @Override
        protected void onStateChanged() {
            super.onStateChanged();
            ImageResource res = null;
            if (m_expanded) {
                if (isPressed())
                    res = m_resources.icnExpandedPress();
                else if (isHovering())
                    res = m_resources.icnExpandedHover();
                else
                    res = m_resources.icnExpandedEnabled();
            } else {
                if (isPressed())
                    res = m_resources.icnCollapsedPress();
                else if (isHovering())
                    res = m_resources.icnCollapsedHover();
                else
                    res = m_resources.icnCollapsedEnabled();
            }
            assert (res != null);
            setImage(m_image);
            m_image.setUrl(res.getSafeUri());
        }

        /**
         * Whether the tree item is expanded.
         *
         * @return true if the tree item is expanded
         */
        public boolean isExpanded() {
            return m_expanded;
        }

        /**
         * Sets whether the tree item is expanded.
         *
         * @param expanded true to expand the tree item
         */
        public void setExpanded(boolean expanded) {
            // The equality guard skips a needless icon refresh when the state does not change.
            if (m_expanded != expanded) {
                m_expanded = expanded;
                onStateChanged();
            }
        }

        @Override
        public void onAttach() {
            super.onAttach();
        }

        @Override
        public void onDetach() {
            super.onDetach();
        }

        /**
         * Hides both the button and its image from assistive technology. Expansion is announced
         * through aria-expanded on the item's text element (setAriaExpanded), not through the
         * arrow.
         */
        private void setAriaRoles() {
            Roles.getPresentationRole().set(getElement());
            Roles.getPresentationRole().setAriaHiddenState(getElement(), true);
            Roles.getPresentationRole().set(m_image.getElement());
            Roles.getPresentationRole().setAriaHiddenState(m_image.getElement(), true);
        }
    }

    /** A Tree item. */
    public static abstract class Item extends Widget implements HasId, DragSource, HasWidgets {
        /**
         * A node whose logical children live in m_children, apart from its DOM layout. Subclasses
         * do the physical work in addItemPhysically, removeItemPhysically, expandPhysically and
         * setFolderImage.
         */
        private static final String STYLENAME = "TreeItem";
        private static final String STYLENAME_SELECTED = "selected";
        private static final String STYLENAME_FOCUSED = "focused";
        private static final String STYLENAME_HOVERED = "hovered";

        /**
         * Fixed at construction. addItem refuses children whose tree differs, so a whole subtree
         * always shares one selection set and one focus.
         */
        private final Tree m_tree;
        private Item m_parent = null;
        /**
         * Non-null exactly while the item is a folder. isFolder tests this field, and expansion
         * state is read from it.
         */
        private FolderImage m_folderImage;
        private Object m_userData = null;
        private DragData<?> m_dragData = null;
        private final ArrayList<Item> m_children = new ArrayList<Item>();
        /**
         * Stays -1 until the item is linked under a node with a level, and goes back to -1 on
         * removal, so isTreeAttached reads directly from it.
         */
        private int m_level = -1;

        /**
         * setFolder(false) gives every new item the "Leaf" style and no arrow. The sunk mouse
         * events are what make onBrowserEvent below receive hover, click, double click, mouse-down
         * and context-menu events.
         */
        protected Item(Element element, Tree tree) {
            m_tree = tree;
            setElement(element);
            element.addClassName(STYLENAME);
            setFolder(false);
            DOM.sinkEvents(element, Event.ONMOUSEOVER | Event.ONMOUSEOUT | Event.ONCLICK | Event.ONDBLCLICK
                    | Event.ONMOUSEDOWN | Event.ONCONTEXTMENU);
        }

        @Override
        public void setId(String id) {
            getElement().setId(id);

            // The arrow's id is derived from the item's, so "node1" gives "node1-folderimage". An
            // item that becomes a folder after setId gets no such id until setId is called again.
            if (m_folderImage != null) {
                m_folderImage.getElement().setId(id + "-folderimage");
            }
        }

        @Override
        public String getId() {
            return getElement().getId();
        }

        /**
         * Makes this item level 0. The asserts require a fresh item with no children, because
         * children added earlier would have been skipped by onTreeAttached and left at level -1.
         */
        void setRoot() {
            assert (m_level == -1);
            assert (m_children.isEmpty());
            m_level = 0;
        }

        /**
         * Gets the tree associated with this item.
         *
         * @return the tree associated with this item
         */
        public Tree getTree() {
            return m_tree;
        }

        /**
         * Sets the user-defined data associated with this item.
         *
         * @param userData items' user-data
         */
        public void setUserData(Object userData) {
            m_userData = userData;
        }

        /**
         * Gets the user-defined data associated with this item.
         *
         * @return the item's user-data
         */
        public Object getUserData() {
            return m_userData;
        }

        /**
         * Returning false makes mouse-down and context-menu selection skip the item, and keyboard
         * navigation steps over it.
         */
        public boolean isSelectable() {
            return true;
        }

        /**
         * Nothing is applied right away: the abstract setImage(ImageResource) runs only when the
         * resource's load handler fires.
         */
        public void setImage(AsyncResource<ImageResource> image) {
            image.addLoadHandler(new LoadHandler() {
                @Override
                public void onLoad(LoadEvent event) {
                    setImage(image.getResource());
                }
            });
        }

        public boolean isFolder() {
            return m_folderImage != null;
        }

        public boolean isLeaf() {
            return !isFolder();
        }

        /**
         * The arrow is created lazily, and its click handler flips expansion. Because it is handed
         * to setFolderImage rather than adopted by a panel, its attach and detach are driven by
         * hand here and in onAttach and onDetach, so that it receives events.
         */
        public void setFolder(boolean folder) {
            setStyleName(getElement(), "Leaf", !folder);

            if (folder) {
                if (m_folderImage == null) {
                    m_folderImage = new FolderImage(m_tree.m_resources);
                    // The visibility comes from the tree-wide flag, so an individual arrow cannot
                    // differ from the others at creation.
                    m_folderImage.setVisible(m_tree.m_showFolderImage);
                    m_folderImage.addClickHandler(new ClickHandler() {
                        @Override
                        public void onClick(ClickEvent event) {
                            setExpanded(!isExpanded());
                        }
                    });

                    setFolderImage(m_folderImage);
                    if (isAttached())
                        m_folderImage.onAttach();
                }
            } else if (m_folderImage != null) {
                if (m_folderImage.isAttached())
                    m_folderImage.onDetach();
                // Dropping the arrow turns the item back into a leaf. After that, setExpanded and
                // isExpanded throw until it becomes a folder again.
                m_folderImage = null;
                setFolderImage(null);
            }
        }

        protected abstract void setFolderImage(Widget folderImage);

        public abstract void setImage(ImageResource image);

        public abstract void setText(String[] texts, Style.TextAlign[] alignments, String tooltip);

        public abstract void setTooltip(String tooltip);

        public abstract String getText(int column);

        /**
         * Toggles the "DragOver" style, which drag-and-drop code can use to highlight a drop
         * target.
         */
        public void setDragOver(boolean enabled) {
            setStyleName("DragOver", enabled);
        }

        protected abstract void addItemPhysically(int insertBefore, Item item);

        protected abstract void removeItemPhysically(Item item);

        /**
         * Appends at the end and applies the expand/collapse rule of the three-argument overload.
         */
        public void addItem(Item item) {
            addItem(item, true);
        }

        public void addItem(Item item, boolean expandCollapse) {
            addItem(item, getItemCount(), expandCollapse);
        }

        /**
         * Throws UnsupportedOperationException for an item from another tree. insertBefore may
         * range from 0 to the child count inclusive, so with 3 children, 3 appends and 4 throws
         * IndexOutOfBoundsException. The first child turns this item into a folder. When
         * expandCollapse is true, the folder is set expanded if its arrow is hidden or it is the
         * root, and collapsed otherwise.
         */
        public void addItem(Item item, int insertBefore, boolean expandCollapse) {
            // The item must belong to the same tree
            if (item.m_tree != m_tree) {
                throw new UnsupportedOperationException();
            }

            if (insertBefore < 0 || insertBefore > m_children.size()) {
                throw new IndexOutOfBoundsException();
            }

            item.m_parent = this;
            m_children.add(insertBefore, item);

            if (m_children.size() == 1) {
                setFolder(true);
            }
            // Levels and aria-level are given to the new subtree before the physical insert, and
            // only if this item already has a level. Otherwise they wait until this item itself is
            // linked into an attached tree.
            if (isTreeAttached()) {
                item.onTreeAttached();
            }
            addItemPhysically(insertBefore, item);
            if (expandCollapse && isFolder()) {
                setExpanded(!m_folderImage.isVisible() || this == m_tree.getRoot());
            }
        }

        /**
         * Runs recursively down the subtree: root 0 gives child 1, and child 1 gives grandchild 2.
         * The assert requires the parent to have a level already, and aria-level is written only
         * when the item has a text element.
         */
        protected void onTreeAttached() {
            assert (m_parent.m_level >= 0);
            m_level = m_parent.m_level + 1;
            if (getTextElement() != null) {
                setAriaLevel(m_level);
            }
            for (Item child : m_children) {
                child.onTreeAttached();
            }
        }

        /**
         * Resets the whole subtree to -1, so adding it back elsewhere reassigns fresh levels.
         */
        private void onTreeDetached() {
            m_level = -1;
            for (Item child : m_children) {
                child.onTreeDetached();
            }
        }

        protected boolean isTreeAttached() {
            return (m_level >= 0);
        }

        public Item getParentItem() {
            return m_parent;
        }

        public int getItemIndex(Item item) {
            return m_children.indexOf(item);
        }

        public int getItemCount() {
            return m_children.size();
        }

        /**
         * Gives null instead of throwing for an out-of-range index. getPreviousSelectable relies
         * on this when its index steps down to -1.
         */
        public Item getItem(int index) {
            return (index >= 0 && index < m_children.size()) ? m_children.get(index) : null;
        }

        /**
         * Order matters here. The DOM is updated first, then descendants are silently dropped from
         * the selection and focus. Next, the tree deselects the item without firing a selection
         * event and fires RemoveEvent, and only after that is the item unlinked and its levels
         * reset. An out-of-range index does nothing.
         */
        public void removeItem(int index) {
            Item item = getItem(index);
            if (item != null) {
                removeItemPhysically(item);
                item.deselectDescendants();
                m_tree.onItemRemoved(item, false);
                item.m_parent = null;
                m_children.remove(index);
                item.onTreeDetached();
            }
        }

        /**
         * Walks every descendant below this item, at any depth. A descendant is restyled only if
         * it was in the selection, and its focus is cleared if it holds it.
         */
        private void deselectDescendants() {
            for (Item child : m_children) {
                if (m_tree.m_selection.remove(child))
                    child.setSelected(false);
                if (m_tree.m_focused == child)
                    m_tree.setItemFocused(child, false);
                child.deselectDescendants();
            }
        }

        /**
         * Always removes index 0 because each removal shifts the rest of the list down.
         */
        public void clearChildren() {
            while (!m_children.isEmpty()) {
                removeItem(0);
            }
        }

        public abstract void expandPhysically(boolean expanded);

        /**
         * Throws for a leaf and does nothing if the state is unchanged. Otherwise it updates the
         * DOM, the arrow icon and aria-expanded, then fires StateChangeEvent to handlers added
         * through addStateChangeHandler.
         */
        public void setExpanded(boolean expanded) {
            if (!isFolder()) {
                throw new UnsupportedOperationException();
            }

            if (expanded != isExpanded()) {
                expandPhysically(expanded);
                m_folderImage.setExpanded(expanded);

                setAriaExpanded(expanded);

                fireEvent(new StateChangeEvent());
            }
        }

        /**
         * Throws for a leaf, so callers such as the keyboard handler check isFolder first.
         */
        public boolean isExpanded() {
            if (!isFolder())
                throw new UnsupportedOperationException();

            return m_folderImage.isExpanded();
        }

        /**
         * Changes only the style and ARIA state. Membership in the tree's selection is managed by
         * Tree.setItemSelected, which calls this.
         */
        void setSelected(boolean selected) {
            setStyleDependentName(STYLENAME_SELECTED, selected);

            setAriaSelected(selected);
        }

        void setHovered(boolean hovered) {
            setStyleDependentName(STYLENAME_HOVERED, hovered);
        }

        /**
         * Focusing an item also scrolls it into view, which keeps keyboard navigation visible in a
         * scrolled tree.
         */
        void setFocused(boolean focused) {
            setStyleDependentName(STYLENAME_FOCUSED, focused);
            if (focused)
                scrollIntoView(getElement());
        }

        /**
         * Scrolls the specified element into view.
         * 
         * @param element the element to scroll into view
         */
        private native void scrollIntoView(Element element) /*-{
		if ($doc.body.scrollIntoView) {
			element.scrollIntoView(false);
		}
		else {
			$wnd.setTimeout(function() {
				element.scrollIntoView(false);
			},1);
		}
		}-*/;

        public HandlerRegistration addStateChangeHandler(StateChangeEvent.Handler handler) {
            return addHandler(handler, StateChangeEvent.getType());
        }

        public HandlerRegistration addClickHandler(ClickHandler handler) {
            return addDomHandler(handler, ClickEvent.getType());
        }

        public HandlerRegistration addContextMenuHandler(ContextMenuHandler handler) {
            return addDomHandler(handler, ContextMenuEvent.getType());
        }

        /**
         * hitItem is false when the event target lies inside the arrow. Arrow clicks therefore
         * toggle expansion without selecting, focusing or hovering the item.
         */
        @Override
        public void onBrowserEvent(Event event) {
            boolean hitItem = true;
            if (Element.is(event.getEventTarget()) && m_folderImage != null) {
                hitItem = !m_folderImage.getElement().isOrHasChild(Element.as(event.getEventTarget()));
            }

            switch (event.getTypeInt()) {
            case Event.ONCLICK:
                event.preventDefault();
                break;

            // For a folder, a double click toggles expansion if expandOnDblClick allows it. For a
            // leaf, it goes to the tree as an activation.
            case Event.ONDBLCLICK:
                if (isFolder()) {
                    if (expandOnDblClick())
                        setExpanded(!isExpanded());
                } else {
                    m_tree.onItemActivated(this);
                }
                event.preventDefault();
                break;

            case Event.ONMOUSEDOWN:
                // Keeps the mouse-down from bubbling to the tree element, whose own handler would
                // otherwise call setFocus(true).
                event.stopPropagation();
                if (hitItem && isSelectable()) {
                    // A toggle happens only when Ctrl is the sole modifier. Ctrl+Shift, for
                    // example, falls through to range selection.
                    boolean toggle = !event.getAltKey() && !event.getMetaKey() && !event.getShiftKey()
                            && event.getCtrlKey();
                    boolean shift = event.getShiftKey();

                    if (!toggle) {
                        // Range selection runs in three steps. First the focused anchor alone is
                        // selected silently, replacing the old selection. Then every item whose
                        // top lies strictly between the two tops is added silently. Finally the
                        // clicked item is added and one event fires. With the anchor at top 100
                        // and a click at 160, items at 120 and 140 join by position. Shift without
                        // a focused item acts like a plain click.
                        if (shift && m_tree.m_focused != null) {
                            int y0 = m_tree.m_focused.getAbsoluteTop();
                            int y1 = getAbsoluteTop();

                            m_tree.setItemSelected(m_tree.m_focused, true, false, false);
                            select(m_tree.getRoot(), y0, y1);
                            m_tree.setItemSelected(this, true, true, true);
                        } else {
                            m_tree.setItemSelected(this, true, false, true);
                        }
                    } else {
                        // A Ctrl-click on the sole selected item is ignored, so the selection
                        // cannot be emptied this way. Otherwise the item's membership flips and
                        // the rest of the selection stays.
                        if (m_tree.getSelectedItems().size() != 1 || !m_tree.getSelectedItems().contains(this))
                            m_tree.setItemSelected(this, !m_tree.getSelectedItems().contains(this), true, true);
                    }

                    m_tree.setItemFocused(this, true);
                }
                break;

            case Event.ONMOUSEOVER:
                if (hitItem) {
                    m_tree.setItemHovered(this, true);
                }
                break;

            case Event.ONMOUSEOUT:
                if (hitItem) {
                    m_tree.setItemHovered(this, false);
                }
                break;
            // A context menu on the item selects and focuses it and blocks the browser menu. On
            // the arrow it returns before super.onBrowserEvent, so handlers added with
            // addContextMenuHandler never see it.
            case Event.ONCONTEXTMENU:
                if (hitItem) {
                    if (isSelectable()) {
                        m_tree.setItemSelected(this, true, false, true);
                    }
                    m_tree.setItemFocused(this, true);
                    event.preventDefault();
                } else {
                    return;
                }
                break;
            }

            super.onBrowserEvent(event);
        }

        /**
         * Visits every descendant, whether expanded or not. The strict comparison in both
         * directions lets the range run upward or downward while leaving out both endpoints.
         */
        private void select(Item parent, int y0, int y1) {
            for (int i = 0; i < parent.getItemCount(); i++) {
                Item child = parent.getItem(i);
                int y = child.getAbsoluteTop();
                if ((y > y0 && y < y1) || (y < y0 && y > y1))
                    m_tree.setItemSelected(child, true, true, false);

                select(child, y0, y1);
            }
        }

        public HandlerRegistration addDoubleClickHandler(DoubleClickHandler handler) {
            return addDomHandler(handler, DoubleClickEvent.getType());
        }

        /**
         * Indicates whether or not this tree item allows to expand/collapse child items on double click.
         * <p>
         * The default implementation always returns true. Subclasses may override this method in order to alter the
         * double click behaviour.
         * 
         * @return {@code true} to allow a double click to expand/collapse, {@code false} to disable this behaviour.
         */
        protected boolean expandOnDblClick() {
            return true;
        }

        /**
         * Hit-tests this item's element first. Leaves and collapsed folders stop the search, and
         * children are searched in order, so the first hit wins.
         */
        Item findItem(int x, int y) {
            // If the mouse is over us, return ourselves.
            if (isMouseOverElement(getElement(), x, y))
                return this;

            // If we're not expanded, bail.
            if (!isFolder() || !isExpanded())
                return null;

            // Recurse into our children.
            for (Item child : m_children) {
                Item item = child.findItem(x, y);
                if (item != null)
                    return item;
            }

            return null;
        }

        /**
         * The box is half-open: with left 10 and width 50, x of 10 hits and x of 60 misses.
         */
        private boolean isMouseOverElement(Element element, int x, int y) {
            int left = element.getAbsoluteLeft();
            int top = element.getAbsoluteTop();

            return (x >= left) && (x < left + element.getOffsetWidth()) && (y >= top)
                    && (y < top + element.getOffsetHeight());
        }

        /**
         * Attaches the arrow, which is not adopted by a panel, and registers as a drag source only
         * when drag data is set.
         */
        @Override
        protected void onAttach() {
            super.onAttach();

            if (isFolder() && m_folderImage != null)
                m_folderImage.onAttach();

            if (m_dragData != null) {
                DragDropHandler.getInstance().registerDragSource(this);
            }
        }

        /**
         * Unregisters on every detach, whether or not drag data was set.
         */
        @Override
        protected void onDetach() {
            DragDropHandler.getInstance().unregisterDragSource(this);

            if (isFolder() && m_folderImage != null)
                m_folderImage.onDetach();

            super.onDetach();
        }

        @Override
        public Widget getDragWidget() {
            return this;
        }

        /**
         * With more than one item selected, the drag shows the whole tree element instead of this
         * item's element.
         */
        @Override
        public Element getDragElement() {
            if (getTree().getSelectedItems().size() > 1) {
                return getTree().getElement();
            }

            return getDragWidget().getElement();
        }

        /**
         * Returns whatever setDragData stored, null when none was set.
         */
        @Override
        public DragData<?> onDragStart(NativeEvent event) {
            return m_dragData;
        }

        /**
         * Sets the DND data for this tree item.
         * 
         * @param dragData the data represented by the item
         */
        public void setDragData(DragData<?> dragData) {
            // Registering immediately covers an item that is already attached. An item that is not
            // yet attached is registered later by onAttach.
            m_dragData = dragData;
            if (isAttached()) {
                DragDropHandler.getInstance().registerDragSource(this);
            }
        }

        /**
         * Returns the DND data for this tree item.
         * 
         * @return the drag data
         */
        public DragData<?> getDragData() {
            return m_dragData;
        }

        /**
         * Adds a widget to this tree item.
         * 
         * @param w an item's widget
         */
        @Override
        public void add(Widget w) {
            // Only Item widgets are accepted, and other widgets are silently ignored. Items are
            // appended with the default expand/collapse rule.
            if (w instanceof Item) {
                Item item = (Item) w;
                addItem(item);
            }
        }

        /**
         * Clears the widgets in this tree item, which corresponds to the tree items.
         */
        @Override
        public void clear() {
            clearChildren();
        }

        /**
         * Iterates over a copy of the children, so removing items during iteration does not
         * disturb m_children.
         */
        @Override
        public Iterator<Widget> iterator() {
            ArrayList<Widget> widgets = new ArrayList<Widget>();
            widgets.addAll(m_children);

            return widgets.iterator();
        }

        /**
         * Removes the widget from this tree item if present.
         * 
         * @param w the widget to be removed
         */
        @Override
        public boolean remove(Widget w) {
            // Returns false for a widget that is not an Item or not a direct child.
            if (w instanceof Item) {
                Item item = (Item) w;

                int index = getItemIndex(item);
                if (index != -1) {
                    removeItem(index);
                    return true;
                }
            }

            return false;
        }

        // Accessibility ////////////////////////////////////////////////////////////////////
        public abstract Element getTextElement();

        /**
         * Points the tree's aria-activedescendant at this item's text element. setItemSelected
         * calls this on every selection change.
         */
        protected void setAriaActiveDescendant() {
            if (getTextElement() != null) {
                Roles.getTreeRole().setAriaActivedescendantProperty(m_tree.getElement(), Id.of(getTextElement()));
            }
        }

        protected void setAriaExpanded(boolean expanded) {
            Roles.getTreeitemRole().setAriaExpandedState(getTextElement(),
                    expanded ? ExpandedValue.TRUE : ExpandedValue.FALSE);
        }

        /**
         * aria-selected goes on the item element itself, whereas aria-expanded and aria-level go
         * on the text element.
         */
        protected void setAriaSelected(boolean selected) {
            Roles.getTreeitemRole().setAriaSelectedState(getElement(),
                    selected ? SelectedValue.TRUE : SelectedValue.FALSE);
        }

        protected void setAriaLevel(int level) {
            Roles.getTreeitemRole().setAriaLevelProperty(getTextElement(), level);
        }

        /**
         * Returns -1 while the item is not in an attached tree.
         */
        public int getLevel() {
            return m_level;
        }
        // Accessibility ////////////////////////////////////////////////////////////////////        
    }

    /**
     * Holds the selected items. getSelectedItems returns this same set, so callers see later
     * changes to it. With multiselect off, setItemSelected keeps it at no more than one item.
     */
    private final HashSet<Item> m_selection = new HashSet<Item>();
    /**
     * The single item with keyboard focus. It is the start point for arrow keys and speed search
     * and the anchor of Shift range selection.
     */
    private Item m_focused = null;
    private boolean m_multiSelect = true;
    /**
     * Typed characters gathered for speed search. Every event except mouse move, key press, key up
     * and a character key-down clears it.
     */
    private String m_navString = "";

    /**
     * Sinks key, focus and mouse events on the panel so that onBrowserEvent below can handle
     * keyboard navigation.
     */
    public Tree(Resources resources, boolean showFolderImage) {
        m_resources = resources;
        m_showFolderImage = showFolderImage;
        setStylePrimaryName(STYLENAME);

        setAriaRoles();

        sinkEvents(Event.ONKEYDOWN | Event.ONKEYUP | Event.ONKEYPRESS | Event.ONFOCUS | Event.ONBLUR
                | Event.MOUSEEVENTS);
    }

    /**
     * Gives the panel the ARIA tree role. If its first child is an INPUT with tabIndex -1, it is
     * hidden from assistive technology. If reading the tab index throws, noTabIndex stays true.
     */
    private void setAriaRoles() {
        Roles.getTreeRole().set(getElement());
        boolean noTabIndex = true;
        Element element = getElement().getFirstChildElement();
        if (element != null) {
            try {
                noTabIndex = element.getTabIndex() == -1;
            } catch (Exception e) {
            }
            if (noTabIndex && element.getNodeName() != null && element.getNodeName().equals("INPUT")) {
                Roles.getPresentationRole().setAriaHiddenState(element, true);
            }
        }
    }

    @Override
    public void setId(String id) {
        getElement().setId(id);
    }

    @Override
    public String getId() {
        return getElement().getId();
    }

    public abstract Item createItem();

    /**
     * Removes the root's children one at a time, so each removal fires RemoveEvent. The root
     * itself stays.
     */
    @Override
    public void clear() {
        Item root = getRoot();
        while (root.getItemCount() > 0)
            root.removeItem(0);
    }

    protected final Resources getResources() {
        return m_resources;
    }

    public abstract Item getRoot();

    public boolean isMultiSelect() {
        return m_multiSelect;
    }

    /**
     * Turning multiselect off with several items selected keeps one item, whichever the HashSet
     * yields first, and fires one selection event.
     */
    public void setMultiSelect(boolean multiSelect) {
        m_multiSelect = multiSelect;
        if (!m_multiSelect && m_selection.size() > 1) {
            Item keep = m_selection.iterator().next();
            doUnselectAll();
            setItemSelected(keep, true, false, true);
        }
    }

    /**
     * Restyles each selected item and then empties the set, without firing any selection event.
     */
    public void doUnselectAll() {
        for (Item item : m_selection)
            item.setSelected(false);

        m_selection.clear();
    }

    public Collection<Item> getSelectedItems() {
        return m_selection;
    }

    /**
     * Style and ARIA state are always applied, but an event fires only when membership changes.
     * Starting from {A, B}, selecting C with add true in multiselect gives {A, B, C}, and with add
     * false gives {C}. Selecting A again with add false leaves {A, B} unchanged, because the
     * replacement only runs for items not yet selected.
     */
    public void setItemSelected(Item item, boolean selected, boolean add, boolean fireEvents) {
        item.setSelected(selected);
        item.setAriaActiveDescendant();

        if (!selected) {
            if (m_selection.contains(item)) {
                m_selection.remove(item);
                if (fireEvents)
                    SelectionEvent.fire(this, (Void) null);
            }
        } else if (!m_selection.contains(item)) {
            if (!m_multiSelect || !add) {
                doUnselectAll();
            }

            m_selection.add(item);
            if (fireEvents)
                SelectionEvent.fire(this, (Void) null);
        }
    }

    void setItemHovered(Item item, boolean hovered) {
        item.setHovered(hovered);
    }

    /**
     * At most one item is focused. Passing focused=false clears the current focus whichever item
     * is passed, and the assert requires a non-null item.
     */
    public void setItemFocused(Item item, boolean focused) {
        assert (item != null);

        if (focused && item == m_focused) {
            return;
        }

        if (m_focused != null) {
            m_focused.setFocused(false);
            m_focused = null;
        }

        if (focused) {
            m_focused = item;
            m_focused.setFocused(true);
        }
    }

    /**
     * Folders toggle expansion first. An ActivationEvent then fires for leaves and folders alike.
     */
    public void onItemActivated(Item item) {
        if (item.isFolder())
            item.setExpanded(!item.isExpanded());
        else
            assert (!item.isFolder());

        fireEvent(new ActivationEvent<Item>(item));
    }

    /**
     * removeItem passes false here, so removing a selected item fires RemoveEvent but no
     * SelectionEvent.
     */
    public void onItemRemoved(Item item, boolean fireSelectionEvents) {
        setItemSelected(item, false, false, fireSelectionEvents);
        m_selection.remove(item);
        fireEvent(new RemoveEvent<Item>(item));
    }

    public HandlerRegistration addActivationHandler(ActivationEvent.Handler<Item> handler) {
        return addHandler(handler, ActivationEvent.getType());
    }

    public HandlerRegistration addSelectionHandler(SelectionHandler<Void> handler) {
        return addHandler(handler, SelectionEvent.getType());
    }

    public HandlerRegistration addRemoveHandler(RemoveEvent.Handler<Item> handler) {
        return addHandler(handler, RemoveEvent.getType());
    }

    /**
     * Returns the next item in visible order: the first child of an expanded, non-empty folder,
     * otherwise the next selectable sibling of this item or of the nearest ancestor that has one.
     * It returns null past the last item.
     */
    private static Item getNextSelectable(Item item) {
        if (item.isFolder() && item.isExpanded() && item.getItemCount() > 0) {
            item = item.getItem(0);
            if (!item.isSelectable())
                item = getNextSelectable(item);
            return item;
        }

        Item parent = item.getParentItem();
        while (parent != null) {
            for (int index = parent.getItemIndex(item) + 1; index < parent.getItemCount(); ++index) {
                item = parent.getItem(index);
                if (item.isSelectable())
                    return item;
            }
            item = parent;
            parent = item.getParentItem();
        }

        return null;
    }

    /**
     * Returns null for the root and the parent for a first child. Otherwise it takes the previous
     * sibling and dives into the last child of each expanded folder. Unselectable siblings are
     * skipped, and running out of siblings (getItem(-1) gives null) returns the parent.
     */
    private static Item getPreviousSelectable(Item item) {
        Item parent = item.getParentItem();
        if (parent == null)
            return null;

        int index = parent.getItemIndex(item);
        if (index <= 0)
            return parent;

        while (true) {
            item = parent.getItem(--index);
            if (item != null && !item.isSelectable())
                continue;

            if (item == null)
                return parent;

            parent = item;
            index = parent.getItemCount();

            if (!item.isFolder() || !item.isExpanded())
                return item;
        }
    }

    /**
     * Converts coordinates relative to the tree into page coordinates, which Item.findItem
     * compares against absolute element positions.
     */
    public Item findItem(int x, int y) {
        return getRoot().findItem(x + this.getAbsoluteLeft(), y + this.getAbsoluteTop());
    }

    /**
     * Appends the upper-cased key, then scans forward from the focused item through its own
     * siblings only, with a case-insensitive prefix match. The scan includes the focused item
     * itself, so typing "B" then "A" can stay on "Banana" and refine the match. It returns null
     * when nothing matches, and focus then stays put.
     */
    private Item findItemByCharacter(Item item, char ch) {
        ch = Character.toUpperCase(ch);

        m_navString = m_navString + ch;

        Item parent = item.getParentItem();
        if (parent != null) {
            int index = parent.getItemIndex(item);
            for (int i = index, count = parent.getItemCount(); i < count; ++i) {
                item = parent.getItem(i);
                String text = item.getText(0);
                if (text != null && (m_navString.length() <= text.length())
                        && text.substring(0, m_navString.length()).equalsIgnoreCase(m_navString)) {
                    return item;
                }
            }
        }

        return null;
    }

    @Override
    public void onBrowserEvent(Event event) {
        boolean clearNavString = true;

        switch (event.getTypeInt()) {
        case Event.ONMOUSEDOWN:
            // A mouse-down on empty tree space focuses the panel. Mouse-downs on items never get
            // here because Item stops their propagation.
            setFocus(true);
            break;

        case Event.ONMOUSEMOVE:
        case Event.ONKEYPRESS:
        case Event.ONKEYUP:
            clearNavString = false;
            break;

        case Event.ONKEYDOWN:
            // Any modifier key, or having no focused item, skips navigation entirely.
            if ((m_focused == null) || event.getAltKey() || event.getCtrlKey() || event.getMetaKey()
                    || event.getShiftKey()) {
                break;
            }

            Item item = m_focused;

            // The key code is cast to a char and tested, so letter keys feed speed search and keep
            // the gathered string.
            if (KeyCodes.isCharacter((char) event.getKeyCode())) {
                item = findItemByCharacter(item, (char) event.getKeyCode());
                clearNavString = false;
            } else {
                switch (event.getKeyCode()) {
                case 13: // Enter
                    event.stopPropagation();
                    event.preventDefault();
                    if (item.isFolder())
                        item.setExpanded(!item.isExpanded());
                    else
                        onItemActivated(item);
                    break;

                case 33: // Page up
                {
                    event.stopPropagation();
                    event.preventDefault();

                    // The threshold is one viewport above the focused item. With top 500 and
                    // client height 200, it is 300, and focus moves to the earliest previous item
                    // whose top is still at least 300. The root is never chosen, and the prev
                    // check stops the loop when no move happens.
                    int threshold = item.getElement().getAbsoluteTop() - getElement().getClientHeight();

                    Item prev;
                    do {
                        prev = item;
                        item = getPreviousSelectable(item);
                    } while ((item != null) && (item != getRoot())
                            && (item.getElement().getAbsoluteTop() >= threshold) && (item != prev));

                    item = prev;
                    break;
                }

                case 34: // Page down
                {
                    event.stopPropagation();
                    event.preventDefault();

                    // Mirrors Page Up: focus goes to the farthest next item whose top stays within
                    // one viewport height below the current one.
                    int threshold = item.getElement().getAbsoluteTop() + getElement().getClientHeight();

                    Item prev;
                    do {
                        prev = item;
                        item = getNextSelectable(item);
                    } while ((item != null) && (item.getElement().getAbsoluteTop() <= threshold) && (item != prev));

                    item = prev;
                    break;
                }

                case 35: // End
                    event.stopPropagation();
                    event.preventDefault();

                    // Descends through the last child of each expanded folder to reach the last
                    // visible item. An empty tree leaves the root, which is filtered out below.
                    item = getRoot();
                    while (item.isFolder() && item.isExpanded() && item.getItemCount() > 0)
                        item = item.getItem(item.getItemCount() - 1);
                    break;

                case 36: // Home
                    event.stopPropagation();
                    event.preventDefault();

                    // Jumps to the root's first child whether or not it is selectable.
                    if (getRoot().getItemCount() > 0)
                        item = getRoot().getItem(0);
                    break;

                case 37: // Left
                    event.stopPropagation();
                    event.preventDefault();

                    // Left first collapses an expanded folder, and a second press moves to the
                    // parent. A move to the root is dropped below.
                    if (item.isFolder() && item.isExpanded())
                        item.setExpanded(false);
                    else if (item.getParentItem() != null)
                        item = item.getParentItem();
                    break;

                case 38: // Up
                    event.stopPropagation();
                    event.preventDefault();

                    item = getPreviousSelectable(item);
                    break;

                case 39: // Right
                    event.stopPropagation();
                    event.preventDefault();

                    // Right expands a collapsed folder, and on an expanded one it moves to its
                    // first visible child. It does nothing on a leaf.
                    if (item.isFolder()) {
                        if (!item.isExpanded())
                            item.setExpanded(true);
                        else
                            item = getNextSelectable(item);
                    }
                    break;

                case 40: // Down
                    event.stopPropagation();
                    event.preventDefault();

                    item = getNextSelectable(item);
                    break;
                }
            }

            // A move replaces the selection with the new item, fires one selection event and moves
            // focus. It is ignored when the item is unchanged, null or the root.
            if ((item != null) && (item != m_focused) && (item != getRoot())) {
                setItemSelected(item, true, false, true);
                setItemFocused(item, true);
            }
            break;

        // Focus and blur only restyle the focused item, so m_focused survives losing focus and is
        // shown again on return.
        case Event.ONFOCUS:
            if (m_focused != null)
                m_focused.setFocused(true);
            break;

        case Event.ONBLUR:
            if (m_focused != null)
                m_focused.setFocused(false);
            break;
        }

        if (clearNavString)
            m_navString = "";

        super.onBrowserEvent(event);
    }

    /** The default resources. */
    public static interface DefaultResources extends Resources, ThemedResources {}

    /** Images used by the tree. */
    public static interface Resources {
        /**
         * The first six icons are the arrow states that FolderImage.onStateChanged chooses
         * between.
         */
        ImageResource icnCollapsedEnabled();

        ImageResource icnCollapsedHover();

        ImageResource icnCollapsedPress();

        ImageResource icnExpandedEnabled();

        ImageResource icnExpandedHover();

        ImageResource icnExpandedPress();

        ImageResource icnFolderExpanded();

        ImageResource icnFolderCollapsed();

        ImageResource icnFile();
    }
}
