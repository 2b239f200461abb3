package com.branerix.component.client.widgets;

/**
 * The Checkbox control is a user interface class, containing the typical Checkbox functionality.
 * 
 */
public class CheckboxControl extends Checkbox implements HasItems, IsEnumeration {
	
	/**
	 * Create Checkbox control.
	 */
	public CheckboxControl() {}

	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasItems#getItemCount()
	 */
	public int getItemCount() {
		return 2;
	}
	
	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasItems#getItem(int)
	 */
	public ListItem getItem(int index) {
		// There are no item objects. With assertions off this returns null.
		assert (false);
		return null;
	}

	/**
	 * Ignores the items; a checkbox always has two.
	 */
	public void setItems(final ListItem[] items) {
		// Items are never stored. Only the length is checked, and only with assertions on.
		assert items.length == 2;
	}

	/**
	 * Selects an item in the Checkbox.
	 * @param index the index of the item to be selected.
	 */
	public void selectItem(int index) {
		// Index 0 means SELECTED and any other index unselects. No value change event fires.
		setValue(index == 0 ? State.SELECTED : State.UNSELECTED, false);
	}

	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasItems#getSelectedIndex()
	 */
	public int getSelectedIndex() {
		// PARTIAL reports index 1, the same as UNSELECTED.
		return (getValue() == State.SELECTED) ? 0 : 1;
	}
}
