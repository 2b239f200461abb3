/*
 * Builds trees the same way a caller would, puts them on the page and checks expansion, selection,
 * activation and keyboard walking through synthetic DOM events. The add helper creates an item,
 * sets its id and one text per column, and then attaches it to its parent. Element ids derived
 * from the item id, such as "-children", "-label", "-folderimage" and "-column-N", are how the
 * tests reach the rendered parts. Every test adds its widget to the root panel, and the tear-down
 * empties that panel again.
 */
package com.branerix.component.client.widgets.trees;

import com.branerix.component.client.themes.ThemedGwtTestCase;
import com.branerix.component.client.widgets.events.ActivationEvent;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Trees built as a caller builds them, expanded, selected and walked with the keys.
 */
public class TreesGwtTest extends ThemedGwtTestCase {

    /**
     * Empties the root panel after each test so that element ids from one test can't be found by
     * the next one.
     */
    @Override
    protected void gwtTearDown() {
        RootPanel.get().clear();
    }

    /**
     * The id and the texts are set before the item is attached, and each string in texts fills one
     * column in order.
     */
    private static Tree.Item add(Tree tree, Tree.Item parent, String id, String... texts) {
        Tree.Item item = tree.createItem();
        item.setId(id);
        item.setText(texts, null, null);
        parent.addItem(item);
        return item;
    }

    private static void keyDown(Tree tree, int keyCode) {
        tree.getElement().dispatchEvent(Document.get().createKeyDownEvent(false, false, false, false, keyCode));
    }

    private static void mouseDown(Element element) {
        element.dispatchEvent(Document.get().createMouseDownEvent(1, 0, 0, 0, 0, false, false, false, false,
                NativeEvent.BUTTON_LEFT));
    }

    /**
     * Joins the first-column text of each selected item in the order the tree's selection set
     * returns them, for example "Docs" or "readme".
     */
    private static String selected(Tree tree) {
        StringBuilder sb = new StringBuilder();
        for (Tree.Item item : tree.getSelectedItems()) {
            sb.append(item.getText(0));
        }
        return sb.toString();
    }

    public void testSimpleTreeExpandsSelectsAndActivates() {
        SimpleTree tree = new SimpleTree();
        // The folder gets the id "docs" only after its children are added, and the ids below show
        // that its inner elements follow the new id.
        Tree.Item docs = add(tree, tree.getRoot(), "docs-x", "Docs");
        add(tree, docs, "alpha", "alpha");
        add(tree, docs, "beta", "beta");
        add(tree, tree.getRoot(), "readme", "readme");
        docs.setId("docs");
        RootPanel.get().add(tree);
        final List<String> activated = new ArrayList<>();
        tree.addActivationHandler(new ActivationEvent.Handler<Tree.Item>() {
            @Override
            public void onActivation(ActivationEvent<Tree.Item> event) {
                activated.add(event.getItem().getText(0));
            }
        });
        final int[] selections = new int[1];
        tree.addSelectionHandler(new SelectionHandler<Void>() {
            @Override
            public void onSelection(SelectionEvent<Void> event) {
                selections[0]++;
            }
        });

        Element children = Document.get().getElementById("docs-children");
        // A collapsed folder hides its children container with display none. Expanding it clears
        // the display value to "".
        assertEquals("none", children.getStyle().getDisplay());
        Document.get().getElementById("docs-folderimage").dispatchEvent(
                Document.get().createClickEvent(1, 0, 0, 0, 0, false, false, false, false));
        assertTrue(docs.isExpanded());
        assertEquals("", children.getStyle().getDisplay());

        mouseDown(Document.get().getElementById("docs-label"));
        assertEquals("Docs", selected(tree));
        // Two Downs from Docs go to alpha and then beta.
        keyDown(tree, KeyCodes.KEY_DOWN);
        keyDown(tree, KeyCodes.KEY_DOWN);
        assertEquals("beta", selected(tree));
        // Left on the leaf beta moves the selection to its parent. A second Left on the expanded
        // Docs collapses it and keeps the selection.
        keyDown(tree, KeyCodes.KEY_LEFT);
        assertEquals("Docs", selected(tree));
        keyDown(tree, KeyCodes.KEY_LEFT);
        assertFalse(docs.isExpanded());
        // Down from the collapsed Docs skips its hidden children and goes to readme.
        keyDown(tree, KeyCodes.KEY_DOWN);
        assertEquals("readme", selected(tree));
        assertTrue(Document.get().getElementById("readme").getClassName().contains("TreeItem-selected"));
        keyDown(tree, KeyCodes.KEY_ENTER);
        assertEquals("[readme]", activated.toString());
        // Five selection events: Docs, alpha, beta, Docs and readme. Collapsing and activating
        // fire none.
        assertEquals(5, selections[0]);
    }

    public void testSelectionLosesRemovedItemsAndKeepsOneInSingleSelectMode() {
        SimpleTree tree = new SimpleTree();
        tree.setMultiSelect(true);
        Tree.Item docs = add(tree, tree.getRoot(), "docs", "Docs");
        Tree.Item alpha = add(tree, docs, "alpha", "alpha");
        Tree.Item readme = add(tree, tree.getRoot(), "readme", "readme");
        Tree.Item notes = add(tree, tree.getRoot(), "notes", "notes");
        RootPanel.get().add(tree);
        // With multi-select on, alpha (under docs) and readme are both selected.
        tree.setItemSelected(alpha, true, true, false);
        tree.setItemSelected(readme, true, true, false);

        // Removing a folder also drops its children from the selection.
        tree.getRoot().removeItem(0);
        assertEquals("readme", selected(tree));

        tree.setItemSelected(notes, true, true, false);
        assertEquals(2, tree.getSelectedItems().size());
        // Switching to single select cuts two selected items down to one. The test doesn't check
        // which one stays.
        tree.setMultiSelect(false);
        assertEquals(1, tree.getSelectedItems().size());
    }

