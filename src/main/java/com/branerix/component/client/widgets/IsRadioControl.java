package com.branerix.component.client.widgets;

import com.google.gwt.user.client.ui.HasValue;

/**
 * A control that a {@link RadioControlGroup} checks and unchecks: its value is its checked state.
 */
public interface IsRadioControl extends HasValue<Boolean> {
}
