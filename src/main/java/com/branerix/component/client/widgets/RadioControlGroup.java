package com.branerix.component.client.widgets;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of radio controls of which at most one is checked.
 */
public class RadioControlGroup {

    private final List<IsRadioControl> m_controls = new ArrayList<IsRadioControl>();

    public void add(IsRadioControl control) {
        m_controls.add(control);
    }

    public void remove(IsRadioControl control) {
        m_controls.remove(control);
    }

    /**
     * Checks the control and unchecks the others, firing value change events for the controls
     * that change: the unchecked ones first, the checked one last.
     *
     * @param control the control to check, or null to uncheck all
     */
    public void select(IsRadioControl control) {
        for (IsRadioControl other : m_controls) {
            if (other != control) {
                other.setValue(false, true);
            }
        }
        if (control != null) {
            control.setValue(true, true);
        }
    }
}
