/*
 * Loads map scripts one after another from the module's maphosts folder into the top window, then
 * builds OpenStreetMap, Google and Bing widgets and checks their base layers, controls and
 * projection. Route requests are chained, each started in the previous callback: Google across
 * three points, then Bing across two, then Bing with one point. The test ends only when the last
 * callback calls finishTest.
 */
package com.branerix.maps.client;

import com.branerix.component.client.HasGeoMapConfig;
import com.branerix.component.client.utils.SuccessCallback;
import com.google.gwt.core.client.Callback;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.ScriptInjector;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.ui.RootPanel;

import java.util.Arrays;
import java.util.List;

import org.gwtopenmaps.openlayers.client.Bounds;
import org.gwtopenmaps.openlayers.client.LonLat;

public class GeoMapWidgetGwtTest extends GWTTestCase {

    @Override
    public String getModuleName() {
        return "com.branerix.maps.MapsWithStandIns";
    }

    public void testMapBuildsItsLayersAndRoutesThroughTheStandIn() {
        // Makes the test asynchronous; it fails unless finishTest is called within 60000 ms.
        delayTestFinish(60000);
        // the host page's scripts: OpenLayers, the Google Maps script, the OpenStreetMap script and the hosts setting
        load("openlayers/OpenLayers.js", "google/maps/api/js", "maphosts.js");
    }

    private void onScriptsLoaded() {
        final LonLat amsterdam = new LonLat(4.89, 52.37);
        final LonLat rotterdam = new LonLat(4.48, 51.92);
        LonLat utrecht = new LonLat(5.12, 52.09);
        // create sizes the widget to 300 by 200, adds it to the page and centers it on 4.89, 52.37
        // at zoom 8.
        GeoMapWidget osm = create(HasGeoMapConfig.GeoMapType.OPENSTREETMAP, null);
        assertEquals("OpenLayers.Layer.OSM.Mapnik", className(osm.getMap().getBaseLayer().getJSObject()));
        assertTrue(osm.isNavigationControlEnabled());
        osm.setNavigationControlEnabled(false);
        assertFalse(osm.isNavigationControlEnabled());
        osm.setZoomEnabled(false);
        assertFalse(osm.isZoomEnabled());
        // getMapLonLat converts to the map's projection, and transforming back returns latitude
        // 52.37 to within 1e-9.
        LonLat center = osm.getMapLonLat(4.89, 52.37);
        assertEquals(52.37, osm.transformFromMapProjection(center).lat(), 1e-9);
        // The OpenStreetMap widget returns an invalid route; this callback does not end the test.
        osm.getRoute(Arrays.asList(amsterdam, rotterdam), new SuccessCallback<RouteData>() {
            @Override
            public void onSuccess(RouteData route) {
                assertFalse(route.isValid());
            }
        });

        final GeoMapWidget google = create(HasGeoMapConfig.GeoMapType.GOOGLEMAPS, null);
        assertEquals("OpenLayers.Layer.Google", className(google.getMap().getBaseLayer().getJSObject()));
        final GeoMapWidget bing = create(HasGeoMapConfig.GeoMapType.BINGMAPS, "key");
        assertEquals("OpenLayers.Layer.Bing", className(bing.getMap().getBaseLayer().getJSObject()));

        // Google's line has one point per waypoint, so the second point is Utrecht at longitude
        // 5.12.
        google.getRoute(Arrays.asList(amsterdam, utrecht, rotterdam), new SuccessCallback<RouteData>() {
            @Override
            public void onSuccess(RouteData byGoogle) {
                assertTrue(byGoogle.getStatusText(), byGoogle.isValid());
                assertEquals(3, byGoogle.getLine().size());
                assertEquals(5.12, byGoogle.getLine().get(1).lon(), 1e-9);
                // Kept so the Bing route without the detour can be checked to be shorter.
                final double viaUtrecht = byGoogle.getDistance();

                bing.getRoute(Arrays.asList(amsterdam, rotterdam), new SuccessCallback<RouteData>() {
                    @Override
                    public void onSuccess(RouteData byBing) {
                        assertTrue(byBing.getStatusText(), byBing.isValid());
                        List<LonLat> line = byBing.getLine();
                        assertEquals(2, line.size());
                        assertEquals(4.89, line.get(0).lon(), 1e-9);
                        assertEquals(52.37, line.get(0).lat(), 1e-9);
                        // The bounds span the two points: the smallest longitude is Rotterdam's
                        // 4.48, and the largest latitude is Amsterdam's 52.37.
                        Bounds bounds = byBing.getBounds();
                        assertEquals(4.48, bounds.getLowerLeftX(), 1e-9);
                        assertEquals(52.37, bounds.getUpperRightY(), 1e-9);
                        // kilometres and seconds, the straight way shorter than the one through Utrecht
                        assertTrue(byBing.getDistance() > 50 && byBing.getDistance() < viaUtrecht);
                        // The duration corresponds to 50 km/h within one second; for example, 60
                        // km gives 60 / 50 * 3600 = 4320 s.
                        assertEquals(byBing.getDistance() / 50 * 3600, byBing.getDuration(), 1);

                        // A single waypoint is refused with a status text, and this last callback
                        // ends the test.
                        bing.getRoute(Arrays.asList(amsterdam), new SuccessCallback<RouteData>() {
                            @Override
                            public void onSuccess(RouteData refused) {
                                assertFalse(refused.isValid());
                                assertEquals("At least two way points are required.", refused.getStatusText());
                                finishTest();
                            }
                        });
                    }
                });
            }
        });
    }

    private static GeoMapWidget create(final HasGeoMapConfig.GeoMapType type, final String key) {
        GeoMapWidget widget = GeoMapWidget.createMapWidget(new HasGeoMapConfig() {
            @Override
            public GeoMapType getMapType() {
                return type;
            }

            @Override
            public String getMapKey() {
                return key;
            }
        });
        widget.setPixelSize(300, 200);
        RootPanel.get().add(widget);
        widget.getMap().setCenter(widget.getMapLonLat(4.89, 52.37), 8);
        return widget;
    }

    /**
     * Reads the OpenLayers CLASS_NAME of the layer's JavaScript object.
     */
    private static native String className(Object layer) /*-{
        return layer.CLASS_NAME;
    }-*/;

    /**
     * Loads scripts[0], then recurses on the rest from its success callback; an empty array starts
     * the checks. The top window receives the scripts, and a load failure fails the test, naming
     * the script.
     */
    private void load(final String... scripts) {
        if (scripts.length == 0) {
            onScriptsLoaded();
            return;
        }
        ScriptInjector.fromUrl(GWT.getModuleBaseURL() + "maphosts/" + scripts[0]).setWindow(ScriptInjector.TOP_WINDOW)
                .setCallback(new Callback<Void, Exception>() {
                    @Override
                    public void onSuccess(Void result) {
                        load(Arrays.copyOfRange(scripts, 1, scripts.length));
                    }

                    @Override
                    public void onFailure(Exception reason) {
                        fail(scripts[0] + ": " + reason);
                    }
                }).inject();
    }
}
