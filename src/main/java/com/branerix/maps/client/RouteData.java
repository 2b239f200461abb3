package com.branerix.maps.client;

import java.util.List;

import org.gwtopenmaps.openlayers.client.Bounds;
import org.gwtopenmaps.openlayers.client.LonLat;

/**
 * A route between points as a routing service answered it, in the server projection (EPSG:4326).
 * When the service found no route, isValid() is false and the status text tells why.
 */
public interface RouteData {

	/** @return the travel time in seconds */
	public double getDuration();

	/** @return the travel distance in kilometres */
	public double getDistance();

	public boolean isValid();

	public String getStatusText();

	/** @return the bounds of the route's line */
	public Bounds getBounds();

	/** @return the points of the route's line, from the first point to the last */
	public List<LonLat> getLine();
}
