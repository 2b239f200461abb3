/*
 * Builds an SVG pattern tile that fills a shape with parallel lines in the given stroke color,
 * spaced the distance apart and turned by an angle given in radians.
 */
package com.branerix.component.client.widgets.chart.pattern;

import com.branerix.component.client.widgets.chart.Pattern;

import org.vectomatic.dom.svg.OMSVGLineElement;
import org.vectomatic.dom.svg.OMSVGPatternElement;

public class HatchPattern implements Pattern {
	
	private final double m_distance;
	private final double m_angle;
	
	public HatchPattern(final double distance, final double angle) {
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

		// Create the line
		OMSVGLineElement line = new OMSVGLineElement(0.0f, 0.0f, (float) m_distance, 0.0f);
		line.setAttribute("stroke", color);
		
		pattern.appendChild(line);
		// With userSpaceOnUse the tile is distance by distance in the filled shape's user units,
		// and the single line along its top edge repeats once per tile; an angle of π/2 gives
		// rotate(90.0).
		pattern.setAttribute("patternUnits", "userSpaceOnUse");
		pattern.setAttribute("viewBox", "0 0 " + m_distance + " " + m_distance);
		pattern.setAttribute("width", String.valueOf(m_distance));
		pattern.setAttribute("height", String.valueOf(m_distance));
		pattern.setAttribute("patternTransform", "rotate(" + Math.toDegrees(m_angle) + ")");
		
		return pattern;
	}
}
