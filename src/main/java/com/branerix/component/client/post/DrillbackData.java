package com.branerix.component.client.post;

import com.google.gwt.core.client.JavaScriptObject;

public class DrillbackData extends JavaScriptObject {
	// Overlay types always have protected, zero argument constructors.
	protected DrillbackData() {}

	// Typically, methods on overlay types are JSNI.
	public final native String getApplicationDrillback() /*-{ return this.applicationDrillback; }-*/;
	
	// Parses the drillback data from its JSON form
	public static final native DrillbackData create(String json) 
	/*-{ 
		return JSON.parse(json);
	}-*/;
}
