package com.branerix.component.client.widgets;

/**
 * This interface indicates that the class supports a 'Drilldown' button.
 */
public interface HasDrilldownButton
{
	/**
	 * Sets whether this object supports drilldown.
	 *
	 * @param drilldown If set, enables drilldown for this object.
	 *                  If cleared, disables drilldown for this object.
	 */
	public void setDrilldownEnabled(boolean drilldown);
}
