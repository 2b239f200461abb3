package com.branerix.component.client.widgets.gantt;

/**
 * Elements that can be selected in the GanttChart should implement this interface.
 */
public interface Selectable {

	/**
	 * Set selected state
	 * @param select
	 * @param silent Should this call generate an event? 
	 */
	public void setSelected(boolean select, boolean silent);

	/**
	 * @return Can this element be selected by the user?
	 */
	public boolean isSelectable();
}
