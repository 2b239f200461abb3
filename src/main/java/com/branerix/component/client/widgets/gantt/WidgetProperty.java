/*
 * Extends a schedule property with a widget and a height to display alongside its id, label and
 * value. Both added fields are transient, so serialization of the property leaves them out.
 */
package com.branerix.component.client.widgets.gantt;

import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.shared.Schedule;

public class WidgetProperty extends Schedule.Property {
	private transient Widget m_widget;
	private transient int m_height;

	public WidgetProperty(String id, String label, String value, Widget widget, int height) {
		super(id, label, value);
		m_widget = widget;
		m_height = height;
	}

	public Widget getWidget() {
		return m_widget;
	}

	public int getHeight() {
		return m_height;
	}
}
