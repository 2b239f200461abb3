package com.branerix.component.client.post;

public class ShortcutData extends WorkbenchData {
	// Overlay types always have protected, zero argument constructors.
	protected ShortcutData() {}
	
	public final native void setName(String name) /*-{ this.name = name; }-*/;
	
	public final native String getName() /*-{ return this.name; }-*/;
		
	// Creates an empty instance
	public static native ShortcutData create() 
	/*-{ 
		return {};
	}-*/;
}