    public void testGridTreePanelShowsColumnsAndExpandsRows() {
        GridTreePanel panel = new GridTreePanel();
        // Two columns, 120 and 60 pixels wide. The widths are written to col elements in the
        // tree's table.
        panel.setColumns(new String[] { "Name", "Size" }, new int[] { 120, 60 }, null);
        GridTree tree = panel.getTree();
        Tree.Item src = add(tree, tree.getRoot(), "src", "src", "2 files");
        Tree.Item main = add(tree, src, "main", "Main.java", "4 kB");
        RootPanel.get().add(panel);

        assertEquals("4 kB", main.getText(1));
        // main is hidden at first because its parent src starts collapsed.
        assertFalse(main.isVisible());
        mouseDown(Document.get().getElementById("src"));
        // Mouse-down selects src, and Right then expands it, which makes main visible.
        keyDown(tree, KeyCodes.KEY_RIGHT);
        assertTrue(main.isVisible());
        keyDown(tree, KeyCodes.KEY_DOWN);
        assertEquals("Main.java", selected(tree));
        assertTrue(panel.getHeader().getElement().getInnerText().contains("Size"));
        assertEquals("60px", tree.getElement().getElementsByTagName("col").getItem(1).getAttribute("width"));
    }

    /**
     * The src subtree is built and given its expansion state while it is detached, and only then
     * added to the root.
     */
    public void testGridTreeInsertsASubtreeWithItsOwnFoldersState() {
        GridTree tree = new GridTree();
        RootPanel.get().add(tree);
        add(tree, tree.getRoot(), "readme", "readme");
        Tree.Item src = tree.createItem();
        src.setText(new String[] { "src" }, null, null);
        Tree.Item main = add(tree, src, "main", "main");
        Tree.Item app = add(tree, main, "app", "App.java");
        src.setExpanded(true);
        main.setExpanded(false);
        tree.getRoot().addItem(src);

        // After the insert, the expanded src shows main, and the collapsed main still hides app.
        assertTrue(main.isVisible());
        assertFalse(app.isVisible());
    }

    public void testGridTreeRowTakesNewWidgetsInPlaceOfOldOnes() {
        GridTree tree = new GridTree();
        RootPanel.get().add(tree);
        GridTree.Item row = (GridTree.Item) add(tree, tree.getRoot(), "row", "a", "b");
        Label first = new Label("first");
        Label second = new Label("second");
        // The second setText puts a new widget in column 1. The old widget is detached and the new
        // one is attached in the same cell.
        row.setText(new String[] { "a", "" }, null, null, new Widget[] { null, first }, new int[] { 0, 1 });
        row.setText(new String[] { "a", "" }, null, null, new Widget[] { null, second }, new int[] { 0, 1 });

        assertEquals("second", Document.get().getElementById("widget-column-1").getInnerText());
        assertFalse(first.isAttached());
        assertTrue(second.isAttached());
        // Taking the tree off the page also detaches the widget held in the row.
        tree.removeFromParent();
        assertFalse(second.isAttached());
    }

    public void testColumnedNodesTreeSkipsHeadersWhenWalking() {
        ColumnedNodesTree tree = new ColumnedNodesTree();
        Tree.Item first = add(tree, tree.getRoot(), "first", "Orders", "12");
        Tree.Item header = tree.createItem();
        // The item is marked as a header before it gets text and before it is added. A text of
        // "----" renders as a single hr.
        tree.setItemHeader(header, true);
        header.setText(new String[] { "----" }, null, null);
        tree.getRoot().addItem(header);
        Tree.Item last = add(tree, tree.getRoot(), "last", "Invoices", "3");
        RootPanel.get().add(tree);

        assertEquals("12", Document.get().getElementById("first-column-1").getInnerText());
        assertEquals(1, header.getElement().getElementsByTagName("hr").getLength());
        mouseDown(first.getElement());
        // Down from first skips the header and selects last.
        keyDown(tree, KeyCodes.KEY_DOWN);
        assertEquals("Invoices", selected(tree));
        // A mouse-down on the header does not change the selection.
        mouseDown(header.getElement());
        assertEquals("Invoices", selected(tree));
        assertSame(last, tree.getSelectedItems().iterator().next());
    }

    public void testColumnedNodesTreeHeaderKeepsItsTitle() {
        ColumnedNodesTree tree = new ColumnedNodesTree();
        Tree.Item header = tree.createItem();
        header.setId("archive");
        tree.setItemHeader(header, true);
        header.setText(new String[] { "Archive" }, null, null);
        tree.getRoot().addItem(header);
        RootPanel.get().add(tree);

        // A header with ordinary text shows that text in its column cell and renders no hr.
        assertEquals(0, header.getElement().getElementsByTagName("hr").getLength());
        assertEquals("Archive", Document.get().getElementById("archive-column-0").getInnerText());
    }
}
