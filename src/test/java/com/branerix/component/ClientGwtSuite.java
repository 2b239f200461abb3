/*
 * Gathers the library's browser-side test classes into one JUnit 3 style suite that GWT's test
 * support runs under HtmlUnit. The static suite() method builds a GWTTestSuite, registers each
 * test class in turn and hands the result back to the runner. The classes cover themes, widgets,
 * containers, charts, trees, grids, menus, windows, shortcuts and cross-window messaging, plus a
 * map widget test that uses a separate GWT module. Removing a line here silently drops that class
 * from the build's test run, because nothing else selects the classes.
 */
package com.branerix.component;

import com.branerix.component.client.post.PostMessageGwtTest;
import com.branerix.component.client.shortcut.ShortcutHandlerGwtTest;
import com.branerix.component.client.themes.ThemeGwtTest;
import com.branerix.component.client.utils.DateAndNumberRulesGwtTest;
import com.branerix.component.client.widgets.ButtonsGwtTest;
import com.branerix.component.client.widgets.ChoiceFieldsGwtTest;
import com.branerix.component.client.widgets.DateTimeFieldsGwtTest;
import com.branerix.component.client.widgets.NumberFieldsGwtTest;
import com.branerix.component.client.widgets.ProgressIndicatorGwtTest;
import com.branerix.component.client.widgets.TextFieldsGwtTest;
import com.branerix.component.client.widgets.TriggerFieldsGwtTest;
import com.branerix.component.client.widgets.chart.XYChartGwtTest;
import com.branerix.component.client.widgets.container.DockLayoutContainerGwtTest;
import com.branerix.component.client.widgets.container.LayoutPanelsGwtTest;
import com.branerix.component.client.widgets.container.ListItemPanelGwtTest;
import com.branerix.component.client.widgets.container.TabPanelsGwtTest;
import com.branerix.component.client.widgets.gantt.GanttChartGwtTest;
import com.branerix.component.client.widgets.grid.DataGridGwtTest;
import com.branerix.component.client.widgets.menu.MenuGwtTest;
import com.branerix.component.client.widgets.trees.TreesGwtTest;
import com.branerix.component.client.widgets.windows.WindowsGwtTest;
import com.branerix.maps.client.GeoMapWidgetGwtTest;
import com.google.gwt.junit.tools.GWTTestSuite;

import junit.framework.Test;

/**
 * All GWTTestCase tests of the library: GWT compiles them together into one module, once; surefire runs only this
 * suite, not the *GwtTest classes one by one. Add each new *GwtTest class here.
 */
public class ClientGwtSuite extends GWTTestSuite {

    /**
     * JUnit 3 runners look for a public static method named suite and run the Test it returns
     * instead of scanning this class for test methods.
     */
    public static Test suite() {
        // The name is only the label the runner shows for this suite in its report.
        GWTTestSuite suite = new GWTTestSuite("Client library in HtmlUnit");
        // Each addTestSuite call adds every public test method of the given GWTTestCase class.
        suite.addTestSuite(ThemeGwtTest.class);
        suite.addTestSuite(ProgressIndicatorGwtTest.class);
        suite.addTestSuite(PostMessageGwtTest.class);
        suite.addTestSuite(DateAndNumberRulesGwtTest.class);
        suite.addTestSuite(ButtonsGwtTest.class);
        suite.addTestSuite(ChoiceFieldsGwtTest.class);
        suite.addTestSuite(DateTimeFieldsGwtTest.class);
        suite.addTestSuite(NumberFieldsGwtTest.class);
        suite.addTestSuite(TextFieldsGwtTest.class);
        suite.addTestSuite(TriggerFieldsGwtTest.class);
        suite.addTestSuite(MenuGwtTest.class);
        suite.addTestSuite(WindowsGwtTest.class);
        suite.addTestSuite(DataGridGwtTest.class);
        suite.addTestSuite(ShortcutHandlerGwtTest.class);
        suite.addTestSuite(DockLayoutContainerGwtTest.class);
        suite.addTestSuite(LayoutPanelsGwtTest.class);
        suite.addTestSuite(ListItemPanelGwtTest.class);
        suite.addTestSuite(TabPanelsGwtTest.class);
        suite.addTestSuite(TreesGwtTest.class);
        suite.addTestSuite(XYChartGwtTest.class);
        suite.addTestSuite(GanttChartGwtTest.class);
        // module com.branerix.maps.MapsWithStandIns: a second GWT compile
        suite.addTestSuite(GeoMapWidgetGwtTest.class);
        // The returned suite is the whole client test run.
        return suite;
    }
}
