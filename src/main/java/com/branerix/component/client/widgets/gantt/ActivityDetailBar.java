package com.branerix.component.client.widgets.gantt;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.DOM;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.utils.Pattern;
import com.branerix.component.client.widgets.Label;
import com.branerix.component.shared.Schedule;

import java.util.Map;

/**
 * This class extends the ActivityBar class and more fully represents one
 * activity (and in more detail).
 */
public class ActivityDetailBar extends ActivityBar {

    private static final String STYLENAME = "ActivityDetailBar";
    private final Map<String, Schedule.Legend> m_legends;
    /**
     * The name label is always the last child. Divisions are inserted before it, and update()
     * trims everything in front of it.
     */
    private final Element m_bar = DOM.createDiv();
    private final Element m_progressBar = DOM.createDiv();
    private final Element m_progressText = DOM.createDiv();

    /**
     * Constructor for the class.
     * @param id - The id for the activity.
     * @param activity - The underlying model object.
     * @param height - The height of the bar in pixels.
     * @param legends - The legend map.
     */
    public ActivityDetailBar(String id, Schedule.Activity activity, int height, Map<String, Schedule.Legend> legends) {
        super(id, activity, height);
        setStylePrimaryName(STYLENAME);
        setNonSelectableStyleNames();

        // Must be assigned before update() at the end of the constructor, which reads it.
        m_legends = legends;
        m_bar.addClassName("Bar");
        m_bar.appendChild(new Label(activity.getName()).getElement());
        getElement().appendChild(m_bar);
        // The progress elements are attached only here, so update() can only toggle their
        // visibility and size, never attach them.
        if (activity.getCompletion() != null) {
            m_progressBar.addClassName("ProgressBar");
            m_progressText.addClassName("ProgressText");
            getElement().appendChild(m_progressBar);
            getElement().appendChild(m_progressText);
        }
        update();
    }

    /**
     * The element representing the bar.
     * @return The element representing the bar.
     */
    @Override
    protected Element getBar() {
        return m_bar;
    }

    /**
     * Updates the element.
     */
    @Override
    public void update() {
        super.update();
        Schedule.Activity activity = getActivity();
        setColor(getPattern(m_legends, activity.getLegend()));
        // Clears the divisions from the previous update, keeping only the label, so repeated
        // updates do not stack them.
        while (m_bar.getChildCount() > 1) {
            m_bar.removeChild(m_bar.getFirstChild());
        }
        if (activity.getDivisions() != null) {
            for (Schedule.Activity.Division division : activity.getDivisions()) {
                Element div = DOM.createDiv();
                div.addClassName("Division");
                Style style = div.getStyle();
                // Division start and end are read as percentages 0–100. Example: start 20 and end
                // 70 give left 20% and right 30%.
                style.setLeft(division.getStart(), Style.Unit.PCT);
                style.setRight(100 - division.getEnd(), Style.Unit.PCT);
                Pattern.setPatternOnElement(getPattern(m_legends, division.getLegend()), div);
                // Inserting before the label keeps the label last, above the divisions in DOM
                // order.
                m_bar.insertBefore(div, m_bar.getChild(m_bar.getChildCount() - 1));
            }
        }
        boolean hasCompletion = activity.getCompletion() != null;
        m_progressBar.getStyle().setVisibility(hasCompletion ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN);
        m_progressText.getStyle().setVisibility(hasCompletion ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN);
        if (hasCompletion) {
            // A fractional completion is truncated for the bar width and text position, while the
            // text shows its full value.
            m_progressBar.getStyle().setWidth(activity.getCompletion().intValue(), Style.Unit.PCT);
            m_progressText.setInnerText(activity.getCompletion() + "%");
            m_progressText.getStyle().setLeft(activity.getCompletion().intValue(), Style.Unit.PCT);
        }
        // Start and end must be non-null. Equal values mark a zero-duration bar with the Zero
        // class.
        setZero(activity.getStart().equals(activity.getEnd()));
    }

    /**
     * Sets the color of the bar.
     * @param color - The color of the bar.
     */
    private void setColor(Color color) {
        Pattern.setPatternOnElement(color, m_bar);
        // The Light class is toggled both ways, so a bar that changes colour never keeps a stale
        // Light class.
        if (color.isLight()) {
            m_bar.addClassName("Light");
        } else {
            m_bar.removeClassName("Light");
        }
    }

    /**
     * Returns the color of the bar.
     * @return The color of the bar.
     */
    @Override
    public String getColor() {
        // Reads the inline background on the bar element, so it reflects what the last setColor
        // wrote, not the model.
        return m_bar.getStyle().getBackgroundColor();
    }

    /**
     * Sets the class representing the activity bar as 0 duration.
     * @param zero - True if 0 duration.
     */
    private void setZero(boolean zero) {
        if (zero) {
            m_bar.addClassName("Zero");
        } else {
            m_bar.removeClassName("Zero");
        }
    }

    /**
     * Sets the id for the element.
     * @param id - The id for the element.
     */
    @Override
    public void setId(String id) {
        getElement().setId(id);
    }

    /**
     * The id of the element. This is overridden from the super class.
     * @return The id of the element.
     */
    @Override
    public String getId() {
        return getElement().getId();
    }
}
