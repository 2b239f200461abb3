package com.branerix.component.client.widgets.gantt;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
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
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.branerix.component.client.themes.ux3.resources.DialogWindowResources;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.utils.Pattern;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.Tooltip;
import com.branerix.component.shared.Schedule;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class represents an activity bar in the chart.
 */
public abstract class ActivityBar extends FlowPanel implements HasId {

    /**
     * The model this view draws from. It is fixed for the bar's lifetime; update() re-reads its
     * current state.
     */
    private final Schedule.Activity m_activity;

    public interface PositionListener {
        void onPositionChanged();
    }

    public enum InfoType {
        info,
        warning,
        error
    }

    /**
     * Being a HashSet, a listener added twice is notified once, and notification order is not
     * defined.
     */
    private final Set<PositionListener> m_positionListeners
            = new HashSet<PositionListener>();
    /**
     * Stored as fractions of the chart width, not percentages. setLeftWidth multiplies by 100 when
     * writing the style.
     */
    private double m_left;
    private double m_width;
    /**
     * Absolute top, including the base and the 2px offset. The element style holds only the
     * relative part.
     */
    private int m_absTop;
    private int m_height;
    private boolean m_selected = false;
    private Image m_infoImage;

    /**
     * One resource bundle shared by all bars, for the info icons.
     */
    private static final DialogWindowResources.ResourceBundle DEFAULT_RESOURCES
            = (DialogWindowResources.ResourceBundle) GWT
            .create(DialogWindowResources.ResourceBundle.class);

    /**
     * Constructor for the class.
     * @param id - The id of the activity bar.
     * @param activity - The underlying model object for which this view is created.
     * @param height - The height of the activity bar in pixels.
     */
    public ActivityBar(String id, Schedule.Activity activity, int height) {
        m_activity = activity;
        m_height = height;
        // The id lives only on the DOM element; getId reads it back from there.
        getElement().setId(id);
    }

    @Override
    public String getId() {
        return getElement().getId();
    }

    /**
     * The actual bar element itself.
     * @return - The bar element.
     */
    protected abstract Element getBar();

    /**
     * The left position of the activity bar as a percentage.
     * @return The left position of the activity bar as a percentage.
     */
    public final double getLeft() {
        return m_left;
    }

    /**
     * The top position if the activity bar as an int in pixels.
     * @return The top of the activity bar.
     */
    public final int getTop() {
        return m_absTop;
    }

    /**
     * The width of the activity bar as a percentage.
     * @return The width of the activity bar.
     */
    public final double getWidth() {
        return m_width;
    }

    /**
     * The height as an int in pixels.
     * @return The height of the actitity bar.
     */
    public final int getHeight() {
        return m_height;
    }

    /**
     * All three follow isSelectable, so a non-selectable activity can be neither moved nor
     * resized. A later setStates call overwrites these classes.
     */
    public void setNonSelectableStyleNames()
    {
        setStyleName("NotMovable", !m_activity.isSelectable());
        setStyleName("NotResizableLeft", !m_activity.isSelectable());
        setStyleName("NotResizableRight", !m_activity.isSelectable());
    }

    /**
     * Set the left and width for the activity bar as percentages.
     * @param left - The left position for the activity bar.
     * @param width - The width position for the activity bar.
     */
    public final void setLeftWidth(double left, double width) {
        m_left = left;
        m_width = width;
        Style style = getElement().getStyle();
        // Example: left 0.25 and width 0.1 give left: 25% and width: 10%.
        style.setLeft(m_left * 100.0, Style.Unit.PCT);
        style.setWidth(m_width * 100.0, Style.Unit.PCT);
    }

    /**
     * Given the base top and a relative top, set the top of the activity bar.
     * @param baseTop - The base top.
     * @param relativeTop - The relative top in pixels.
     */
    public final void setTop(int baseTop, int relativeTop) {
        // Example: baseTop 40 and relativeTop 10 give style top 12px and getTop() 52.
        relativeTop += 2;
        m_absTop = baseTop + relativeTop;
        getElement().getStyle().setTop(relativeTop, Style.Unit.PX);
    }

    /**
     * Given a legend, get the pattern associated with it.
     * @param legend - The legend.
     * @return The pattern.
     */
    protected static Pattern getLegendColor(Schedule.Legend legend) {
        Pattern color = null;
        if (legend != null) {
            color = Pattern.parse(legend.getColor());
        }
        // Falls back to blue when the legend is missing or its colour does not parse, so callers
        // never get null.
        if (color == null) {
            color = Pattern.parse("blue");
        }
        return color;
    }

