/*
 * Gantt bar for a group activity: a coloured bar with left and right marker elements at 0% and
 * 100% of the widget's width. update recolours the bar from the activity's legend, falling back to
 * blue when there is none. The marker borders use the same colour scaled by 0.8.
 */
package com.branerix.component.client.widgets.gantt;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.DOM;
import com.branerix.component.client.utils.Color;
import com.branerix.component.shared.Schedule;

import java.util.Map;

public class ActivityGroupBar extends ActivityBar {

    private static final String STYLENAME = "ActivityGroupBar";

    private final Element m_bar = DOM.createDiv();
    private final Element m_leftMarker = DOM.createDiv();
    private final Element m_rightMarker = DOM.createDiv();
    private final Map<String, Schedule.Legend> m_legends;

    public ActivityGroupBar(String a_id, Schedule.Activity a_activity, int a_height, Map<String, Schedule.Legend> a_legends) {
        super(a_id, a_activity, a_height);
        setStylePrimaryName(STYLENAME);
        m_legends = a_legends;
        m_bar.addClassName("Bar");
        getElement().appendChild(m_bar);

        // create DOM content

        m_leftMarker.addClassName("Marker");
        m_leftMarker.addClassName("Left");
        m_rightMarker.addClassName("Marker");
        m_rightMarker.addClassName("Right");
        m_leftMarker.getStyle().setLeft(0, Style.Unit.PCT);
        // A left offset of 100% places the right marker at the widget's far end. CSS on the Right
        // class positions its shape from there.
        m_rightMarker.getStyle().setLeft(100, Style.Unit.PCT);

        getElement().appendChild(m_leftMarker);
        getElement().appendChild(m_rightMarker);

        update();
    }

    public void update() {
        super.update();

        // The legend is looked up by name on every update, so a changed legend in the shared map
        // takes effect on the next update.
        setColor(getLegendColor(m_legends.get(getActivity().getLegend())));
    }

    private void setColor(Color a_color) {
        String c = a_color.toCssString();
        m_bar.getStyle().setBackgroundColor(c);
        // The border colour is the bar colour multiplied by 0.8. Only the outer and top borders of
        // each marker are set, the left and top on the left marker and the right and top on the
        // right marker.
        c = a_color.multiply(0.8).toCssString();
        m_leftMarker.getStyle().setProperty("borderLeftColor", c);
        m_leftMarker.getStyle().setProperty("borderTopColor", c);
        m_rightMarker.getStyle().setProperty("borderRightColor", c);
        m_rightMarker.getStyle().setProperty("borderTopColor", c);
    }

    @Override
    public void setId(String a_id) {
        getElement().setId(a_id);
    }

    @Override
    public String getId() {
        return getElement().getId();
    }
}
