package com.branerix.component.client.post;

import com.google.gwt.core.client.JavaScriptObject;

public class CommandAckData extends JavaScriptObject {
	// Overlay types always have protected, zero argument constructors.
	protected CommandAckData() {}

	// Typically, methods on overlay types are JSNI.
	public final native String getResult() /*-{ return this.result; }-*/;
	
	// Parses the command acknowledgement from its JSON form
	public static final native CommandAckData create(String json) 
	/*-{ 
		return JSON.parse(json);
	}-*/;
}
