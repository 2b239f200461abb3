package com.branerix.component.client.widgets;

/**
 * This interface indicates that the class supports a 'Chart' button.
 */
public interface HasChart
{
	/**
	 * Sets the identifier of a chart definition to show when the
	 * 'Chart' button is clicked.
	 *
	 * @param chartId The identifier of the chart to show.
	 * @see #getChartId()
	 */
	public void setChartId(String chartId);

	/**
	 * Returns this object's chart definition identifier.
	 *
	 * @return the identifier of the chart to show.
	 * @see #setChartId(String)
	 */
	public String getChartId();
}
