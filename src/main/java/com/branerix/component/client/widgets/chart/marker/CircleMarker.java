/*
 * Builds a filled circle marker in the given color as a standalone SVG element.
 */
package com.branerix.component.client.widgets.chart.marker;

import com.branerix.component.client.widgets.chart.Marker;

import org.vectomatic.dom.svg.OMSVGCircleElement;
import org.vectomatic.dom.svg.OMSVGSVGElement;

/**
 * The circle marker.
 */
public class CircleMarker implements Marker {
	@Override
	public OMSVGSVGElement createMarker(String color) {
		final OMSVGSVGElement doc = new OMSVGSVGElement();

		// A center at 0.5,0.5 and a radius of 0.5 make the circle touch all four edges of the unit
		// view box.
		final OMSVGCircleElement circle = new OMSVGCircleElement(.5f, .5f, .5f);
		circle.setAttribute("fill", color);
		doc.appendChild(circle);
		doc.setViewBox(0, 0, 1, 1);
		return doc;
	}
}
