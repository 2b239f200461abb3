/*
 * Builds an upward-pointing filled triangle marker in a unit-square SVG element.
 */
package com.branerix.component.client.widgets.chart.marker;

import com.branerix.component.client.widgets.chart.Marker;

import org.vectomatic.dom.svg.OMSVGPolygonElement;
import org.vectomatic.dom.svg.OMSVGSVGElement;

/**
 * The triangle marker.
 */
public class TriangleMarker implements Marker {
	@Override
	public OMSVGSVGElement createMarker(String color) {
		final OMSVGSVGElement doc = new OMSVGSVGElement();

		final OMSVGPolygonElement triangle = new OMSVGPolygonElement();
		// The height, 0.933 minus 0.067, is 0.866, about that of an equilateral triangle with side
		// 1, and equal 0.067 gaps center it vertically.
		triangle.setAttribute("points", "0.50,0.067 1,0.933 0,0.933");
		triangle.setAttribute("fill", color);
		doc.appendChild(triangle);
		doc.setViewBox(0, 0, 1, 1);

		return doc;
	}
}
