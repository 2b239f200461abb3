/*
 * Builds a diamond marker as a filled four-point polygon in a unit-square SVG element.
 */
package com.branerix.component.client.widgets.chart.marker;

import com.branerix.component.client.widgets.chart.Marker;

import org.vectomatic.dom.svg.OMSVGPolygonElement;
import org.vectomatic.dom.svg.OMSVGSVGElement;

/**
 * The diamond marker.
 */
public class DiamondMarker implements Marker {
	@Override
	public OMSVGSVGElement createMarker(String color) {
		final OMSVGSVGElement doc = new OMSVGSVGElement();

		final OMSVGPolygonElement diamond = new OMSVGPolygonElement();
		// The points are the midpoints of the top, right, bottom and left edges of the unit
		// square, listed clockwise.
		diamond.setAttribute("points", "0.5,0 1,0.5 0.5,1 0,0.5");
		diamond.setAttribute("fill", color);

		doc.appendChild(diamond);
		doc.setViewBox(0, 0, 1, 1);

		return doc;
	}
}
