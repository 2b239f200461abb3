/*
 * Holds one route that the Bing and Google direction services build from the service's distance,
 * duration and status text and a flat longitude, latitude array. The constructor turns that array
 * into the stored line, from which getBounds and getLine are derived. isValid always returns true
 * for this class.
 */
package com.branerix.maps.client;

import java.util.ArrayList;
import java.util.List;

import org.gwtopenmaps.openlayers.client.Bounds;
import org.gwtopenmaps.openlayers.client.LonLat;

import com.google.gwt.core.client.JsArrayNumber;

/**
 * A route that a routing service found.
 */
class Route implements RouteData {

	private final double m_distance;
	private final double m_duration;
	private final String m_statusText;
	private final List<LonLat> m_line = new ArrayList<LonLat>();

	/**
	 * @param lonLats the line's points as longitude, latitude pairs
	 */
	Route(double distance, double duration, String statusText, JsArrayNumber lonLats) {
		m_distance = distance;
		m_duration = duration;
		m_statusText = statusText;
		// Values are read in pairs, and an odd trailing value is dropped. For example, [5, 52, 6,
		// 53, 7] gives two points.
		for (int i = 0; i + 1 < lonLats.length(); i += 2) {
			m_line.add(new LonLat(lonLats.get(i), lonLats.get(i + 1)));
		}
	}

	@Override
	public double getDuration() {
		return m_duration;
	}

	@Override
	public double getDistance() {
		return m_distance;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public String getStatusText() {
		return m_statusText;
	}

	@Override
	public Bounds getBounds() {
		Bounds bounds = new Bounds();
		for (LonLat lonLat : m_line) {
			bounds.extend(lonLat);
		}
		return bounds;
	}

	@Override
	public List<LonLat> getLine() {
		// Returns a copy, so callers cannot change the stored line.
		return new ArrayList<LonLat>(m_line);
	}
}
