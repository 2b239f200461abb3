package com.branerix.component.client.post;

import com.google.gwt.core.client.JavaScriptObject;

public class WorkbenchData extends JavaScriptObject {
	// Overlay types always have protected, zero argument constructors.
	protected WorkbenchData() {}
	
	public final native void setConId(String conId) /*-{ this.conId = conId; }-*/;
	
	public final native String getConId() /*-{ return this.conId; }-*/;
		
	// Creates a new workbench data instance
	public static native WorkbenchData create() 
	/*-{ 
		return { type:"wbData" };
	}-*/;
}
