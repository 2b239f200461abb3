/*
 * Exercises DataGrid only through the element ids and classes it renders, plus its public getters.
 * Each test builds the same two-column grid of five items with newGrid; the grid id g makes cells
 * addressable as g-column-row, and shown, row and text read them back. Column and header callbacks
 * append to m_calls, so the order of simulated user actions can be asserted as one list. Checks
 * that depend on the grid's deferred selection handling run inside later.
 */
package com.branerix.component.client.widgets.grid;

import com.branerix.component.client.themes.ThemedGwtTestCase;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.utils.DateUtils;
import com.branerix.component.client.widgets.Button;
import com.branerix.component.client.widgets.grid.column.BooleanColumn;
import com.branerix.component.client.widgets.grid.column.ButtonColumn;
import com.branerix.component.client.widgets.grid.column.ColorColumn;
import com.branerix.component.client.widgets.grid.column.CommandHeaderColumn;
import com.branerix.component.client.widgets.grid.column.DateColumn;
import com.branerix.component.client.widgets.grid.column.DrilldownHeaderColumn;
import com.branerix.component.client.widgets.grid.column.ImageColumn;
import com.branerix.component.client.widgets.grid.column.IntegerColumn;
import com.branerix.component.client.widgets.grid.column.PickerHeaderColumn;
import com.branerix.component.client.widgets.grid.column.SelectionHeaderColumn;
import com.branerix.component.client.widgets.grid.column.TextColumn;
import com.branerix.component.client.widgets.grid.column.TimeColumn;
import com.branerix.component.client.widgets.grid.column.WarningHeaderColumn;
import com.branerix.component.client.widgets.grid.modifier.DrillbackColumnModifier;
import com.branerix.component.client.widgets.grid.modifier.LookupColumnModifier;
import com.branerix.component.client.widgets.grid.personalizer.DataGridPersonalizerJSON;
import com.branerix.component.client.widgets.grid.renderer.VerticalDataGridRenderer;
import com.branerix.component.client.themes.StandardIcons;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.MultiSelectionModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The DataGrid as a caller uses it: columns, filter row, sorting, paging, selection, column move and resize,
 * the vertical renderer and personalization, checked through what the page shows.
 */
public class DataGridGwtTest extends ThemedGwtTestCase {

    /**
     * One row: name feeds the name column and qty the qty column.
     */
    static final class Item {
        final String name;
        final int qty;

        Item(String name, int qty) {
            this.name = name;
            this.qty = qty;
        }
    }

    /**
     * Records each callback as an action followed by the item name, in the order the calls happen.
     */
    private final List<String> m_calls = new ArrayList<String>();
    /**
     * The data order that the expected strings derive from; the quantities sum to 3 + 12 + 7 + 5 +
     * 1 = 28.
     */
    private final List<Item> m_items = Arrays.asList(new Item("pear", 3), new Item("apple", 12), new Item("fig", 7),
        new Item("plum", 5), new Item("kiwi", 1));
    private DataGrid<Item> m_grid;
    private TextColumn<Item> m_name;
    private IntegerColumn<Item> m_qty;

    @Override
    protected void gwtTearDown() {
        RootPanel.get().clear();
    }

    /** A grid "g" with the columns name and qty, attached and filled with the five items. */
    private DataGrid<Item> newGrid(DataGridRenderer renderer) {
        // A null renderer means the grid's default renderer.
        m_grid = renderer != null ? new DataGrid<Item>(renderer) : new DataGrid<Item>();
        m_name = new TextColumn<Item>() {
            @Override
            public String getValue(Item item) {
                return item.name;
            }

            @Override
            protected void onValueChanged(Item item, String value) {
                m_calls.add("name " + value);
            }
        };
        m_name.setName("name");
        m_qty = new IntegerColumn<Item>() {
            @Override
            public Integer getValue(Item item) {
                return item.qty;
            }

            @Override
            protected void onValueChanged(Item item, Integer value) {
            }
        };
        m_qty.setName("qty");
        m_grid.addColumn(m_name);
        m_grid.addColumn(m_qty);
        m_grid.setSize("600px", "300px");
        RootPanel.get().add(m_grid);
        // The id is set after the grid is attached. Cells then read as g-name-0, headers as
        // g-name-header and filter cells as g-name-filter.
        m_grid.setId("g");
        m_grid.setDataRows(m_items);
        return m_grid;
    }

