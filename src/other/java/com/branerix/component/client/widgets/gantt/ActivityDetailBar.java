/*
 * Gantt bar for an ordinary activity. It holds a coloured inner bar with the activity name label
 * and coloured division segments. When the activity has a completion value at construction, it
 * also gets a progress bar and a percentage text. update recolours the bar from the legend map,
 * rebuilds the divisions, shows or hides the progress elements and marks activities whose start
 * equals their end.
 */
package com.branerix.component.client.widgets.gantt;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.DOM;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.widgets.Label;
import com.branerix.component.shared.Schedule;

import java.util.Map;

public class ActivityDetailBar extends ActivityBar {

    private static final String STYLENAME = "ActivityDetailBar";

    private final Map<String, Schedule.Legend> m_legends;
    /**
     * Created for every instance. The two progress elements are attached to the widget only when
     * the activity had a completion value at construction, but update styles them either way.
     */
    private final Element m_bar = DOM.createDiv();
    private final Element m_progressBar = DOM.createDiv();
    private final Element m_progressText = DOM.createDiv();

    public ActivityDetailBar(String a_id, Schedule.Activity a_activity, int a_height, Map<String, Schedule.Legend> a_legends) {
        super(a_id, a_activity, a_height);
        setStylePrimaryName(STYLENAME);
        m_legends = a_legends;

        // create DOM content

        m_bar.addClassName("Bar");
        // The name label is the bar's first child at construction. Divisions are later inserted
        // before it, so it always stays the last child.
        m_bar.appendChild(new Label(a_activity.getName()).getElement());
        getElement().appendChild(m_bar);

        // progress bar

        if (a_activity.getCompletion() != null) {
            m_progressBar.addClassName("ProgressBar");
            m_progressText.addClassName("ProgressText");

            getElement().appendChild(m_progressBar);
            getElement().appendChild(m_progressText);
        }

        update();
    }

    public void update() {
        super.update();
        final Schedule.Activity a = getActivity();

        // The legend is looked up by the activity's legend name. A missing legend gives the
        // default blue from getLegendColor.
        setColor(getLegendColor(m_legends.get(a.getLegend())));

        // Every child except the last one, the name label, is removed, so repeated updates do not
        // pile up old divisions.
        while (m_bar.getChildCount() > 1) {
            m_bar.removeChild(m_bar.getFirstChild());
        }

        if (a.getDivisions() != null) {
            for (Schedule.Activity.Division d : a.getDivisions()) {
                Element div = DOM.createDiv();
                div.addClassName("Division");
                Style style = div.getStyle();
                // Division bounds are percentages of the bar. For example, start 20 and end 70
                // give left 20% and right 30%.
                style.setLeft(d.getStart(), Style.Unit.PCT);
                style.setRight(100 - d.getEnd(), Style.Unit.PCT);
                style.setBackgroundColor(getLegendColor(m_legends.get(d.getLegend())).toCssString());
                // Inserting before the last child keeps the label last, which the removal loop
                // above relies on.
                m_bar.insertBefore(div, m_bar.getChild(m_bar.getChildCount() - 1));
            }
        }

        final boolean hasCompletion = a.getCompletion() != null;
        m_progressBar.getStyle().setVisibility(hasCompletion ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN);
        m_progressText.getStyle().setVisibility(hasCompletion ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN);
        if (hasCompletion) {
            // For a completion of 40, the progress bar is 40% wide and the text "40%" is placed at
            // 40% from the left.
            m_progressBar.getStyle().setWidth(a.getCompletion().intValue(), Style.Unit.PCT);
            m_progressText.setInnerText(a.getCompletion() + "%");
            m_progressText.getStyle().setLeft(a.getCompletion().intValue(), Style.Unit.PCT);
        }

        setZero(a.getStart().equals(a.getEnd()));
    }

    private void setColor(Color a_color) {
        m_bar.getStyle().setBackgroundColor(a_color.toCssString());
        // The Light class is set for light colours and removed otherwise, so it changes when the
        // legend colour changes.
        if (a_color.isLight()) {
            m_bar.addClassName("Light");
        } else {
            m_bar.removeClassName("Light");
        }
    }

    private void setZero(boolean a_zero) {
        if (a_zero) {
            m_bar.addClassName("Zero");
        } else {
            m_bar.removeClassName("Zero");
        }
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
