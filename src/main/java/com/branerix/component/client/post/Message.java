package com.branerix.component.client.post;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * The general structure of the data's format in an object intended for using
 * cross window communications.  This class will only be transported between
 * IFrames.  It will not be part of the API's of the two components that use it.
 * However, it is not immutable and can be used as a template.
 */

public class Message extends JavaScriptObject {

	// Overlay types always have protected, zero argument constructors.
	protected Message() {}
	
	public final native void setData(JavaScriptObject data) /*-{ this.data = data; }-*/;
	
	public final native JavaScriptObject getData() /*-{ return this.data; }-*/;
	
	public final native String getType() /*-{ return this.type; }-*/;
		
	// Creates a message of the given type
	public static final native Message create(String type) 
	/*-{ 
		return { type:type };
	}-*/;
}
