/*
 * Lets callers read the schedule activity and resource an object represents.
 */
package com.branerix.component.client.widgets.gantt;

import com.branerix.component.shared.Schedule;

public interface HasActivity {

	public Schedule.Activity getActivity();
	public Schedule.Resource getResource();
}
