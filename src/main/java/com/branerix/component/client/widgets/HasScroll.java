/*
 * Lets a widget be scrolled by an integer offset.
 */
package com.branerix.component.client.widgets;

public interface HasScroll
{
	public void scroll(int offset);
}
