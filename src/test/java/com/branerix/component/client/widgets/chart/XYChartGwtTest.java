/*
 * Renders XYChart with bar, line and area renderers and checks the SVG it produces: path "d" data,
 * element counts, texts and series click events. gwtSetUp installs HtmlUnitSvg so the chart finds
 * the SVG lengths, transforms and bounding boxes it uses, and gwtTearDown empties the root panel
 * after each test. Each rendering test builds a chart and hands its assertions to show, which
 * sizes and attaches the chart, runs them in a deferred command and then calls finishTest. The
 * optimizer test calls DefaultAxisOptimizer directly.
 */
package com.branerix.component.client.widgets.chart;

import com.branerix.component.client.math.Range;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.widgets.chart.events.SeriesClickEvent;
import com.branerix.component.client.widgets.chart.pattern.HatchPattern;
import com.branerix.component.client.widgets.chart.renderer.AreaChartRenderer;
import com.branerix.component.client.widgets.chart.renderer.BarChartRenderer;
import com.branerix.component.client.widgets.chart.renderer.LineChartRenderer;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.ui.RootPanel;

import java.util.ArrayList;
import java.util.List;

public class XYChartGwtTest extends GWTTestCase {

    @Override
    public String getModuleName() {
        return "com.branerix.component.Component";
    }

    @Override
    protected void gwtSetUp() {
        // install returns at once when SVG elements already have getBBox, so running it before
        // every test patches the prototype only once.
        HtmlUnitSvg.install();
    }

    @Override
    protected void gwtTearDown() {
        // Removes the chart each test attached, so charts do not pile up on the page across tests.
        RootPanel.get().clear();
    }

