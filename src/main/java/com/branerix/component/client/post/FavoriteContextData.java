package com.branerix.component.client.post;

import com.google.gwt.core.client.JavaScriptObject;

public class FavoriteContextData extends JavaScriptObject {
	// Overlay types always have protected, zero argument constructors.
	protected FavoriteContextData() {}

	// Typically, methods on overlay types are JSNI.
	public final native String getFavoriteContext() /*-{ return this.favoriteContext; }-*/;

}
