/*
 * Base widget for one activity bar in a Gantt chart. It is a div whose left edge and width are
 * fractions of the chart width, applied as CSS percentages, and whose top is a pixel offset within
 * its row. It reflects the activity's tooltip, enabled state, selection and completion display
 * through CSS style names and provides DOM mouse and click handler registration. Registered
 * position listeners are notified when onPositionChanged is called. Subclasses add their own DOM
 * content and refresh it in update, which calls this version first.
 */
package com.branerix.component.client.widgets.gantt;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.ContextMenuEvent;
import com.google.gwt.event.dom.client.ContextMenuHandler;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.Tooltip;
import com.branerix.component.shared.Schedule;

import java.util.HashSet;
import java.util.Set;

public abstract class ActivityBar extends Widget implements HasId {

    private final Schedule.Activity m_activity;
    private final Set<PositionListener> m_positionListeners = new HashSet<PositionListener>();
    /**
     * Left edge and width as fractions of the chart width, stored as given to setLeftWidth.
     */
    private double m_left;
    private double m_width;
    /**
     * Absolute top, including the row's base top, while the element's style holds only the offset
     * within the row.
     */
    private int m_absTop;
    private int m_height;

    private boolean m_selected = false;

    public interface PositionListener {
        void onPositionChanged();
    }

    public ActivityBar(String a_id, Schedule.Activity a_activity, int a_height) {
        super();
        m_activity = a_activity;
        m_height = a_height;

        setElement(Document.get().createDivElement());
        getElement().setId(a_id);
    }

    public String getId() {
        return getElement().getId();
    }

    public final double getLeft() {
        return m_left;
    }

    public final int getTop() {
        return m_absTop;
    }

    public final double getWidth() {
        return m_width;
    }

    public final int getHeight() {
        return m_height;
    }

    public final void setLeftWidth(double a_left, double a_width) {
        m_left = a_left;
        m_width = a_width;
        final Style style = this.getElement().getStyle();
        // Fractions become percentages. For example, setLeftWidth(0.25, 0.5) gives left 25% and
        // width 50%.
        style.setLeft(m_left * 100d, Style.Unit.PCT);
        style.setWidth(m_width * 100d, Style.Unit.PCT);
    }

    public final void setTop(int a_baseTop, int a_relativeTop) {
        // A fixed 2-pixel offset is added. For example, setTop(100, 10) sets the style top to 12px
        // and makes getTop return 112.
        a_relativeTop += 2;
        m_absTop = a_baseTop + a_relativeTop;
        getElement().getStyle().setTop(a_relativeTop, Style.Unit.PX);
    }

    protected static Color getLegendColor(Schedule.Legend a_legend) {
        Color color = null;

        if (a_legend != null) {
            color = Color.parse(a_legend.getColor());
        }
        // Falls back to blue when there is no legend or when its colour string does not parse to a
        // colour.
        if (color == null) {
            color = Color.parse("blue"); // default color if unspecified
        }
        return color;
    }

    public Schedule.Activity getActivity() {
        return m_activity;
    }

    public void update() {
        final Schedule.Activity a = getActivity();
        String tt = null;
        // When the property list is null, the tooltip is left unchanged. When the list exists but
        // has no TOOLTIP entry, a null tooltip is passed to setTooltip.
        if (a.getProperties() != null) {
            for (Schedule.Property p : a.getProperties()) {
                // The first property whose id is TOOLTIP supplies the tooltip text.
                if (p.getId().equals("TOOLTIP")) {
                    tt = p.getValue();
                    break;
                }
            }
            Tooltip.setTooltip(this, tt);
        }
        this.setEnabled(a.isEnabled());
    }

    public void setSelected(boolean a_selected, boolean a_multi) {
        m_selected = a_selected;
        // In multi-select, Selected and MultiSelected are switched on or off together. In
        // single-select, MultiSelected is always cleared and only Selected follows the flag.
        if (a_multi) {
            this.setStyleName("Selected", a_selected);
            this.setStyleName("MultiSelected", a_selected);
        } else {
            this.setStyleName("MultiSelected", false);
            this.setStyleName("Selected", a_selected);
        }
    }

    public boolean isSelected() {
        return m_selected;
    }

    public void setEnabled(boolean a_enabled) {
        // The style name is the inverse of the flag: disabling adds Disabled.
        this.setStyleName("Disabled", !a_enabled);
    }

    public void setCompletionsVisible(boolean a_visible) {
        this.setStyleName("NoCompletions", !a_visible);
    }

    public HandlerRegistration addMouseDownHandler(MouseDownHandler a_handler) {
        return addDomHandler(a_handler, MouseDownEvent.getType());
    }

    public HandlerRegistration addMouseMoveHandler(MouseMoveHandler a_handler) {
        return addDomHandler(a_handler, MouseMoveEvent.getType());
    }

    public HandlerRegistration addMouseUpHandler(MouseUpHandler a_handler) {
        return addDomHandler(a_handler, MouseUpEvent.getType());
    }

    public HandlerRegistration addDoubleClickHandler(DoubleClickHandler a_handler) {
        return addDomHandler(a_handler, DoubleClickEvent.getType());
    }

    public HandlerRegistration addClickHandler(ClickHandler a_handler) {
        return addDomHandler(a_handler, ClickEvent.getType());
    }

    public void addPositionListener(PositionListener a_list) {
        // Listeners are kept in a hash set, so adding the same listener twice has no effect and
        // notification order is not defined.
        m_positionListeners.add(a_list);
    }

    public void removePositionListener(PositionListener a_list) {
        m_positionListeners.remove(a_list);
    }

    public HandlerRegistration addContextHandler(ContextMenuHandler a_handler) {
        return addDomHandler(a_handler, ContextMenuEvent.getType());
    }

    /**
     * setLeftWidth and setTop do not call this, so whoever moves the bar must call it to notify
     * listeners.
     */
    public void onPositionChanged() {
        for (PositionListener list : m_positionListeners) {
            list.onPositionChanged();
        }
    }
}