    public void testChartRendersItsSeries() {
        final XYChart<String> chart = new XYChart<String>();
        final BarChartRenderer<String> bars = new BarChartRenderer<String>();
        final LineChartRenderer<String> lines = new LineChartRenderer<String>();
        chart.addRenderer(bars);
        chart.addRenderer(lines);
        chart.setDomainAxis(new CategoryAxis<String>());
        chart.setValueAxis(XYChart.ValueAxisType.PRIMARY, new NumericalAxis());
        final Series<String, Integer> sales = new Series<String, Integer>("Sales");
        sales.setFillColor(new Color(0, 0, 255));
        sales.setFillPattern(new HatchPattern(4, 0));
        sales.addPoint("Q1", 10);
        sales.addPoint("Q2", 30);
        sales.addPoint("Q3", 20);
        Series<String, Integer> target = new Series<String, Integer>("Target");
        target.setLineMarker(Marker.CIRCLE);
        // Target has no Q2 point, so its line has two points against the three bars of Sales.
        target.addPoint("Q1", 15);
        target.addPoint("Q3", 25);
        chart.addSeries(sales, bars);
        chart.addSeries(target, lines);
        final List<Object> clicked = new ArrayList<Object>();
        chart.addSeriesClickEventHandler(sales, new SeriesClickEvent.Handler() {
            @Override
            public void onSeriesClicked(SeriesClickEvent<?> event) {
                clicked.add(event.getSeriesX());
                clicked.add(event.getSeriesY());
            }
        });

        show(chart, new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                // a filled, hatched bar and its outline a point
                List<Element> bar = children(bars.getElement(), "path");
                // Six paths means two per point, fill and outline, for the three points of Sales;
                // the second pair belongs to the Q2 bar.
                assertEquals(6, bar.size());
                // The fill refers by url to a pattern, and the chart holds exactly one pattern
                // element, for the one hatched series.
                assertTrue(bar.get(0).getAttribute("fill").matches("url\\(#\\d+-pattern-0\\)"));
                assertEquals(1, chart.getElement().getElementsByTagName("pattern").getLength());
                // the line joins the two points, a circle marks each
                String line = children(lines.getElement(), "path").get(0).getAttribute("d");
                // One M and one L make a single segment from Q1 to Q3.
                assertTrue(line, line.matches("M[^ML]+L[^ML]+"));
                assertEquals(2, children(lines.getElement(), "svg").size());
                // Only whole texts that match the pattern count, so axis numbers are left out.
                // Legend names come before category labels in document order.
                assertEquals("Sales Target Q1 Q2 Q3", texts(chart.getElement(), "Q\\d|[A-Z][a-z]+"));

                // Path index 2 is the fill of the Q2 bar. The click reports its category and its
                // value 30 as a Number.
                bar.get(2).dispatchEvent(Document.get().createClickEvent(1, 0, 0, 0, 0, false, false, false, false));
                assertEquals("Q2", clicked.get(0));
                assertEquals(30.0, ((Number) clicked.get(1)).doubleValue());
            }
        });
    }

    public void testOptimizerRoundsTheLimitsToTickDistances() {
        NumericalAxis axis = new NumericalAxis();
        DefaultAxisOptimizer optimizer = new DefaultAxisOptimizer();
        // 420 px allow 8 ticks: 727 / 8 rounds up to 95
        assertResult(0, 760, 95, optimizer.optimize(axis, new Range(3, 730), 420, null));
        // a fixed end stays, the free one moves out to a whole number of ticks
        axis.setMinimum(1.0);
        // The free maximum becomes 1 + 8 × 95 = 761, the first whole number of ticks from 1 that
        // reaches 730.
        assertResult(1, 761, 95, optimizer.optimize(axis, new Range(3, 730), 420, null));
        // with both ends fixed the distance divides the range
        axis.setMaximum(71.0);
        // The data range 3 to 50 is ignored. The fixed 1 to 71 spans 70, which a distance of 10
        // divides into 7 intervals.
        assertResult(1, 71, 10, optimizer.optimize(axis, new Range(3, 50), 420, null));
        // a flat range keeps its limits with a distance of 1
        axis.setMinimum(null);
        axis.setMaximum(null);
        assertResult(5, 5, 1, optimizer.optimize(axis, new Range(5, 5), 420, null));

        // logarithmic: decades, as many a tick as the 4 decades need for 3 ticks
        axis.setType(NumericalAxis.Type.LOGARITHMIC);
        // 3 to 4500 lies in the decades from 1 to 10,000. A distance of 100 is two decades a tick,
        // giving ticks at 1, 100 and 10,000.
        assertResult(1, 10000, 100, optimizer.optimize(axis, new Range(3, 4500), 150, null));
        // 10 decades in 3 ticks: 5 decades a tick, not one step over all of them
        assertResult(1, 1e10, 1e5, optimizer.optimize(axis, new Range(3, 4.5e9), 150, null));
        // At 420 px each of the 4 decades gets a tick, so the distance is 10. The fixed minimum of
        // -1, which has no logarithm, comes back as 1.
        axis.setMinimum(-1.0);
        assertResult(1, 10000, 10, optimizer.optimize(axis, new Range(3, 4500), 420, null));
    }

    /**
     * The series has a 2022 point, but the explicit axis lists only 2020 and 2021. Values from 3
     * to 9000 put the log axis labels at each decade from 1 to 10,000.
     */
    public void testLogarithmicAxisTicksDecades() {
        final XYChart<Integer> chart = new XYChart<Integer>(new AreaChartRenderer<Integer>());
        ExplicitAxis<Integer> years = new ExplicitAxis<Integer>();
        List<Integer> categories = new ArrayList<Integer>();
        categories.add(2020);
        categories.add(2021);
        years.setCategories(categories);
        chart.setDomainAxis(years);
        NumericalAxis amounts = new NumericalAxis();
        amounts.setType(NumericalAxis.Type.LOGARITHMIC);
        chart.setValueAxis(XYChart.ValueAxisType.PRIMARY, amounts);
        Series<Integer, Double> growth = new Series<Integer, Double>("Growth");
        growth.setFillColor(new Color(0, 128, 0));
        growth.addPoint(2020, 3.0);
        growth.addPoint(2021, 4500.0);
        growth.addPoint(2022, 9000.0);
        chart.addSeries(growth);
        chart.setLegendPosition(Chart.LegendPosition.HIDDEN);

        show(chart, new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                assertEquals("2020 2021 1 10 100 1,000 10,000", texts(chart.getElement(), "[\\d,]+"));
                // the points of the explicit categories only, placed by their logarithm between the gridlines of 1
                // and 10,000
                List<Element> paths = children(chart.getRenderer(0).getElement(), "path");
                // Splitting "M x y L x y" on the commands and spaces leaves an empty first item
                // and four numbers. That is two points, 2022 being left out, and line[2] is the y
                // of the 2020 point, value 3.
                String[] line = paths.get(1).getAttribute("d").split("[ML ]+");
                assertEquals(5, line.length);
                NodeList<Element> groups = chart.getElement().getElementsByTagName("g");
                int gridlines = 0;
                // Steps to the first g element with class Gridlines; its line children are read
                // next.
                while (!"Gridlines".equals(groups.getItem(gridlines).getAttribute("class"))) {
                    gridlines++;
                }
                List<Element> grid = children(groups.getItem(gridlines), "line");
                double bottom = Double.parseDouble(grid.get(1).getAttribute("y1"));
                double top = Double.parseDouble(grid.get(grid.size() - 1).getAttribute("y1"));
                // The 4 decades split the height evenly, so 3 sits log10(3) ≈ 0.477 of a decade
                // above the bottom gridline, about 11.9 % of the span.
                assertEquals(bottom - (bottom - top) * Math.log10(3) / 4, Double.parseDouble(line[2]), 0.01);
            }
        });
    }

    public void testStackedBarsStartOnTheBarBelow() {
        // The renderer is built with true, and the two series share group 0, 20 below 30, on an
        // axis whose minimum is fixed at 0.
        final XYChart<String> chart = new XYChart<String>(new BarChartRenderer<String>(true));
        chart.setDomainAxis(new CategoryAxis<String>());
        NumericalAxis amounts = new NumericalAxis();
        amounts.setMinimum(0.0);
        chart.setValueAxis(XYChart.ValueAxisType.PRIMARY, amounts);
        final List<Object> clicked = new ArrayList<Object>();
        for (int value : new int[] { 20, 30 }) {
            Series<String, Integer> series = new Series<String, Integer>("S" + value);
            series.setFillColor(new Color(value, 0, 0));
            series.setGroup(0);
            series.addPoint("Q1", value);
            chart.addSeries(series);
            chart.addSeriesClickEventHandler(series, new SeriesClickEvent.Handler() {
                @Override
                public void onSeriesClicked(SeriesClickEvent<?> event) {
                    clicked.add(event.getSeriesY());
                }
            });
        }

        show(chart, new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                List<Element> bars = children(chart.getRenderer(0).getElement(), "path");
                // M x1 base V top H x2 V base Z; the second bar stands on the first, in the same place
                String[] lower = bars.get(0).getAttribute("d").split("[MVHZ ]+");
                String[] upper = bars.get(2).getAttribute("d").split("[MVHZ ]+");
                assertEquals(lower[1], upper[1]);
                assertEquals(lower[4], upper[4]);
                assertEquals(lower[3], upper[2]);
                double base = Double.parseDouble(lower[2]);
                // Heights from the base are in proportion to the values: the lower top is 20 units
                // high and the upper top 20 + 30 = 50, a ratio of 0.4.
                assertEquals(20.0 / 50, (base - Double.parseDouble(lower[3])) / (base - Double.parseDouble(upper[3])), 1e-6);
                // a click on the upper bar reports its series' own value, not the stack's top
                bars.get(2).dispatchEvent(Document.get().createClickEvent(1, 0, 0, 0, 0, false, false, false, false));
                assertEquals(30.0, ((Number) clicked.get(0)).doubleValue());
            }
        });
    }

    public void testRendererAddedToATransposedChartDrawsAcross() {
        final XYChart<String> chart = new XYChart<String>();
        // The chart is transposed before the renderer is added, and the test checks that this
        // later renderer still draws horizontally.
        chart.setTransposed(true);
        final BarChartRenderer<String> bars = new BarChartRenderer<String>();
        chart.addRenderer(bars);
        chart.setDomainAxis(new CategoryAxis<String>());
        chart.setValueAxis(XYChart.ValueAxisType.PRIMARY, new NumericalAxis());
        Series<String, Integer> sales = new Series<String, Integer>("Sales");
        sales.setFillColor(new Color(0, 0, 255));
        sales.addPoint("Q1", 10);
        chart.addSeries(sales, bars);

        show(chart, new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                // M base y1 H value V y2 H base Z: the bar reaches sideways from the baseline
                String bar = children(bars.getElement(), "path").get(0).getAttribute("d");
                assertTrue(bar, bar.matches("M[^MHVZ]+H[^MHVZ]+V[^MHVZ]+H[^MHVZ]+Z"));
            }
        });
    }

    private static void assertResult(double min, double max, double tickDistance, NumericalAxis.Optimizer.Result result) {
        // Compares each of the three results within 1e-9, leaving room for floating-point error in
        // the derived limits.
        assertEquals(min, result.getMinimum(), 1e-9);
        assertEquals(max, result.getMaximum(), 1e-9);
        assertEquals(tickDistance, result.getTickDistance(), 1e-9);
    }

    /** Shows the chart at 400 x 300 and checks it once it has been laid out. */
    private void show(XYChart<?> chart, final Scheduler.ScheduledCommand check) {
        // The fixed size gives the layout a known area. delayTestFinish fails the test if
        // finishTest is not reached within 10 seconds, and the deferred command runs the checks
        // after the current event loop turn.
        chart.setPixelSize(400, 300);
        RootPanel.get().add(chart);
        delayTestFinish(10000);
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                check.execute();
                finishTest();
            }
        });
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<Element>();
        // Only direct child elements are collected. Tag names are compared ignoring case, so
        // "path" matches whatever case getTagName reports.
        for (Element child = parent.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
            if (child.getTagName().equalsIgnoreCase(tag)) {
                result.add(child);
            }
        }
        return result;
    }

    /** The visible texts that match the pattern, in document order. */
    private static String texts(Element parent, String pattern) {
        StringBuilder result = new StringBuilder();
        NodeList<Element> texts = parent.getElementsByTagName("text");
        for (int i = 0; i < texts.getLength(); i++) {
            Element text = texts.getItem(i);
            // Skips text elements with class TextRuler. String.matches needs the whole inner text
            // to match, so a text that only contains a match is left out.
            if (!"TextRuler".equals(text.getAttribute("class")) && text.getInnerText().matches(pattern)) {
                result.append(result.length() > 0 ? " " : "").append(text.getInnerText());
            }
        }
        return result.toString();
    }
}
