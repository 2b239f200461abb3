/*
 * Builds a square marker as a colored rectangle filling the whole unit view box of a standalone
 * SVG element.
 */
package com.branerix.component.client.widgets.chart.marker;

import com.branerix.component.client.widgets.chart.Marker;

import org.vectomatic.dom.svg.OMSVGRectElement;
import org.vectomatic.dom.svg.OMSVGSVGElement;

/**
 * The square marker.
 */
public class SquareMarker implements Marker {
	@Override
	public OMSVGSVGElement createMarker(String color) {
		final OMSVGSVGElement doc = new OMSVGSVGElement();

		// Zero corner radii keep the corners sharp.
		final OMSVGRectElement square = new OMSVGRectElement(0, 0, 1, 1, 0, 0);
		square.setAttribute("fill", color);
		doc.appendChild(square);
		doc.setViewBox(0, 0, 1, 1);
		return doc;
	}
}
