package com.branerix.maps.client;

import com.branerix.component.client.HasGeoMapConfig;
import com.branerix.component.client.utils.SuccessCallback;

import java.util.ArrayList;
import java.util.List;

import org.gwtopenmaps.openlayers.client.Bounds;
import org.gwtopenmaps.openlayers.client.LonLat;
import org.gwtopenmaps.openlayers.client.Map;
import org.gwtopenmaps.openlayers.client.MapOptions;
import org.gwtopenmaps.openlayers.client.MapWidget;
import org.gwtopenmaps.openlayers.client.Projection;
import org.gwtopenmaps.openlayers.client.control.Attribution;
import org.gwtopenmaps.openlayers.client.control.Control;
import org.gwtopenmaps.openlayers.client.control.Navigation;
import org.gwtopenmaps.openlayers.client.control.NavigationOptions;
import org.gwtopenmaps.openlayers.client.control.ScaleLine;
import org.gwtopenmaps.openlayers.client.layer.Bing;
import org.gwtopenmaps.openlayers.client.layer.BingOptions;
import org.gwtopenmaps.openlayers.client.layer.BingType;
import org.gwtopenmaps.openlayers.client.layer.GoogleV3;
import org.gwtopenmaps.openlayers.client.layer.GoogleV3MapType;
import org.gwtopenmaps.openlayers.client.layer.GoogleV3Options;
import org.gwtopenmaps.openlayers.client.layer.OSM;
import org.gwtopenmaps.openlayers.client.protocol.ProtocolType;

/**
 * Map Widget
 */
public abstract class GeoMapWidget extends MapWidget {

	// OpenLayers values
	private static final String EPSG_4326_PROJECTION = "EPSG:4326";
	/**
	 * Must match the JavaScript class name exactly, or the control lookups find nothing.
	 */
	private static final String NAVIGATION_CONTROL_CLASS = "OpenLayers.Control.Navigation";
	private static final int MAX_ZOOM_LEVELS = 20;
	private boolean m_zoomEnabled = true;

	/**
	 * Map widget with a bing maps layer using the key provided
	 */
	private static class BingMapWidget extends GeoMapWidget {
		/**
		 * Kept so routing requests use the same key as the tile layer.
		 */
		private String m_key;

		public BingMapWidget(MapOptions options, String bingMapsKey) {
			super(options);

			// Create and add bing layer to the map
			m_key = bingMapsKey;
			BingOptions bingOptions = new BingOptions("Bing Layer", bingMapsKey, BingType.ROAD);
			bingOptions.setIsBaseLayer(true);
			// Bing tiles are requested over HTTPS.
			bingOptions.setProtocol(ProtocolType.HTTPS);
			Map map = getMap();
			Bing bingLayer = new Bing(bingOptions);
			map.addLayer(bingLayer);
		}

		@Override
		public void getRoute(List<LonLat> points, SuccessCallback<RouteData> callback) {
			BingDirectionService service = new BingDirectionService();
			service.getRoute(points, m_key, callback);
		}

	}

	/**
	 * Create the map with a Google maps baselayer
	 * 
	 */
	private static class GoogleMapWidget extends GeoMapWidget {

		public GoogleMapWidget(MapOptions options) {
			super(options);

			Map map = getMap();

			// Create a google layer
			GoogleV3Options googleOptions = new GoogleV3Options();
			googleOptions.setIsBaseLayer(true);
			googleOptions.setType(GoogleV3MapType.G_NORMAL_MAP);
			GoogleV3 googleLayer = new GoogleV3("Google Layer", googleOptions);
			map.addLayer(googleLayer);

		}

		@Override
		public void getRoute(List<LonLat> points, SuccessCallback<RouteData> callback) {
			GoogleV3DirectionService service = new GoogleV3DirectionService();
			service.getRoute(points, callback);
		}

	}

	/**
	 * Create the map with an Open Street Maps baselayer
	 * 
	 */
	private static class OSMMapWidget extends GeoMapWidget {

		public OSMMapWidget(MapOptions options) {
			super(options);

			Map map = getMap();
			// Create an OSM layer
			OSM osm = OSM.Mapnik("Mapnik");
			osm.setIsBaseLayer(true);
			map.addLayer(osm);
		}

		@Override
		public void getRoute(List<LonLat> points, SuccessCallback<RouteData> callback) {
			// OSM has no routing service here. The callback still gets an invalid route through
			// onSuccess, so callers always receive an answer.
			callback.onSuccess(createErrorRoute("Not implemented"));
		}

	}

	/**
	 * Private, so only the nested subclasses can extend it and the static factories are the only
	 * way to create one.
	 */
	private GeoMapWidget(MapOptions options) {
		// The map fills its parent in both directions.
		super("100%", "100%", options);

		Map map = getMap();

		NavigationOptions navOptions = new NavigationOptions();
		// Zoom box drawn with Shift + Ctrl
		navOptions.setZoomBoxKeyMask(3);

		map.addControl(new Attribution());
		map.addControl(new Navigation(navOptions));
		map.addControl(new ScaleLine());
	}

	/**
	 * Get a lonlat object that can be used in the map, with the server projection
	 * 
	 * @param longitude
	 * @param latitude
	 * @return
	 */
	public LonLat getMapLonLat(double longitude, double latitude) {
		LonLat lonlat = new LonLat(longitude, latitude);
		return transformToMapProjection(lonlat);
	}

	/**
	 * Create/transform a lonlat that can be added to the map
	 * 
	 * @param lonlat
	 * @return
	 */
	public LonLat transformToMapProjection(LonLat lonlat) {
		Map map = getMap();
		// Works on a copy because OpenLayers transforms a LonLat in place, so the caller's object
		// keeps its EPSG:4326 values.
		LonLat result = new LonLat(lonlat.lon(), lonlat.lat());
		result.transform(GeoMapWidget.EPSG_4326_PROJECTION, map.getProjection());
		return result;
	}

