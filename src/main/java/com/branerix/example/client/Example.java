/*
 * Builds a single demo page when the module loads. The theme and date formats are set first. A
 * dock layout is then filled with an order form, a catalog tree, an editable grid, a bar chart, a
 * map and a Gantt chart, and a floating colour-picker window is shown over it. The grid and the
 * chart both read the shared m_items array, but the chart copies each quantity when it is built,
 * so later grid edits change the Item objects and not the bars. Nearly every listener writes into
 * the one m_status label, and the Gantt data is a Schedule whose reservations and constraints
 * refer to activities and resources by id.
 */
package com.branerix.example.client;

import com.branerix.component.client.commands.CommandInfo;
import com.branerix.component.client.commands.StandardCommands;
import com.branerix.component.client.themes.StandardIcons;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.themes.ux3.UX3;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.utils.DateUtils;
import com.branerix.component.client.widgets.Button;
import com.branerix.component.client.widgets.Checkbox;
import com.branerix.component.client.widgets.ColorField;
import com.branerix.component.client.widgets.ComboBox;
import com.branerix.component.client.widgets.DateInputField;
import com.branerix.component.client.widgets.FieldSet;
import com.branerix.component.client.widgets.Icon;
import com.branerix.component.client.widgets.IntegerInputField;
import com.branerix.component.client.widgets.Label;
import com.branerix.component.client.widgets.ListItem;
import com.branerix.component.client.widgets.MenuButton;
import com.branerix.component.client.widgets.TextInputField;
import com.branerix.component.client.widgets.Toolbar;
import com.branerix.component.client.widgets.chart.CategoryAxis;
import com.branerix.component.client.widgets.chart.NumericalAxis;
import com.branerix.component.client.widgets.chart.Series;
import com.branerix.component.client.widgets.chart.XYChart;
import com.branerix.component.client.widgets.chart.renderer.BarChartRenderer;
import com.branerix.component.client.widgets.colorpicker.ColorPicker;
import com.branerix.component.client.widgets.colorpicker.ColorPickerListener;
import com.branerix.component.client.widgets.container.DockLayoutContainer;
import com.branerix.component.client.widgets.container.ToolbarContainer;
import com.branerix.component.client.widgets.gantt.GanttChart;
import com.branerix.component.client.widgets.grid.DataGrid;
import com.branerix.component.client.widgets.grid.DefaultSelectionManager;
import com.branerix.component.client.widgets.grid.column.IntegerColumn;
import com.branerix.component.client.widgets.grid.column.TextColumn;
import com.branerix.component.client.widgets.menu.Menu;
import com.branerix.component.client.widgets.menu.SimpleMenuModel;
import com.branerix.component.client.widgets.trees.SimpleTree;
import com.branerix.component.client.widgets.trees.Tree;
import com.branerix.component.client.widgets.windows.DialogWindow;
import com.branerix.component.client.widgets.windows.FramedWindow;
import com.branerix.component.client.widgets.windows.WindowManager;
import com.branerix.component.shared.Schedule;
import com.branerix.maps.client.GeoMapWidget;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.RootLayoutPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.MultiSelectionModel;
import com.google.gwt.view.client.SelectionChangeEvent;

import java.util.Arrays;
import java.util.Date;

/**
 * The component library's example: the UX3 theme and the library's widgets on one page, as a caller puts them
 * there. Its host page (example.html) loads the map's scripts from the web application's stand-ins.
 */
public class Example implements EntryPoint {

    /** A row of the grid and a category of the chart. */
    private static class Item {
        private final String m_name;
        /**
         * Not final because the grid's quantity column writes edited values back into it.
         */
        private int m_quantity;

        Item(String name, int quantity) {
            m_name = name;
            m_quantity = quantity;
        }
    }

    /**
     * The array order sets the grid's row order, the chart's category order and the order of names
     * in the selection text; its length of five is also the starting value of the "Lines" field.
     */
    private final Item[] m_items = {new Item("Bolts", 120), new Item("Nuts", 80), new Item("Washers", 45),
            new Item("Screws", 150), new Item("Rivets", 30)};

    /**
     * Shared by every handler below; each one replaces the whole text, so the latest event is what
     * shows. It becomes visible when createForm adds it to the field row.
     */
    private final Label m_status = new Label("Ready");