    private static Element byId(String id) {
        return Document.get().getElementById(id);
    }

    private static String text(String id) {
        Element e = byId(id);
        // A missing id fails with the id as the message instead of a NullPointerException.
        assertNotNull(id, e);
        return e.getInnerText().trim();
    }

    /** The texts of a column in the rows shown, top to bottom. */
    private static String shown(String column) {
        StringBuilder sb = new StringBuilder();
        // Stops at the first row index with no cell, so only the rows rendered now count; with no
        // rows it returns an empty string.
        for (int i = 0; byId("g-" + column + "-" + i) != null; ++i) {
            sb.append(i == 0 ? "" : " ").append(text("g-" + column + "-" + i));
        }
        return sb.toString();
    }

    private static Element find(Element root, String className) {
        NodeList<Element> all = root.getElementsByTagName("*");
        // Returns the first descendant in document order that has the class; the root itself is
        // not checked, and null means there is none.
        for (int i = 0; i < all.getLength(); ++i) {
            if (all.getItem(i).hasClassName(className)) {
                return all.getItem(i);
            }
        }
        return null;
    }

    private static void click(Element e, boolean ctrl, boolean shift) {
        // Only the ctrl and shift flags vary; all coordinates are zero.
        e.dispatchEvent(Document.get().createClickEvent(1, 0, 0, 0, 0, ctrl, false, shift, false));
    }

    private static void click(Element e) {
        click(e, false, false);
    }

    private static void mouse(String type, Element e, int x) {
        Document d = Document.get();
        // Any type other than down or move sends a mouse up; y is 0, and x serves as both the
        // client and the screen coordinate.
        NativeEvent ev = "down".equals(type) ? d.createMouseDownEvent(1, x, 0, x, 0, false, false, false, false, NativeEvent.BUTTON_LEFT)
            : "move".equals(type) ? d.createMouseMoveEvent(1, x, 0, x, 0, false, false, false, false, NativeEvent.BUTTON_LEFT)
            : d.createMouseUpEvent(1, x, 0, x, 0, false, false, false, false, NativeEvent.BUTTON_LEFT);
        e.dispatchEvent(ev);
    }

