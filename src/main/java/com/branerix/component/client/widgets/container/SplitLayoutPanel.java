package com.branerix.component.client.widgets.container;

import com.google.gwt.user.client.ui.Widget;

import java.util.HashSet;
import java.util.Set;

/**
 * GWT's SplitLayoutPanel, whose splitter toggle can also hide a child, below its minimum size.
 */
public class SplitLayoutPanel extends com.google.gwt.user.client.ui.SplitLayoutPanel {
    private final Set<Widget> m_hiddenByToggle = new HashSet<>();

    public SplitLayoutPanel() {
        super();
    }

    public SplitLayoutPanel(int splitterSize) {
        super(splitterSize);
    }

    /**
     * Lets a double click on the child's splitter close the child and open it again.
     * 
     * @param hideOnToggle
     *            if true the toggle hides the child, even one with a minimum size, and the next
     *            toggle shows it again at the size it had; the splitter stays to be clicked
     */
    public void setWidgetToggleDisplayAllowed(Widget child, boolean allowed, boolean hideOnToggle) {
        setWidgetToggleDisplayAllowed(child, allowed);
        // The toggle closes to size 0, which the minimum size would refuse; size 0 snaps closed.
        setWidgetSnapClosedSize(child, hideOnToggle ? 1 : -1);
        if (hideOnToggle) {
            m_hiddenByToggle.add(child);
        } else {
            m_hiddenByToggle.remove(child);
        }
    }

    /**
     * A child that its splitter closed to size 0 is hidden instead, or shown when it was hidden,
     * and keeps its size.
     */
    @Override
    public void forceLayout() {
        for (Widget child : m_hiddenByToggle) {
            LayoutData data = (LayoutData) child.getLayoutData();
            if (child.getParent() == this && data.size == 0) {
                data.size = data.oldSize;
                data.hidden = !data.hidden;
            }
        }
        super.forceLayout();
    }
}
