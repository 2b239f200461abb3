package com.branerix.component.client.widgets.chart;

import com.branerix.component.client.utils.Color;
import com.branerix.component.client.utils.SVGUtils;

import org.vectomatic.dom.svg.OMSVGGElement;
import org.vectomatic.dom.svg.OMSVGLineElement;

/**
 * Class that renders the ticks in a NumericalAxis.
 *
 */
class TickRenderer extends OMSVGGElement
{
	private Axis.Placement m_placement;
	private TickStyle m_tickStyle;
	private double m_tickSize;
	private Color m_color;

	/**
	 * Sets the tick style.
	 * @param tickStyle The tick style, cannot be null.
	 */
	public void setTickStyle(TickStyle tickStyle)
	{
		assert (tickStyle != null);
		m_tickStyle = tickStyle;
	}

	/**
	 * Sets the tick size.
	 * @param size The tick size.
	 */
	public void setTickSize(double size)
	{
		// A negative size is treated as 0, so no tick is drawn.
		m_tickSize = Math.max(0, size);
	}

	/**
	 * Sets the tick color.
	 * @param color The tick color, cannot be null.
	 */
	public void setColor(Color color)
	{
		assert (color != null);
		m_color = color;
	}

	/**
	 * Sets the placement for this ticker.
	 * @param placement The placement. Cannot be null.
	 */
	public void setPlacement(Axis.Placement placement)
	{
		assert (placement != null);
		m_placement = placement;
	}

	/**
	 * Clears the current ticks.
	 */
	public void clear()
	{
		// Removes every child so the ticks can be rebuilt on each render.
		while (hasChildNodes())
			removeChild(getFirstChild());
	}

	/**
	 * Adds a tick at the given location.
	 * @param x The x-position of the tick.
	 * @param y The y-position of the tick.
	 */
	public void addTick(double x, double y)
	{
		// Nothing is drawn when ticks are hidden or the color is not valid.
		if (m_tickStyle == TickStyle.NONE || !m_color.isValid())
			return;

		// Inside extends toward the graph area and outside into the margin. With LEFT placement,
		// CROSS, size 5 and x=100, the tick runs from x=95 to x=105.
		double inside_length = 0.0;
		double outside_length = 0.0;

		switch (m_tickStyle)
		{
			case CROSS:
				inside_length = m_tickSize;
				outside_length = m_tickSize;
				break;

			case INSIDE:
				inside_length = m_tickSize;
				break;

			case NONE:
			case OUTSIDE:
				outside_length = m_tickSize;
				break;
		}

		OMSVGLineElement tick = new OMSVGLineElement();
		switch (m_placement)
		{
			case LEFT:
				SVGUtils.setLinePoints(tick, x - outside_length, y, x + inside_length, y);
				break;

			case RIGHT:
				SVGUtils.setLinePoints(tick, x + outside_length, y, x - inside_length, y);
				break;

			case TOP:
				SVGUtils.setLinePoints(tick, x, y - outside_length, x, y + inside_length);
				break;

			case BOTTOM:
				SVGUtils.setLinePoints(tick, x, y + outside_length, x, y - inside_length);
				break;
		}

		tick.setAttribute("stroke", m_color.toCssString());
		appendChild(tick);
	}
}