    /**
     * Given a comma separated list of legend names, return the pattern.
     * @param legends - The map of legend names.
     * @param legend - The comma separated list of legend names.
     * @return The pattern.
     */
    protected static Pattern getPattern(Map<String, Schedule.Legend> legends, String legend) {
        // A null legend list gives an empty Pattern. Otherwise legends must be non-null, because
        // every name is looked up in it.
        Pattern pattern = new Pattern();
        if (legend != null) {
            String[] ls = legend.split(",");
            // First pass: plain colours only, and the last one in the list wins. An unknown name
            // resolves to blue and counts as a plain colour.
            for (int i = 0; i < ls.length; ++i) {
                String l = ls[i].trim();
                Pattern color = getLegendColor(legends.get(l));
                if (!color.hasPattern() && !color.hasShape()) {
                    pattern.setColor(color.getRed(), color.getGreen(), color.getBlue());
                }
            }
            // Second pass: patterns and shapes are layered over the chosen colour whatever their
            // list position. Example: "A,B", with A a plain colour and B a pattern, gives A's
            // colour with B's pattern.
            for (int i = 0; i < ls.length; ++i) {
                String l = ls[i].trim();
                Pattern color = getLegendColor(legends.get(l));
                if (color.hasPattern()) {
                    pattern.setPattern(color.getPattern());
                }
                if (color.hasShape()) {
                    pattern.setShape(color.getShape());
                }
            }
        }
        return pattern;
    }

    /**
     * The color of the activity bar.
     * @return The color of the activity bar.
     */
    public String getColor() {
        // The base bar reports no colour; subclasses that paint a bar return the real value.
        return "";
    }

    /**
     * The model object.
     * @return - The model object.
     */
    public Schedule.Activity getActivity() {
        return m_activity;
    }

    /**
     * Method that should be called to update the internals of the view when
     * the internals of the model have been changed.
     */
    public void update() {
        // Property ids are matched in order: TOOLTIP case-sensitively, the info kinds ignoring
        // case. Several info properties share one image, so the last wins. Absent properties leave
        // any earlier tooltip or info in place.
        Schedule.Activity activity = getActivity();
        if (activity.getProperties() != null) {
            for (Schedule.Property property : activity.getProperties()) {
                if (property.getId().equals("TOOLTIP")) {
                    Tooltip.setTooltip(this, property.getValue());
                }
                if (property.getId().equalsIgnoreCase("WARNING")) {
                    setInfo(InfoType.warning, property.getValue());
                } else if (property.getId().equalsIgnoreCase("ERROR")) {
                    setInfo(InfoType.error, property.getValue());
                } else if (property.getId().equalsIgnoreCase("INFO")) {
                    setInfo(InfoType.info, property.getValue());
                }
            }
        }
        // The enabled style is refreshed on every update, even without properties.
        setEnabled(activity.isEnabled());
    }

    /**
     * Sets whether or not this activity bar is selected.
     * @param selected - True if selected.
     * @param multi - True if in a set with other selected activity bars.
     */
    public void setSelected(boolean selected, boolean multi) {
        m_selected = selected;
        setStyleName("Selected", selected);
        // multi is applied independently of selected, so callers must pass both consistently.
        setStyleName("MultiSelected", multi);
    }

    /**
     * Sets whether or not this activity bar is hovered on.
     * @param hovered - True if hovered on.
     */
    public void setHovered(boolean hovered) {
        setStyleName("Hovered", hovered);
    }

    /**
     * Whether or not the activity bar is selected.
     * @return True if selected.
     */
    public boolean isSelected() {
        return m_selected;
    }

    /**
     * Sets the info shown on hover over.
     * @param type - The type of message.
     * @param info - The message itself.
     */
    public void setInfo(InfoType type, String info) {
        // The image is created once and reused; later calls only swap icon and tooltip. A null
        // type keeps the current icon.
        if (m_infoImage == null) {
            m_infoImage = new Image();
            add(m_infoImage);
        }
        if (type == InfoType.info) {
            m_infoImage.setUrl(DEFAULT_RESOURCES.icn_information().getSafeUri());
        } else if (type == InfoType.error) {
            m_infoImage.setUrl(DEFAULT_RESOURCES.icn_error().getSafeUri());
        } else if (type == InfoType.warning) {
            m_infoImage.setUrl(DEFAULT_RESOURCES.icn_warning().getSafeUri());
        }
        Tooltip.setTooltip(m_infoImage, info);
        // A null message hides the icon without removing it.
        m_infoImage.setVisible(info != null);
    }

    /**
     * Whether the CSS style is set, to show the activity bar is
     * enabled or not.
     * @return - Enabled state.
     */
    public boolean isEnabled() {
        // Substring test on the full style string: any class containing "Disabled" counts as
        // disabled.
        return getStyleName().indexOf("Disabled") == -1;
    }

    /**
     * Sets the CSS style on the activity bar, to show if it is enabled
     * or not.
     * @param enabled - Whether the activity bar is enabled or not.
     */
    public void setEnabled(boolean enabled) {
        setStyleName("Disabled", !enabled);
    }

