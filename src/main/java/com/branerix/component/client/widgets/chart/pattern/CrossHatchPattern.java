/*
 * Builds an SVG pattern tile that fills a shape with a square grid of lines in the given stroke
 * color, turned by an angle. The distance sets both the tile size and the line length. The angle
 * is given in radians and is converted to degrees for the rotate transform.
 */
package com.branerix.component.client.widgets.chart.pattern;

import com.branerix.component.client.widgets.chart.Pattern;

import org.vectomatic.dom.svg.OMSVGLineElement;
import org.vectomatic.dom.svg.OMSVGPatternElement;

public class CrossHatchPattern implements Pattern {
	
	private final double m_distance;
	private final double m_angle;
	
	public CrossHatchPattern(final double distance, final double angle) {
		m_distance = distance;
		m_angle = angle;
	}
	
	public final double getDistance() {
		return m_distance;
	}
	
	public final double getAngle() {
		return m_angle;
	}

	@Override
	public OMSVGPatternElement createPattern(final String color) {
		OMSVGPatternElement pattern = new OMSVGPatternElement();

		// Create both lines
		OMSVGLineElement vline = new OMSVGLineElement(0.0f, 0.0f, (float) m_distance, 0.0f);
		// The first line runs along the top edge of the tile and this one runs down its left edge,
		// so repeated tiles join into a grid whose cells are the distance apart.
		OMSVGLineElement hline = new OMSVGLineElement(0.0f, 0.0f, 0.0f, (float) m_distance);
		vline.setAttribute("stroke", color);
		hline.setAttribute("stroke", color);
		
		pattern.appendChild(vline);
		pattern.appendChild(hline);
		pattern.setAttribute("patternUnits", "userSpaceOnUse");
		pattern.setAttribute("viewBox", "0 0 " + m_distance + " " + m_distance);
		pattern.setAttribute("width", String.valueOf(m_distance));
		pattern.setAttribute("height", String.valueOf(m_distance));
		pattern.setAttribute("patternTransform", "rotate(" + Math.toDegrees(m_angle) + ")");
		
		return pattern;
	}
}