    /** Runs the check after the grid's deferred layout and event work, then ends the test. */
    private void later(final Runnable check) {
        // JUnit waits up to 20 seconds after the test method returns, until finishTest runs inside
        // the deferred command.
        delayTestFinish(20000);
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                check.run();
                finishTest();
            }
        });
    }

    public void testGridShowsRowsInColumnsOfEachKind() {
        DateUtils.setDateTimeFormats("dd.MM.yyyy", "HH:mm:ss", "HH:mm"); // the application's formats
        newGrid(null);
        // A multi-selection model, so the selection header column can mark several rows.
        final DefaultSelectionManager<Item> selection = new DefaultSelectionManager<Item>(m_grid, new MultiSelectionModel<Item>());
        m_grid.setSelectionManager(selection);
        // Each debug name becomes the id part of that header column's cells, as in g-pick-2.
        SelectionHeaderColumn<Item> select = new SelectionHeaderColumn<Item>(selection);
        select.setDebugName("sel");
        m_grid.addHeaderColumn(select);
        PickerHeaderColumn<Item> picker = new PickerHeaderColumn<Item>() {
            @Override
            protected void onPick(Item item) {
                m_calls.add("pick " + item.name);
            }
        };
        picker.setDebugName("pick");
        m_grid.addHeaderColumn(picker);
        WarningHeaderColumn<Item> warning = new WarningHeaderColumn<Item>() {
            @Override
            protected boolean hasWarning(Item item) {
                // Only apple has a qty above 10, so row 1 alone shows the warning.
                return item.qty > 10;
            }

            @Override
            public String getTooltip(Item item) {
                return "many";
            }
        };
        warning.setDebugName("warn");
        m_grid.addHeaderColumn(warning);
        DrilldownHeaderColumn<Item> drilldown = new DrilldownHeaderColumn<Item>() {
            @Override
            protected void onDrilldown(Item item) {
                m_calls.add("drilldown " + item.name);
            }
        };
        drilldown.setDebugName("drill");
        m_grid.addHeaderColumn(drilldown);
        CommandHeaderColumn<Item> command = new CommandHeaderColumn<Item>(DrilldownHeaderColumn.createDrilldownIcon()) {
            @Override
            protected void onCommand(Item item) {
                m_calls.add("command " + item.name);
            }
        };
        command.setDebugName("cmd");
        m_grid.addHeaderColumn(command);

        DateColumn<Item> date = new DateColumn<Item>() {
            @Override
            public Date getValue(Item item) {
                // The day of the month is qty, so apple's cell shows day 12 at 9:30 in the
                // dd.MM.yyyy format set above.
                return new Date(124, 0, item.qty, 9, 30);
            }

            @Override
            protected void onValueChanged(Item item, Date value) {
            }
        };
        date.setName("date");
        date.addModifier(new DrillbackColumnModifier<Item>() {
            @Override
            protected void onDrillback(Item item) {
                m_calls.add("drillback " + item.name);
            }
        });
        TimeColumn<Item> time = new TimeColumn<Item>() {
            @Override
            public Date getValue(Item item) {
                // The hour is qty, so apple's time reads 12:30.
                return new Date(124, 0, 1, item.qty, 30);
            }

            @Override
            protected void onValueChanged(Item item, Date value) {
            }
        };
        time.setName("time");
        BooleanColumn<Item> flag = new BooleanColumn<Item>() {
            @Override
            public Boolean getValue(Item item) {
                return item.qty > 4;
            }

            @Override
            protected void onValueChanged(Item item, boolean value) {
            }
        };
        flag.setName("flag");
        ButtonColumn<Item> button = new ButtonColumn<Item>("Order") {
            @Override
            protected void onButtonClicked(Button b, Item item) {
                m_calls.add("button " + item.name);
            }
        };
        button.setName("button");
        ColorColumn<Item> color = new ColorColumn<Item>() {
            @Override
            public Color getValue(Item item) {
                // The green component follows qty.
                return new Color(255, item.qty, 0);
            }

            @Override
            protected void onValueChanged(Item item, Color value) {
            }
        };
        color.setName("color");
        ImageColumn<Item> image = new ImageColumn<Item>() {
            @Override
            public ImageResource getValue(Item item) {
                return StandardIcons.INSTANCE.icn_save();
            }
        };
        image.setName("image");
        m_name.addModifier(new LookupColumnModifier<Item>() {
            @Override
            protected void onLookup(Item item) {
                m_calls.add("lookup " + item.name);
            }
        });
        // Sums the quantities from 0: 0 + 3 + 12 + 7 + 5 + 1 = 28, rendered as sum 28 once the
        // footer is visible.
        m_qty.setAggregator(new Aggregator<Integer, Integer, Integer>() {
            @Override
            public Integer initial() {
                return 0;
            }

            @Override
            public Integer aggregate(Integer sum, Integer value) {
                return sum + value;
            }

            @Override
            public Integer finalize(Integer sum) {
                return sum;
            }
        }, new AggregationRenderer<Integer>() {
            @Override
            public Widget render(Integer sum) {
                return new Label("sum " + sum);
            }
        });
        for (Column<Item> c : Arrays.<Column<Item>> asList(date, time, flag, button, color, image)) {
            m_grid.addColumn(c);
        }
        // One column stays frozen at the left while the rest scroll.
        m_grid.setFrozenColumnCount(1);
        m_grid.setFooterVisible(true);
        // Called again after the extra columns are added; their cells are looked up by id only
        // after this call.
        m_grid.setId("g");

        assertEquals("pear apple fig plum kiwi", shown("name"));
        assertEquals("3 12 7 5 1", shown("qty"));
        assertEquals("name", text("g-name-header"));
        assertTrue(m_grid.getElement().getInnerText().contains("sum 28"));
        assertEquals("Order", text("g-button-1"));
        // The button column's sort operator is NEUTRAL.
        assertEquals(SortOperator.NEUTRAL, m_grid.getColumnSortOperator(button));
        assertEquals("12.01.2024", text("g-date-1"));
        assertEquals("12:30", text("g-time-1"));
        assertNotNull(find(byId("g-image-0"), "gwt-Image"));
        assertNotNull(find(byId("g-flag-0"), "Checkbox"));
        assertNotNull(find(byId("g-color-0"), "ColorField"));

        // Each click hits a different row, so every entry in m_calls can be traced to its row:
        // button row 1 apple, picker row 2 fig, drilldown row 3 plum, command row 4 kiwi,
        // drillback on date row 0 pear, and lookup on name row 2 fig.
        click(byId("g-button-1").getFirstChildElement());
        click(byId("g-pick-2"));
        click(byId("g-drill-3"));
        click(byId("g-cmd-4"));
        click(find(byId("g-date-0"), "DrilldownFieldButton"));
        click(byId("g-name-2")); // edits the cell: the lookup modifier wraps the edit widget
        click(find(byId("g-name-2"), "TriggerButton"));
        assertEquals("[button apple, pick fig, drilldown plum, command kiwi, drillback pear, lookup fig]", m_calls.toString());
        // Only apple's warning cell is visible, as it is the only quantity above 10.
        assertTrue(UIObject.isVisible(byId("g-warn-1")));
        assertFalse(UIObject.isVisible(byId("g-warn-0")));

        // Selecting through the header column is checked only after the deferred work.
        click(byId("g-sel-1"));
        later(new Runnable() {
            @Override
            public void run() {
                assertTrue(selection.isSelected(m_items.get(1)));
            }
        });
    }

    public void testFilterRowWithOperators() {
        newGrid(null);
        FilterOperatorLibrary lib = FilterOperatorLibrary.getInstance();

        // without instant filtering the typed value applies on Enter
        m_name.getFilterWidget().setValue("p", true);
        // Setting the value fires its change event, yet all five rows stay until Enter is pressed
        // in the input.
        assertEquals("pear apple fig plum kiwi", shown("name"));
        Element input = byId("g-name-filter").getElementsByTagName("input").getItem(0);
        input.dispatchEvent(Document.get().createKeyDownEvent(false, false, false, false, KeyCodes.KEY_ENTER));
        // Only names beginning with p remain; apple, which has a p later in the name, is dropped.
        assertEquals("pear plum", shown("name"));

        m_grid.setInstantFiltering(true);

        // With instant filtering on, changing the operator filters again at once: names not
        // starting with p remain.
        m_grid.setColumnFilterOperator(m_name, lib.OPERATOR_NOT_STARTS_WITH);
        assertEquals("apple fig kiwi", shown("name"));

        m_qty.getFilterWidget().setValue("4", true);
        m_grid.setColumnFilterOperator(m_qty, lib.OPERATOR_GREATER_THAN);
        // Both column filters apply together: not starting with p and qty above 4 leaves apple
        // (12) and fig (7).
        assertEquals("apple fig", shown("name"));

        // the operator menu of the filter control: "contains" is the fifth operator of a text column
        m_grid.clearFilter();
        // After clearFilter only the name filter is set.
        m_name.getFilterWidget().setValue("i", true);
        click(find(byId("g-name-filter"), "GridMenuButton"));
        // Operator menu ids count from zero; only fig and kiwi contain an i.
        click(byId("filterOperatorMenu-4"));
        assertEquals("fig kiwi", shown("name"));

        m_grid.clearFilter();
        // clearFilter removes both column filters and brings back the data order.
        assertEquals("pear apple fig plum kiwi", shown("name"));
    }

    public void testSortingByHeaderClicks() {
        newGrid(null);
        Element header = byId("g-qty-header");

        // Clicks cycle qty through ascending (1, 3, 5, 7, 12), descending, and neutral, which
        // restores the data order.
        click(header);
        assertEquals(SortOperator.ASCENDING, m_grid.getColumnSortOperator(m_qty));
        assertEquals("kiwi pear plum fig apple", shown("name"));
        click(header);
        assertEquals("apple fig plum pear kiwi", shown("name"));
        click(header);
        assertEquals("pear apple fig plum kiwi", shown("name"));

        // A click on another header sorts by name alone.
        click(byId("g-name-header"));
        assertEquals("apple fig kiwi pear plum", shown("name"));

        // shift-click keeps the name sorting and adds qty as the next key (keys in column order)
        m_grid.setDataRows(Arrays.asList(new Item("x", 2), new Item("x", 1), new Item("a", 3)));
        // With name ascending the rows order a, x, x; the two x rows keep their data order, 2
        // before 1.
        assertEquals("3 2 1", shown("qty"));
        // Shift adds qty as a second key, so the tie between the x rows breaks by qty ascending: 1
        // before 2.
        click(header, false, true);
        assertEquals("3 1 2", shown("qty"));
        assertEquals(SortOperator.ASCENDING, m_grid.getColumnSortOperator(m_name));
    }

    public void testPagingWithPageSelector() {
        newGrid(null);
        m_grid.setPageSize(2);
        assertEquals("pear apple", shown("name"));
        // Five rows at two per page make three pages; the range text counts rows from 1.
        assertEquals(3, m_grid.getPageCount());
        assertTrue(m_grid.getElement().getInnerText().contains("1 - 2 of 5"));

        // Collects the selector's elements with class Button in document order.
        Element selector = find(m_grid.getElement(), "PageSelector");
        NodeList<Element> buttons = selector.getElementsByTagName("*");
        List<Element> clickable = new ArrayList<Element>();
        for (int i = 0; i < buttons.getLength(); ++i) {
            if (buttons.getItem(i).hasClassName("Button")) {
                clickable.add(buttons.getItem(i));
            }
        }
        click(clickable.get(2)); // next
        // getCurrentPage counts from zero, so 1 is the second page.
        assertEquals(1, m_grid.getCurrentPage());
        assertEquals("fig plum", shown("name"));
        click(clickable.get(3)); // last
        // The last page holds only the fifth row.
        assertEquals("kiwi", shown("name"));
        assertTrue(m_grid.getElement().getInnerText().contains("5 - 5 of 5"));

        // A page size of 0 shows every row on one page.
        m_grid.setPageSize(0);
        assertEquals("pear apple fig plum kiwi", shown("name"));
    }

    private static boolean rowSelected(String cellId) {
        // The cell's grandparent is the row element, which carries the selected class.
        return byId(cellId).getParentElement().getParentElement().hasClassName("selected");
    }

    public void testRowSelectionSingleToggleRange() {
        newGrid(null);
        final DefaultSelectionManager<Item> selection = new DefaultSelectionManager<Item>(m_grid, new MultiSelectionModel<Item>());
        m_grid.setSelectionManager(selection);
        // a plain click on an editable cell edits it, so the cells clicked here are read-only
        m_qty.setReadOnly(true);
        // The read-only change is applied by resetting the column before any clicks.
        m_grid.resetColumn(m_qty);

        // Ctrl toggles apple on; shift on plum then selects the range from apple to plum (apple,
        // fig, plum), three rows in all.
        click(byId("g-qty-1"), true, false); // toggle
        click(byId("g-qty-3"), false, true); // range from apple to plum
        later(new Runnable() {
            @Override
            public void run() {
                assertEquals(3, selection.getSelectedCount());
                assertFalse(rowSelected("g-qty-0"));
                assertTrue(rowSelected("g-qty-2"));
                // Plum's name cell is checked to show that the whole row is marked, not only the
                // cell that was clicked.
                assertTrue(rowSelected("g-name-3"));

                click(byId("g-qty-2"), true, false); // toggle off fig
                assertFalse(selection.isSelected(m_items.get(2)));
                // A plain click replaces the selection with kiwi alone.
                click(byId("g-qty-4"), false, false); // single: only kiwi stays
                assertFalse(selection.isSelected(m_items.get(1)));
                assertTrue(selection.isSelected(m_items.get(4)));
            }
        });
    }

    public void testColumnMoveAndResizeByDragging() {
        newGrid(null);
        // Records only moves and resizes; the other personalization callbacks are ignored.
        m_grid.setPersonalizationCallback(new DataGrid.PersonalizationCallback() {
            @Override
            public void onColumnMove(int srcIndex, int numColumns, int destIndex) {
                m_calls.add("move " + srcIndex + " " + numColumns + " " + destIndex);
            }

            @Override
            public void onColumnResize(int column, int width) {
                m_calls.add("resize " + column + " " + width);
            }

            @Override
            public void onFrozenCountChanged(int count) {
            }

            @Override
            public void onColumnsHidden(int firstColumn, int numColumns) {
            }

            @Override
            public void onColumnsShown(int firstColumn, int numColumns) {
            }
        });

        // drag the qty header onto the left part of the name header
        mouse("down", byId("g-qty-header"), 0);
        // Pressing on qty's header and releasing over the left part of name's header asks for a
        // move.
        mouse("move", byId("g-name-header"), 0);
        mouse("up", byId("g-name-header"), 0);
        // Source index 1, one column, destination 0: qty is now first, and its header cell is the
        // first in the header row.
        assertEquals("[move 1 1 0]", m_calls.toString());
        assertSame(m_qty, m_grid.getColumn(0));
        Element first = byId("g-qty-header").getParentElement();
        assertSame(first.getParentElement().getFirstChildElement(), first);

        // drag the right edge of the (now second) name header cell
        m_calls.clear();
        // The header cell is the parent of the element that carries the id.
        Element cell = byId("g-name-header").getParentElement();
        // The move and the release land 180 pixels right of the cell's left edge. The reported
        // width must match getColumnWidth and the cell's inline width in pixels.
        int x = cell.getAbsoluteLeft() + 180;
        mouse("down", cell, 100000);
        mouse("move", cell, x);
        mouse("up", cell, x);
        int width = m_grid.getColumnWidth(m_name);
        assertEquals("[resize 1 " + width + "]", m_calls.toString());
        assertTrue(width != 100 && width >= 50);
        assertEquals(width + "px", cell.getStyle().getWidth());
    }

    /** The texts of the cells in the row of the given cell, left to right. */
    private static String row(String cellId) {
        // Walks the sibling cells of the given cell's row, so every column shown in that row is
        // included.
        Element row = byId(cellId).getParentElement().getParentElement();
        StringBuilder sb = new StringBuilder();
        for (Element c = row.getFirstChildElement(); c != null; c = c.getNextSiblingElement()) {
            sb.append(sb.length() == 0 ? "" : " ").append(c.getInnerText().trim());
        }
        return sb.toString();
    }

    private static IntegerColumn<Item> times(final int factor, String name) {
        // Shows qty multiplied by the factor, giving columns whose values are easy to predict.
        IntegerColumn<Item> column = new IntegerColumn<Item>() {
            @Override
            public Integer getValue(Item item) {
                return item.qty * factor;
            }

            @Override
            protected void onValueChanged(Item item, Integer value) {
            }
        };
        column.setName(name);
        return column;
    }

    public void testSetColumnIndexMovesAHeaderSpanRightAndToTheEnd() {
        newGrid(null);
        Label spanHeader = new Label("span");
        // twice and thrice share one header label with width 100, so they move as one span.
        m_grid.addColumn(times(2, "twice"), spanHeader, 100);
        m_grid.addColumn(times(3, "thrice"), spanHeader, 100);
        m_grid.setId("g");
        // Moving twice to 0 carries thrice with it, giving twice, thrice, name, qty; pear's row
        // reads 6 9 pear 3.
        m_grid.setColumnIndex(m_grid.getColumn(2), 0);
        assertEquals("6 9 pear 3", row("g-name-0"));

        // Index 3 is qty's place before the move, and the span lands in front of it.
        m_grid.setColumnIndex(m_grid.getColumn(0), 3); // the span [twice, thrice] moves right, before qty
        assertEquals("pear 6 9 3", row("g-name-0"));
        // twice shows 2 × qty for each row in data order.
        assertEquals("6 24 14 10 2", shown("twice"));

        // Index 4 equals the column count, so name ends up last, at index 3.
        m_grid.setColumnIndex(m_name, 4); // to the end
        assertSame(m_name, m_grid.getColumn(3));
        assertEquals("6 9 3 pear", row("g-name-0"));
        assertEquals("pear apple fig plum kiwi", shown("name"));
    }

    public void testUpdatingOneRowOfASortedGridShowsItAtItsSortedPlace() {
        newGrid(null);
        // One header click sorts qty ascending.
        click(byId("g-qty-header"));
        assertEquals("kiwi pear plum fig apple", shown("name"));

        // Row index 1 refers to the data order, apple's slot, not to the second row shown (pear):
        // apple is replaced by apricot with qty 12, which sorts to the end.
        m_grid.setDataRows(1, Arrays.asList(new Item("apricot", 12)));
        assertEquals("kiwi pear plum fig apricot", shown("name"));
    }

    public void testVerticalRendererShowsAndSelectsRecords() {
        // The vertical layout renders the same cell ids, so shown, text and rowSelected read it as
        // they read the row layout.
        newGrid(new VerticalDataGridRenderer());
        final DefaultSelectionManager<Item> selection = new DefaultSelectionManager<Item>(m_grid, new MultiSelectionModel<Item>());
        m_grid.setSelectionManager(selection);
        assertEquals("pear apple fig plum kiwi", shown("name"));
        assertEquals("qty", text("g-qty-header"));

        // Two ctrl clicks add apple and fig to the selection.
        click(byId("g-qty-1"), true, false);
        click(byId("g-qty-2"), true, false);
        later(new Runnable() {
            @Override
            public void run() {
                assertEquals(2, selection.getSelectedCount());
                assertTrue(rowSelected("g-name-2"));
                assertFalse(rowSelected("g-name-0"));
            }
        });
    }

    public void testPersonalizationRoundTrip() {
        newGrid(null);
        // name becomes 150 pixels wide and qty moves to the front.
        m_grid.setColumnWidth(m_name, 150);
        m_grid.setColumnIndex(m_qty, 0);
        // the header's context menu freezes the columns up to qty
        byId("g-qty-header").dispatchEvent(Document.get().createHtmlEvent("contextmenu", true, true));
        // Entry 1 of the header's context menu freezes up to qty, the first column.
        click(byId("contextMenu-1"));
        assertEquals(1, m_grid.getFrozenColumnCount());
        m_grid.setColumnVisible(m_name, false);
        // Saved after name is hidden, so the JSON holds the order, the freeze, the visibility and
        // the width.
        String saved = new DataGridPersonalizerJSON(m_grid).getData();

        TextColumn<Item> oldName = m_name;
        RootPanel.get().clear();
        // A fresh grid has new column objects, so the restored layout must be matched to them by
        // something other than object identity.
        newGrid(null);
        assertNotSame(oldName, m_name);
        new DataGridPersonalizerJSON(m_grid).setData(saved);
        assertSame(m_qty, m_grid.getColumn(0));
        assertEquals(1, m_grid.getFrozenColumnCount());
        assertFalse(m_grid.isColumnVisible(m_name));
        assertEquals(150, m_grid.getColumnWidth(m_name));
        // Saving again yields the same JSON, so restoring keeps everything that was saved.
        assertEquals(saved, new DataGridPersonalizerJSON(m_grid).getData());

        // the grid menu's column personalization popup shows the hidden column again
        click(byId("g-grid-menu"));
        // The grid menu's entry 1 opens the column popup, whose entry 1 switches name back on.
        click(byId("gridMenu-1"));
        click(byId("column-personalization-1"));
        assertTrue(m_grid.isColumnVisible(m_name));
        assertEquals("pear apple fig plum kiwi", shown("name"));

        // a layout with every column frozen keeps them all frozen
        m_grid.setFrozenColumnCount(2);
        // Both columns frozen, the whole grid.
        saved = new DataGridPersonalizerJSON(m_grid).getData();
        RootPanel.get().clear();
        newGrid(null);
        new DataGridPersonalizerJSON(m_grid).setData(saved);
        // A freeze that covers every column survives the round trip.
        assertEquals(2, m_grid.getFrozenColumnCount());
    }
}
