/*
 * Wraps a plain JavaScript object with the fields name, key, desc, category and type, and converts
 * it to and from ShortcutInfo; create stores the key through serialize, so getInfo reads it back
 * with parse.
 */
package com.branerix.component.client.shortcut;

import com.google.gwt.core.client.JavaScriptObject;

public class ShortcutInfoJSON extends JavaScriptObject
{
	protected ShortcutInfoJSON() {
	}

	public final native String getName() /*-{
		return this.name;
	}-*/;
	
	public final ShortcutInfo getInfo() {
		// parse may give null, and valueOf throws when the stored category names no Category
		// constant.
		ShortcutKey key = ShortcutKey.parse(getKey());
		ShortcutInfo.Category category = ShortcutInfo.Category.valueOf(getCategory());
		
		ShortcutInfo info = new ShortcutInfo(key, getDescription(), category, isGoTo());
		return info;
	}

	private final native String getKey() /*-{
		return this.key;
	}-*/;

	private final native String getDescription() /*-{
		return this.desc;
	}-*/;
	
	private final native String getCategory() /*-{
		return this.category;
	}-*/;

	/**
	 * Any other type, such as the "Action" that createImpl writes, reads as false.
	 */
	private final native boolean isGoTo() /*-{
		return this.type == "GoTo";
	}-*/;
	
	public static ShortcutInfoJSON create(String name, ShortcutInfo info) {
		return createImpl(name, info.getKey().serialize(), info.getDescription(), info.getCategory().toString(), info.isGoto());
	}

	private static native ShortcutInfoJSON createImpl(String name, String key, String description, String category, boolean goTo) /*-{
		return { "name":name, "key":key, "desc":description, "category": category, "type":(goTo ? "GoTo" : "Action") };
	}-*/;
}
