/*
 * Builds a plus-shaped marker from a vertical and a horizontal colored line in a unit-square SVG
 * element.
 */
package com.branerix.component.client.widgets.chart.marker;

import com.branerix.component.client.widgets.chart.Marker;

import org.vectomatic.dom.svg.OMSVGLineElement;
import org.vectomatic.dom.svg.OMSVGSVGElement;

/**
 * The plus marker.
 */
public class PlusMarker implements Marker {
	@Override
	public OMSVGSVGElement createMarker(String color) {
		final OMSVGSVGElement doc = new OMSVGSVGElement();

		// The vertical line through x 0.5 spans the full height, and its 0.2 stroke width is in
		// view box units.
		final OMSVGLineElement l1 = new OMSVGLineElement(.5f, 0, .5f, 1);
		l1.setAttribute("stroke", color);
		l1.setAttribute("stroke-width", "0.2");
		doc.appendChild(l1);
		final OMSVGLineElement l2 = new OMSVGLineElement(0, .5f, 1, .5f);
		l2.setAttribute("stroke", color);
		l2.setAttribute("stroke-width", "0.2");
		doc.appendChild(l2);

		doc.setViewBox(0, 0, 1, 1);
		return doc;
	}
}