    /**
     * Sets the CSS style on the activity bar, to show if the complete
     * visuals are shown inside the activity bar.
     * @param visible - Whether the complete visuals are shown or not.
     */
    public void setCompletionsVisible(boolean visible) {
        setStyleName("NoCompletions", !visible);
    }

    /**
     * Sets the CSS style for the draggable states for the activity bar.
     * @param states - The draggable states for the activity bar.
     */
    public void setStates(GanttChart.DragState... states) {
        // With no states given, all three Not* classes are set. Duplicate states are harmless.
        boolean movable = false;
        boolean resizableLeft = false;
        boolean resizableRight = false;
        for (int i = 0; i < states.length; ++i) {
            if (states[i] == GanttChart.DragState.movable) {
                movable = true;
            } else if (states[i] == GanttChart.DragState.resizable_left) {
                resizableLeft = true;
            } else if (states[i] == GanttChart.DragState.resizable_right) {
                resizableRight = true;
            }
        }
        setStyleName("NotMovable", !movable);
        setStyleName("NotResizableLeft", !resizableLeft);
        setStyleName("NotResizableRight", !resizableRight);
    }

    /**
     * Whether or not the activity bar is movable.
     * @return - True if moveable, false otherwise.
     */
    public boolean isMovable() {
        // The drag checks read the CSS classes, so the style string, not the model, is the source
        // of truth for drag behaviour.
        return getStyleName().indexOf("NotMovable") == -1;
    }

    /**
     * Whether or not the activity bar is resizable on the left.
     * @return - True if resizable, false otherwise.
     */
    public boolean isResizableLeft() {
        return getStyleName().indexOf("NotResizableLeft") == -1;
    }

    /**
     * Whether or not the activity bar is resizable on the right.
     * @return - True if resizable, false otherwise.
     */
    public boolean isResizableRight() {
        return getStyleName().indexOf("NotResizableRight") == -1;
    }

    public HandlerRegistration addMouseDownHandler(MouseDownHandler handler) {
        return addDomHandler(handler, MouseDownEvent.getType());
    }

    /**
     * Adds a mouse move handler.
     * @param handler - The handler.
     * @return - The handler registration.
     */
    public HandlerRegistration addMouseMoveHandler(MouseMoveHandler handler) {
        return addDomHandler(handler, MouseMoveEvent.getType());
    }

    /**
     * Adds a mouse move handler for when on the information image.
     * @param handler - The handler.
     * @return - The handler registration.
     */
    public HandlerRegistration addInfoMouseMoveHandler(MouseMoveHandler handler) {
        if (m_infoImage == null) {
            // Creates the hidden info image so the handler can be attached before any info is set.
            setInfo(null, null);
        }
        return m_infoImage.addDomHandler(handler, MouseMoveEvent.getType());
    }

    /**
     * Adds a mouse up handler.
     * @param handler - The handler.
     * @return - The handler registration.
     */
    public HandlerRegistration addMouseUpHandler(MouseUpHandler handler) {
        return addDomHandler(handler, MouseUpEvent.getType());
    }

    public HandlerRegistration addMouseOutHandler(MouseOutHandler handler) {
        return addDomHandler(handler, MouseOutEvent.getType());
    }

    /**
     * Adds a double click handler.
     * @param handler - The handler.
     * @return - The handler registration.
     */
    public HandlerRegistration addDoubleClickHandler(DoubleClickHandler handler) {
        return addDomHandler(handler, DoubleClickEvent.getType());
    }

    /**
     * Adds a click handler.
     * @param handler - The handler.
     * @return - The handler registration.
     */
    public HandlerRegistration addClickHandler(ClickHandler handler) {
        return addDomHandler(handler, ClickEvent.getType());
    }

    /**
     * Add a listener for position change.
     * @param listener
     */
    public void addPositionListener(PositionListener listener) {
        m_positionListeners.add(listener);
    }

    /**
     * Remove a position change listener.
     * @param listener
     */
    public void removePositionListener(PositionListener listener) {
        m_positionListeners.remove(listener);
    }

    /**
     * Adds a context menu handler.
     * @param handler - The handler.
     * @return - The handler registration.
     */
    public HandlerRegistration addContextHandler(ContextMenuHandler handler) {
        return addDomHandler(handler, ContextMenuEvent.getType());
    }

    /**
     * Called when the position of the activity bar is changed.
     */
    public void onPositionChanged() {
        // Listeners must not add or remove listeners from inside this loop; the HashSet iterator
        // would throw ConcurrentModificationException.
        for (PositionListener listener : m_positionListeners) {
            listener.onPositionChanged();
        }
    }

    /**
     * Set the style for the selection.
     * @param color - The selection color.
     * @param borderWidth - The border width.
     */
    public void setSelectionStyle(Color color, int borderWidth) {
        // The outline goes on the bar element, not the whole panel; color must be non-null.
        getBar().getStyle().setOutlineColor(color.toCssString());
        getBar().getStyle().setOutlineWidth(borderWidth, Style.Unit.PX);
    }
}
