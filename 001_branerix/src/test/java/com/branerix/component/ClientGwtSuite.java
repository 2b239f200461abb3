package com.branerix.component;

import com.branerix.component.client.themes.ThemeGwtTest;
import com.branerix.component.client.widgets.ProgressIndicatorGwtTest;
import com.branerix.component.client.widgets.chart.XYChartGwtTest;
import com.branerix.component.client.widgets.gantt.GanttChartGwtTest;
import com.branerix.maps.client.GeoMapWidgetGwtTest;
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
        suite.addTestSuite(XYChartGwtTest.class);
        suite.addTestSuite(GanttChartGwtTest.class);
        // module com.branerix.maps.MapsWithStandIns: a second GWT compile
        suite.addTestSuite(GeoMapWidgetGwtTest.class);
        return suite;
    }
}
