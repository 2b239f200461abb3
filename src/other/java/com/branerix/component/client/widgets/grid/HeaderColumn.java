/*
 * Abstract column that creates item widgets, fills them from values, supplies a header widget and
 * handles named shortcuts, with a separately stored debug name.
 */
package com.branerix.component.client.widgets.grid;

import com.google.gwt.user.client.ui.Widget;

public abstract class HeaderColumn<T> {

	public abstract Widget createWidget();

	public abstract Widget getHeaderWidget();

	public abstract void setValue(T value, Widget itemWidget);

	public abstract String[] getShortcuts();

	public abstract boolean onShortcut(String shortcut, Widget itemWidget);

	private String m_debugName;

	public final String getDebugName()
	{
		return m_debugName;
	}

	public void setDebugName(String debugName)
	{
		m_debugName = debugName;
	}
}
