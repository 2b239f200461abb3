package com.branerix.maps.client;

import java.util.List;

import org.gwtopenmaps.openlayers.client.LonLat;

import com.branerix.component.client.utils.SuccessCallback;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.http.client.URL;
import com.google.gwt.jsonp.client.JsonpRequestBuilder;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Routes by the Bing Maps REST service (JSONP). The host page may point the service elsewhere with
 * the setting GeoMapHosts.bing, the base URL of Bing's REST services.
 */
public class BingDirectionService {

	/**
	 * Asks for the driving route through the points (EPSG:4326), in their order. The callback
	 * gets an invalid route when the service answers with an error or not at all.
	 */
	public void getRoute(List<LonLat> points, String key, final SuccessCallback<RouteData> callback) {
		StringBuilder url = new StringBuilder(getRestUrl()).append("Routes?");
		for (int i = 0; i < points.size(); i++) {
			// Bing takes the way points as latitude,longitude
			url.append("wp.").append(i).append('=').append(points.get(i).lat()).append(',')
					.append(points.get(i).lon()).append('&');
		}
		url.append("routePathOutput=Points&key=").append(URL.encodeQueryString(key));

		JsonpRequestBuilder jsonp = new JsonpRequestBuilder();
		jsonp.setCallbackParam("jsonp");
		jsonp.requestObject(url.toString(), new AsyncCallback<JavaScriptObject>() {

			@Override
			public void onFailure(Throwable caught) {
				callback.onSuccess(GeoMapWidget.createErrorRoute(caught.getMessage()));
			}

			@Override
			public void onSuccess(JavaScriptObject response) {
				callback.onSuccess(toRoute(response));
			}
		});
	}

	private static native String getRestUrl() /*-{
		var hosts = $wnd.GeoMapHosts;
		return hosts && hosts.bing ? hosts.bing : "https://dev.virtualearth.net/REST/v1/";
	}-*/;

	private static native RouteData toRoute(JavaScriptObject response) /*-{
		if (response.statusCode != 200) {
			var details = response.errorDetails;
			return @com.branerix.maps.client.GeoMapWidget::createErrorRoute(Ljava/lang/String;)(details && details.length ? details[0] : response.statusDescription);
		}
		var route = response.resourceSets[0].resources[0];
		var points = route.routePath.line.coordinates;
		var lonLats = [];
		for (var i = 0; i < points.length; i++) {
			lonLats.push(points[i][1], points[i][0]);
		}
		return @com.branerix.maps.client.Route::new(DDLjava/lang/String;Lcom/google/gwt/core/client/JsArrayNumber;)(route.travelDistance, route.travelDuration, response.statusDescription, lonLats);
	}-*/;
}
