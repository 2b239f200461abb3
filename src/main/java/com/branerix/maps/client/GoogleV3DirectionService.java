package com.branerix.maps.client;

import java.util.List;

import org.gwtopenmaps.openlayers.client.LonLat;

import com.branerix.component.client.utils.SuccessCallback;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArrayNumber;

/**
 * Routes by the directions service of the Google Maps JavaScript API (v3), which the host page
 * loads for the Google layer.
 */
public class GoogleV3DirectionService {

	/**
	 * Asks for the driving route through the points (EPSG:4326), in their order. The callback
	 * gets an invalid route, with the service's status as its text, when no route was found.
	 */
	public void getRoute(List<LonLat> points, SuccessCallback<RouteData> callback) {
		JsArrayNumber lonLats = JavaScriptObject.createArray().cast();
		for (LonLat point : points) {
			lonLats.push(point.lon());
			lonLats.push(point.lat());
		}
		route(lonLats, callback);
	}

	private static native void route(JsArrayNumber lonLats, SuccessCallback<RouteData> callback) /*-{
		var maps = $wnd.google.maps;
		var n = lonLats.length;
		var waypoints = [];
		for (var i = 2; i + 2 < n; i += 2) {
			waypoints.push({location: new maps.LatLng(lonLats[i + 1], lonLats[i]), stopover: true});
		}
		var request = {
			origin: new maps.LatLng(lonLats[1], lonLats[0]),
			destination: new maps.LatLng(lonLats[n - 1], lonLats[n - 2]),
			waypoints: waypoints,
			travelMode: maps.TravelMode.DRIVING
		};
		new maps.DirectionsService().route(request, $entry(function(result, status) {
			var route;
			if (status != maps.DirectionsStatus.OK) {
				route = @com.branerix.maps.client.GeoMapWidget::createErrorRoute(Ljava/lang/String;)(status);
			} else {
				var found = result.routes[0];
				// the legs give metres and seconds
				var distance = 0, duration = 0;
				for (var j = 0; j < found.legs.length; j++) {
					distance += found.legs[j].distance.value;
					duration += found.legs[j].duration.value;
				}
				var line = [];
				for (var k = 0; k < found.overview_path.length; k++) {
					line.push(found.overview_path[k].lng(), found.overview_path[k].lat());
				}
				route = @com.branerix.maps.client.Route::new(DDLjava/lang/String;Lcom/google/gwt/core/client/JsArrayNumber;)(distance / 1000, duration, status, line);
			}
			callback.@com.branerix.component.client.utils.SuccessCallback::onSuccess(Ljava/lang/Object;)(route);
		}));
	}-*/;
}
