/*
 * Lets a widget accept foreground and background color strings.
 */
package com.branerix.component.client.widgets;

public interface HasColor
{
	public void setForegroundColor(String color);

	public void setBackgroundColor(String color);
}