	/**
	 * Transform from the map projection to the server projection
	 * 
	 * @param lonlat
	 * @return
	 */
	public LonLat transformFromMapProjection(LonLat lonlat) {
		Map map = getMap();
		// Works on a copy so the caller's LonLat stays in map projection.
		LonLat result = new LonLat(lonlat.lon(), lonlat.lat());
		result.transform(map.getProjection(), GeoMapWidget.EPSG_4326_PROJECTION);
		return result;
	}

	/**
	 * Transform a bounds
	 * 
	 * @param bounds
	 * @return
	 */
	public Bounds transformToMapProjection(Bounds bounds) {
		Map map = getMap();
		return bounds.transform(new Projection(EPSG_4326_PROJECTION), new Projection(map.getProjection()));
	}

	/**
	 * Transform from the map projection to the server projection
	 * 
	 * @param bounds
	 * @return
	 */
	public Bounds transformFromMapProjection(Bounds bounds) {
		Map map = getMap();
		return bounds.transform(new Projection(map.getProjection()), new Projection(EPSG_4326_PROJECTION));
	}

	/**
	 * Set the navigation control enabled or disabled
	 * 
	 * @param set
	 */
	public void setNavigationControlEnabled(boolean set) {
		// Found by its OpenLayers class name. If the map has no such control, the call changes
		// nothing.
		Control control = getMap().getControlsByClass(GeoMapWidget.NAVIGATION_CONTROL_CLASS);
		if (control != null)
			if (set) {
				control.activate();
			} else
				control.deactivate();
	}

	/**
	 * Return true if the navigation control is active
	 * 
	 * @return
	 */
	public boolean isNavigationControlEnabled() {
		Control control = getMap().getControlsByClass(GeoMapWidget.NAVIGATION_CONTROL_CLASS);
		if (control != null)
			return control.isActive();
		// A map without a navigation control reports navigation as disabled.
		return false;
	}

	public void setZoomEnabled(boolean enabled) {
		m_zoomEnabled = enabled;
		if (m_zoomEnabled) {
			getMap().setMinMaxZoomLevel(0, GeoMapWidget.MAX_ZOOM_LEVELS);
		} else {
			// Locking zoom pins both limits to the current level. Re-enabling always restores 0 to
			// MAX_ZOOM_LEVELS, whatever limits were set before.
			getMap().setMinMaxZoomLevel(getMap().getZoom(), getMap().getZoom());
		}
	}

	public boolean isZoomEnabled() {
		return m_zoomEnabled;
	}

	/**
	 * Get the route for all the points specified
	 * 
	 * @param points
	 * @param callback
	 */
	public abstract void getRoute(List<LonLat> points, SuccessCallback<RouteData> callback);

	/**
	 * Create a map widget using the key provided
	 * 
	 * @param key
	 * @return
	 */
	public static GeoMapWidget createBingMapWidget(String key) {
		MapOptions options = getDefaultMapOptions();
		GeoMapWidget mapWidget = new BingMapWidget(options, key);
		return mapWidget;
	}

	/**
	 * Create a map widget with Google maps baselayer
	 * 
	 * @return
	 */
	public static GeoMapWidget createGoogleMapWidget() {
		MapOptions options = getDefaultMapOptions();
		GeoMapWidget mapWidget = new GoogleMapWidget(options);
		return mapWidget;
	}

	/**
	 * Create a map widget with Open Street Maps baselayer
	 * 
	 * @return
	 */
	public static GeoMapWidget createOSMMapWidget() {
		MapOptions options = getDefaultMapOptions();
		GeoMapWidget mapWidget = new OSMMapWidget(options);
		return mapWidget;
	}

	public static GeoMapWidget createMapWidget(HasGeoMapConfig config) {
		// A null map type throws NullPointerException here.
		switch (config.getMapType()) {
		case BINGMAPS:
			return createBingMapWidget(config.getMapKey());
		case GOOGLEMAPS:
			return createGoogleMapWidget();
		// Any type other than Bing or Google gets an OSM map.
		default:
			return createOSMMapWidget();
		}
	}

	/**
	 * Get the default mapoptions for all our map designs
	 * 
	 * @return
	 */
	private static MapOptions getDefaultMapOptions() {
		MapOptions defaultMapOptions = new MapOptions();
		// Only the controls added in the constructor remain, which is what the navigation lookups
		// rely on.
		defaultMapOptions.removeDefaultControls();
		// Coordinates are displayed in lon/lat. The map projection itself is read from the map at
		// every transform.
		defaultMapOptions.setDisplayProjection(new Projection(EPSG_4326_PROJECTION));
		// Kept equal to the upper bound that setZoomEnabled restores.
		defaultMapOptions.setNumZoomLevels(MAX_ZOOM_LEVELS);
		return defaultMapOptions;
	}

	/**
	 * Create an empty/invalid route with the status text that was provided
	 * 
	 * @param statusText
	 * @return
	 */
	public static RouteData createErrorRoute(final String statusText) {
		// Always invalid, with zero duration and distance, an empty Bounds and a new empty list on
		// every call, so callers can test isValid() instead of checking for null.
		return new RouteData() {

			@Override
			public double getDuration() {
				return 0;
			}

			@Override
			public double getDistance() {
				return 0;
			}

			@Override
			public boolean isValid() {
				return false;
			}

			@Override
			public String getStatusText() {
				return statusText;
			}

			@Override
			public Bounds getBounds() {
				return new Bounds();
			}

			@Override
			public List<LonLat> getLine() {
				return new ArrayList<LonLat>();
			}

		};
	}

}
