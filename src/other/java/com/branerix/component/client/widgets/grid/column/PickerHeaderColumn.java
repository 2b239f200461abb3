package com.branerix.component.client.widgets.grid.column;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.ThemedResources;
import com.branerix.component.client.widgets.Icon;

/**
 * A header column with a picker button (for picking from a list, e.g.).  
 * Picking is bound to the "open.enter" shortcut.
 * This column must be subclassed, as {@link #onPick(Object)} must be overriden in order to handle the pick event.
 */
public abstract class PickerHeaderColumn <T> extends CommandHeaderColumn<T> {

	/**
	 * Default resources.
	 */
	private static final Resources DEFAULT_RESOURCES = (Resources)GWT.create(DefaultResources.class);
	
	/**
	 * Resources required to display this widget.
	 */
	public static interface Resources {
		
		/**
		 * Returns the picker icon.
		 * @return Image
		 */
		public ImageResource picker();

	}

	/**
	 * Default theme aware resources.
	 */
	public static interface DefaultResources extends Resources, ThemedResources {
		// empty
	}
	
	/**
	 * Creates a new picker column with default resources.
	 */
	public PickerHeaderColumn() {
		// The default resources are created once by GWT.create and shared by every instance.
		this(DEFAULT_RESOURCES);
	}
	
	/**
	 * Creates a new picker column with the specified resources.
	 * @param resources
	 */
	public PickerHeaderColumn(Resources resources) {
		// The button is bound to the "open.enter" shortcut name, which is passed on to
		// CommandHeaderColumn.
		super(createPickerIcon(resources), "open.enter");
	}
	
	/**
	 * Creates the icon for the column's button.
	 * @param resources
	 * @return Icon
	 */
	private static Icon createPickerIcon(Resources resources) {
		// This is static because it runs inside the super(...) argument, before this instance
		// exists.
		return new Icon(resources.picker());
	}
	
	@Override
    protected final void onCommand(T object) {
        // This method is final so every command of this column arrives at onPick.
        onPick(object);
    }
    
    /**
     * Invoked when the pick action for the given object has been requested.
     * @param object
     */
    protected abstract void onPick(T object);

}
