package com.branerix.component.client.widgets.chart;

import org.vectomatic.dom.svg.OMSVGPatternElement;

/**
 * The definition of a (dynamic) pattern that can be used to fill a shape.
 *
 */
public interface Pattern
{
	/**
	 * Creates a new "pattern" element that is used to fill a shape.
	 * @param id The SVG id of this pattern.
	 * @return The newly created pattern element.
	 */
	OMSVGPatternElement createPattern(String id);
}