    /**
     * GWT calls this once as the entry point; everything on the page is built here.
     */
    @Override
    public void onModuleLoad() {
        // Runs before any widget below is created, as does the date-format call that follows.
        Theme.create(UX3.getName());
        // The user's date and time formats, for the date and time fields and the Gantt chart.
        DateUtils.setDateTimeFormats("dd-MM-yyyy", "HH:mm:ss", "HH:mm");

        // Each add call takes the widget, its title and a short id string for its region.
        DockLayoutContainer dock = new DockLayoutContainer();
        dock.addNorth(createForm(), "Order", "form");
        dock.addWest(createTree(), "Catalog", "tree");
        dock.addCenter(createGrid(), "Items", "grid");
        // The east style and vertical layout are set before the east widgets are added, so the
        // chart and the map share the east region stacked one above the other.
        dock.setEastStyle(DockLayoutContainer.DockStyle.WINDOW);
        dock.setEastVerticalLayout(true);
        dock.addEast(createChart(), "Quantities", "chart");
        GeoMapWidget map = GeoMapWidget.createOSMMapWidget();
        // getMapLonLat takes longitude before latitude; the second setCenter argument is the zoom
        // level.
        map.getMap().setCenter(map.getMapLonLat(4.48, 51.92), 10);
        dock.addEast(map, "Depots", "map");
        dock.addSouth(createGantt(), "Schedule", "gantt");
        // The north region gets a fixed pixel height, while the other regions are sized as
        // percentages of the page.
        dock.setNorthSize("150px");
        dock.setWestSize("15%");
        dock.setEastSize("30%");
        dock.setSouthSize("35%");
        RootLayoutPanel.get().add(dock);

        // The window belongs to the body element's window manager, so it floats above the dock
        // layout instead of sitting inside it.
        FramedWindow window = new FramedWindow(WindowManager.getWindowManager(RootPanel.getBodyElement()), "Color");
        ColorPicker picker = new ColorPicker(true);
        picker.addListener(new ColorPickerListener() {
            @Override
            public void colorPicked(Color color) {
                // The transparent swatch picks a color that is not valid (no hex string).
                m_status.setText(color == null ? "No color" : color.isValid() ? "Color #" + color.toHexString() : "Transparent");
            }
        });
        window.setContent(picker);
        window.show();
    }

