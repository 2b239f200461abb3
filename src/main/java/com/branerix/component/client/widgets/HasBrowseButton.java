package com.branerix.component.client.widgets;

/**
 * This interface indicates that the class supports a 'Browse' button.
 */
public interface HasBrowseButton
{
	/**
	 * Sets whether this object has a browse button.
	 * @param browse If set, creates a 'Browse' button for this object.
	 *               If cleared, removes the 'Browse' button from this object.
	 */
	public void setBrowseEnabled(boolean browse);

	/**
	 * @return Whether the 'Browse' button for this component is enabled.
	 */
	public boolean isBrowseEnabled();

	/**
	 * Bring up a browse dialog for this field. If the field is not 'browseable'
	 * then nothing should happen.
	 */
	public void browse();
}
