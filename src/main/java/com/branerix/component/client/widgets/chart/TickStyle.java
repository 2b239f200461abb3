package com.branerix.component.client.widgets.chart;

/**
 * The tick style for an axis.
 */
public enum TickStyle
{
	/**
	 * The ticks are not shown
	 */
	NONE,
	/**
	 * The ticks are drawn inside the graph area
	 */
	INSIDE,
	/**
	 * The ticks are drawn outside in the margin.
	 */
	OUTSIDE,
	/**
	 * The ticks are drawn both inside and outside.
	 */
	CROSS
}