    /**
     * Of the three toolbar buttons only Save gets a click handler; New and Delete show their
     * command's icon and label but do nothing.
     */
    private Widget createForm() {
        Toolbar toolbar = new Toolbar();
        toolbar.add(createCommandButton(StandardCommands.ID.FILE_NEW));
        Button save = createCommandButton(StandardCommands.ID.FILE_SAVE);
        save.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                showSaveDialog();
            }
        });
        toolbar.add(save);
        toolbar.add(createCommandButton(StandardCommands.ID.EDIT_DELETE));

        SimpleMenuModel model = new SimpleMenuModel();
        // Each menu entry runs a Command from status, which only sets the status text.
        model.add(model.new MenuItem("Copy order", status("Order copied")));
        model.add(model.new MenuItem("Print order", status("Order printed")));
        model.addSeparator();
        model.add(model.new MenuItem("Close order", status("Order closed")));
        MenuButton actions = new MenuButton("Actions");
        actions.setMenu(new Menu("actions", model));
        toolbar.add(actions);

        // The toolbar is wrapped in a ToolbarContainer before it goes into the form, above the
        // field set.
        ToolbarContainer toolbars = new ToolbarContainer();
        toolbars.add(toolbar);

        HorizontalPanel fields = new HorizontalPanel();
        fields.setSpacing(4);
        fields.add(new Label("Customer"));
        fields.add(new TextInputField("Harbour Supplies"));
        fields.add(new Label("Delivery"));
        DateInputField delivery = new DateInputField();
        // The delivery date starts at the current moment of loading the page and is shown in the
        // date format set in onModuleLoad.
        delivery.setAbsoluteDate(new Date());
        fields.add(delivery);
        fields.add(new Label("Lines"));
        // The field checks its input on change events, which it listens to once a value-change handler is added.
        IntegerInputField lines = new IntegerInputField(m_items.length);
        lines.addValueChangeHandler(new ValueChangeHandler<Integer>() {
            @Override
            public void onValueChange(ValueChangeEvent<Integer> event) {
                m_status.setText("Lines: " + event.getValue());
            }
        });
        fields.add(lines);
        fields.add(new Label("Carrier"));
        // The combo box gets its three choices as a fixed ListItem array.
        fields.add(new ComboBox(new ListItem[] {new ListItem("Road"), new ListItem("Rail"), new ListItem("Sea")}));
        fields.add(new Checkbox("Urgent"));
        fields.add(new Label("Label color"));
        fields.add(new ColorField());
        // The status label sits at the end of the field row, so every message appears there.
        fields.add(m_status);
        FieldSet fieldSet = new FieldSet();
        fieldSet.setCaptionText("Order");
        fieldSet.setContentWidget(fields);

        FlowPanel form = new FlowPanel();
        form.add(toolbars);
        form.add(fieldSet);
        return form;
    }

    /**
     * Takes the icon image and label from the standard command table for the given id; it attaches
     * no handler, so callers add behaviour themselves.
     */
    private static Button createCommandButton(StandardCommands.ID id) {
        CommandInfo info = StandardCommands.getCommandInfo(id);
        return new Button(new Icon(info.getImage()), info.getLabel());
    }

    /**
     * The parameter is final so the anonymous Command can capture it; each call makes a new
     * Command bound to its own text.
     */
    private Command status(final String text) {
        return new Command() {
            @Override
            public void execute() {
                m_status.setText(text);
            }
        };
    }

    /**
     * A new dialog is built on every Save click and hidden again from its own handler once a
     * button is chosen.
     */
    private void showSaveDialog() {
        final DialogWindow dialog = new DialogWindow(WindowManager.getWindowManager(RootPanel.getBodyElement()), "Save", null);
        dialog.setImage(DialogWindow.ImageType.Confirmation);
        dialog.setContent(new Label("Save the order?"));
        dialog.setButtons(new String[] {"Yes", "No"}, 0, 1);
        dialog.addSelectionHandler(new SelectionHandler<Integer>() {
            @Override
            public void onSelection(SelectionEvent<Integer> event) {
                // Index 0 is the first label, "Yes", which gives "Order saved"; any other index,
                // here only "No", gives "Not saved".
                m_status.setText(event.getSelectedItem() == 0 ? "Order saved" : "Not saved");
                dialog.hide();
            }
        });
        dialog.show();
    }

    private static Widget createTree() {
        SimpleTree tree = new SimpleTree();
        // The first string of each row names the folder and the rest are its leaves, which is why
        // the inner loop starts at 1; "Fasteners" thus gets three leaves and "Fittings" two.
        String[][] catalog = {{"Fasteners", "Bolts", "Nuts", "Screws"}, {"Fittings", "Washers", "Rivets"}};
        for (String[] group : catalog) {
            Tree.Item folder = tree.createItem();
            folder.setFolder(true);
            // The text is passed as an array with one entry, and the two remaining arguments are
            // left null.
            folder.setText(new String[] {group[0]}, null, null);
            tree.getRoot().addItem(folder);
            for (int i = 1; i < group.length; ++i) {
                Tree.Item item = tree.createItem();
                item.setText(new String[] {group[i]}, null, null);
                folder.addItem(item);
            }
            // The folder is expanded only after all of its children have been added.
            folder.setExpanded(true);
        }
        return tree;
    }

    private Widget createGrid() {
        DataGrid<Item> grid = new DataGrid<Item>();
        TextColumn<Item> name = new TextColumn<Item>() {
            @Override
            public String getValue(Item item) {
                return item.m_name;
            }

            // The name column is read-only, so this edit callback is left empty.
            @Override
            protected void onValueChanged(Item item, String value) {
            }
        };
        name.setReadOnly(true);
        name.setDisplayName("Item");
        grid.addColumn(name);
        IntegerColumn<Item> quantity = new IntegerColumn<Item>() {
            @Override
            public Integer getValue(Item item) {
                return item.m_quantity;
            }

            @Override
            protected void onValueChanged(Item item, Integer value) {
                // Writes the edited value straight into the shared Item, so the row and m_items
                // agree afterwards.
                item.m_quantity = value;
            }
        };
        quantity.setDisplayName("Quantity");
        grid.addColumn(quantity);
        // Arrays.asList returns a fixed-size view of m_items, so the grid rows are the same Item
        // objects the chart and the selection handler use.
        grid.setDataRows(Arrays.asList(m_items));
        // Without a selection manager the grid selects nothing.
        final MultiSelectionModel<Item> selection = new MultiSelectionModel<Item>();
        grid.setSelectionManager(new DefaultSelectionManager<Item>(grid, selection));
        selection.addSelectionChangeHandler(new SelectionChangeEvent.Handler() {
            @Override
            public void onSelectionChange(SelectionChangeEvent event) {
                StringBuilder names = new StringBuilder();
                // Walks m_items rather than the selection, so names always come out in array
                // order: picking Nuts and then Bolts gives "Selected: Bolts, Nuts".
                for (Item item : m_items) {
                    if (selection.isSelected(item)) {
                        names.append(names.length() == 0 ? "Selected: " : ", ").append(item.m_name);
                    }
                }
                m_status.setText(names.length() == 0 ? "No selection" : names.toString());
            }
        });
        return grid;
    }

    private Widget createChart() {
        XYChart<String> chart = new XYChart<String>(new BarChartRenderer<String>());
        chart.setDomainAxis(new CategoryAxis<String>());
        NumericalAxis quantities = new NumericalAxis();
        // Fixing the minimum at zero makes every bar start from zero, even the smallest quantity
        // of 30.
        quantities.setMinimum(0.0);
        chart.setValueAxis(XYChart.ValueAxisType.PRIMARY, quantities);
        Series<String, Integer> series = new Series<String, Integer>("Quantity");
        series.setFillColor(new Color(0x1f, 0x77, 0xb4));
        for (Item item : m_items) {
            // Each point copies the current quantity, boxed to an Integer, so later grid edits do
            // not move the bars.
            series.addPoint(item.m_name, item.m_quantity);
        }
        chart.addSeries(series);
        return chart;
    }

    private static Widget createGantt() {
        DateTimeFormat format = DateTimeFormat.getFormat("yyyy-MM-dd");
        // "work" and "transport" must match the Legend ids given below, and the integer after the
        // legend is the completion percentage.
        Schedule.Activity design = new Schedule.Activity("design", "Design", format.parse("2024-06-03"),
                format.parse("2024-06-07"), false, "work", 100, null, null, null, true);
        Schedule.Activity build = new Schedule.Activity("build", "Build", format.parse("2024-06-10"),
                format.parse("2024-06-21"), false, "work", 40, null, null, null, true);
        Schedule.Activity ship = new Schedule.Activity("ship", "Ship", format.parse("2024-06-24"),
                format.parse("2024-06-26"), false, "transport", 0, null, null, null, true);
        // Passing the three children makes project their parent through Schedule's child list,
        // which also makes project not selectable; its span runs from design's start to ship's
        // end.
        Schedule.Activity project = new Schedule.Activity("project", "Order 1042", format.parse("2024-06-03"),
                format.parse("2024-06-26"), false, null, null, null, null, Arrays.asList(design, build, ship), true);
        // Both resources carry a quantity of 1, while the root resource carries none and only
        // groups them.
        Schedule.Resource workshop = new Schedule.Resource("workshop", "Workshop", false, 1, null, null);
        Schedule.Resource truck = new Schedule.Resource("truck", "Truck", false, 1, null, null);
        Schedule.Resource resources = new Schedule.Resource("resources", "Resources", false, null, null,
                Arrays.asList(workshop, truck));
        // The single-resource Reservation constructor sets the old and new resource to the same
        // id, and each end_start constraint links two activities by id. The flags show both views,
        // start on the Gantt view, expand every row, show completion and disallow deleting.
        Schedule schedule = new Schedule(project, resources,
                new Schedule.Reservation[] {new Schedule.Reservation("workshop", "design", false),
                        new Schedule.Reservation("workshop", "build", false), new Schedule.Reservation("truck", "ship", false)},
                new Schedule.Constraint[] {new Schedule.Constraint("design", "build", Schedule.Constraint.Type.end_start, false),
                        new Schedule.Constraint("build", "ship", Schedule.Constraint.Type.end_start, false)},
                new Schedule.Legend[] {new Schedule.Legend("work", "#1f77b4", "Work"),
                        new Schedule.Legend("transport", "#ff7f0e", "Transport")},
                true, true, false, true, true, false);
        GanttChart gantt = new GanttChart();
        gantt.setSchedule(schedule);
        return gantt;
    }
}
