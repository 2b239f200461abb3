package com.branerix.component;

import com.branerix.component.client.shortcut.ShortcutHandlerGwtTest;
import com.branerix.component.client.themes.ThemeGwtTest;
import com.branerix.component.client.widgets.ProgressIndicatorGwtTest;
import com.branerix.component.client.widgets.container.DockLayoutContainerGwtTest;
import com.branerix.component.client.widgets.container.LayoutPanelsGwtTest;
import com.branerix.component.client.widgets.container.ListItemPanelGwtTest;
import com.branerix.component.client.widgets.container.TabPanelsGwtTest;
import com.branerix.component.client.widgets.grid.DataGridGwtTest;
import com.branerix.component.client.widgets.trees.TreesGwtTest;
import com.google.gwt.junit.tools.GWTTestSuite;

import junit.framework.Test;

/**
 * All GWTTestCase tests of the library: GWT compiles them together into one module, once; surefire runs only this
 * suite, not the *GwtTest classes one by one. Add each new *GwtTest class here.
 */
public class ClientGwtSuite extends GWTTestSuite {

    public static Test suite() {
        GWTTestSuite suite = new GWTTestSuite("Client library in HtmlUnit");
        suite.addTestSuite(ThemeGwtTest.class);
        suite.addTestSuite(ProgressIndicatorGwtTest.class);
        suite.addTestSuite(DataGridGwtTest.class);
        suite.addTestSuite(ShortcutHandlerGwtTest.class);
        suite.addTestSuite(DockLayoutContainerGwtTest.class);
        suite.addTestSuite(LayoutPanelsGwtTest.class);
        suite.addTestSuite(ListItemPanelGwtTest.class);
        suite.addTestSuite(TabPanelsGwtTest.class);
        suite.addTestSuite(TreesGwtTest.class);
        return suite;
    }
}
