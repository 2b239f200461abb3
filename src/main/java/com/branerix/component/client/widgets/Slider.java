/*
 * Horizontal integer slider. A thumb and a filler are placed by CSS right-percentages over a row
 * of step nodes. The value can be set by dragging the thumb, clicking the container, or pressing
 * Left, Right, Home and End. Each of these paths ends in setValue, which clamps the value to the
 * range and snaps it to the step grid. When the value actually changes, setValue moves the thumb,
 * updates aria-valuenow and fires a ValueChangeEvent. Changing the min, max, step or labels
 * rebuilds the node row through doNodeLayout and then places the thumb again. Read-only or
 * disabled state blocks all three input paths, and m_focus lets hover, drag and keyboard focus
 * share one focus style.
 */
package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.utils.AccessibilityUtils;

public class Slider extends FocusPanel implements HasFlexibleWidth, HasValue<Integer>, HasReadOnly, HasId, HasColor,
        HasTooltip, HasEnabled {
    private static final String STYLENAME = "Slider";

    /**
     * Draggable handle. While dragging, each mouse move only repositions the thumb visually; the
     * value is committed once, on mouse up.
     */
    private final class Thumb extends Widget {
        /**
         * True only between a left-button mouse down that took capture and the next mouse up.
         */
        private boolean m_dragging = false;

        public Thumb() {
            setElement(Document.get().createDivElement());
            setStyleName("Thumb");
            sinkEvents(Event.MOUSEEVENTS);
        }

        @Override
        public void onBrowserEvent(Event event) {
            switch (DOM.eventGetType(event)) {
            case Event.ONMOUSEOVER:
                // Returning here skips super.onBrowserEvent, so handlers on the thumb do not see
                // these events while the slider is disabled.
                if (!isEnabled())
                    return;

                if (!m_readOnly) {
                    Slider.this.setStyleDependentName("focus", true);
                }

                break;
            case Event.ONMOUSEOUT:
                if (!isEnabled())
                    return;

                // The focus style stays while the slider holds keyboard focus; m_focus is
                // maintained by the outer onBrowserEvent.
                if (!m_focus) {
                    Slider.this.setStyleDependentName("focus", false);
                }

                break;
            case Event.ONMOUSEDOWN:
                if (!isEnabled())
                    return;

                if (event.getButton() == Event.BUTTON_LEFT && !m_readOnly) {
                    // Capture keeps move and up events coming to the thumb after the pointer
                    // leaves it, so a drag can end anywhere on the page.
                    DOM.setCapture(getElement());
                    m_dragging = true;
                    Slider.this.setStyleDependentName("focus", true);
                }

                break;
            case Event.ONMOUSEMOVE:
                if (!isEnabled())
                    return;

                if (m_dragging) {
                    // Moves the thumb, filler and node styles to the snapped value without
                    // changing m_value or firing an event.
                    int value = getValueForCoordinate(event.getClientX());
                    setThumbPosition(value);
                }

                break;
            case Event.ONMOUSEUP:
                // Even when disabled, capture is released and the drag ends, so a drag begun
                // before disabling does not keep the mouse captured.
                if (!isEnabled()) {
                    DOM.releaseCapture(getElement());
                    m_dragging = false;
                    return;
                }

                DOM.releaseCapture(getElement());

                if (m_dragging) {
                    if (!m_focus) {
                        Slider.this.setStyleDependentName("focus", false);
                    }

                    // The drop is committed through setValue, which fires a ValueChangeEvent only
                    // if the snapped value differs from m_value.
                    setValue(getValueForCoordinate(event.getClientX()));
                    m_dragging = false;
                }

                break;
            }

            super.onBrowserEvent(event);
        }

        /**
         * The thumb is placed by its CSS right edge as a percentage: fraction 0.25 gives right 75%
         * and fraction 1 gives right 0%.
         */
        public void setPosition(double a_fraction) {
            getElement().getStyle().setRight((1 - a_fraction) * 100, Style.Unit.PCT);
        }
    }

    /**
     * Track fill that follows the thumb's fraction; doNodeLayout keeps it as widget 0 of m_nodes.
     */
    private static final class Filler extends Widget {
        public Filler() {
            setElement(Document.get().createDivElement());
            setStyleName("Filler");
        }

        public void setPosition(double a_fraction) {
            getElement().getStyle().setRight((1 - a_fraction) * 100, Style.Unit.PCT);
        }
    }

    /**
     * One tick per step, carrying an optional value label and placed with the same
     * right-percentage formula as the thumb.
     */
    private static final class Node extends SimplePanel {
        Label m_label = new Label();

        public Node() {
            add(m_label);
            m_label.addStyleName("NodeLabel");
            setStyleName("Node");
        }

        public void setLabelText(String a_text) {
            m_label.setText(a_text);
        }

        public void setPosition(double a_fraction) {
            getElement().getStyle().setRight((1 - a_fraction) * 100, Style.Unit.PCT);
        }
    }

    private final Thumb m_thumb = new Thumb();
    private final Filler m_filler = new Filler();
    /**
     * Holds the filler at index 0 followed by one Node per step; updateNodeStyle depends on this
     * order.
     */
    private final FlowPanel m_nodes = new FlowPanel();
    private final FlowPanel m_container = new FlowPanel();
    private final FlowPanel m_reference = new FlowPanel();
    private final FlowPanel m_thumbContainer = new FlowPanel();
    private final FlowPanel m_nodeContainer = new FlowPanel();

    /**
     * setValue keeps this inside [m_minValue, m_maxValue] and on the grid of steps counted from
     * m_minValue.
     */
    private int m_value = 0;
    private int m_minValue = 0;
    private int m_maxValue = 100;
    private int m_step = 1;
    /**
     * Number of whole steps that fit in the range; the node row has one more node than this.
     */
    private int m_numNodes = 0;

    private boolean m_readOnly = false;
    private boolean m_enabled = true;
    /**
     * True while a slider that is not read-only holds keyboard focus; it stops mouse-out and drag
     * end from clearing the focus style.
     */
    private boolean m_focus = false;
    private boolean m_continuous = false;
    private boolean m_includeLabels = false;

    public Slider() {
        setStylePrimaryName(STYLENAME);

        m_thumbContainer.setStyleName("ThumbContainer");
        m_nodeContainer.setStyleName("NodeContainer");
        m_container.setStyleName("Container");
        m_filler.setStyleName("Filler");
        m_nodes.setStyleName("Nodes");

        m_thumbContainer.add(m_thumb);
        m_nodeContainer.add(m_nodes);
        m_container.add(m_reference);
        m_container.add(m_nodeContainer);
        m_container.add(m_thumbContainer);

        setWidget(m_container);

        // The nodes are laid out first so that updateNodeStyle, called from setThumbPosition,
        // finds them at indices 1 onward.
        doNodeLayout();
        setThumbPosition(m_value);
        setStaticAria();

        addKeyDownHandler(new KeyDownHandler() {
            @Override
            public void onKeyDown(KeyDownEvent event) {
                //
                // Do nothing if read only, or any modifiers are being held down
                //
                if (m_readOnly || event.isAnyModifierKeyDown()) {
                    return;
                }

                if (!isEnabled())
                    return;

                // Handled keys are stopped so the page does not scroll or react to them. At an end
                // of the range setValue clamps to the same value, so no event fires.
                switch (event.getNativeKeyCode()) {
                case KeyCodes.KEY_RIGHT:
                    event.preventDefault();
                    event.stopPropagation();

                    setValue(m_value + m_step);
                    break;
                case KeyCodes.KEY_LEFT:
                    event.preventDefault();
                    event.stopPropagation();

                    setValue(m_value - m_step);

                    break;
                case KeyCodes.KEY_HOME:
                    event.preventDefault();
                    event.stopPropagation();

                    setValue(m_minValue);
                    break;
                case KeyCodes.KEY_END:
                    event.preventDefault();
                    event.stopPropagation();

                    setValue(m_maxValue);
                    break;
                }
            }
        });

        // click events
        m_container.addDomHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                if (!m_readOnly && isEnabled()) {
                    // A click anywhere in the container, nodes included, maps to the nearest step.
                    int coord = getValueForCoordinate(event.getClientX());
                    setValue(coord);
                }
            }
        }, ClickEvent.getType());

        // Focus and blur must be sunk for the onBrowserEvent override to see them.
        sinkEvents(Event.ONFOCUS | Event.ONBLUR);
    }

    public Slider(int a_minValue, int a_maxValue) {
        this();

        // Min is set again after max, so a minimum above the default max of 100 is not left
        // clamped: Slider(150, 200) ends with min 150 and max 200.
        setMinValue(a_minValue);
        setMaxValue(a_maxValue);
        setMinValue(a_minValue);
    }

    @Override
    public void onBrowserEvent(Event event) {
        switch (DOM.eventGetType(event)) {
        case Event.ONFOCUS:
            // A read-only slider gets no focus style, and m_focus stays false.
            if (!m_readOnly) {
                setStyleDependentName("focus", true);
                m_focus = true;
            }

            break;
        case Event.ONBLUR:
            if (!m_readOnly) {
                setStyleDependentName("focus", false);
                m_focus = false;
            }

            break;
        }

        super.onBrowserEvent(event);
    }

    /**
     * Changes the styling for the nodes to indicate the selected node.
     */
    public void updateNodeStyle(int a_position) {
        if (m_continuous) {
            return;
        }

        // The offset of one skips the filler at index 0. Nodes at or below a_position get the
        // active style; for example, position 2 marks nodes 0, 1 and 2.
        for (int i = 0; i <= m_numNodes; i++) {
            m_nodes.getWidget(i + 1).setStyleDependentName("active", i <= a_position);
        }
    }

    @Override
    public void setId(String id) {
        getElement().setId(id);
        m_thumb.getElement().setId(id + "-image");
        m_nodeContainer.getElement().setId(id + "-node_container");
    }

    @Override
    public String getId() {
        return getElement().getId();
    }

    /**
     * Sets the minimum value for the slider.
     */
    public void setMinValue(int a_minValue) {
        // The new minimum is clamped to the current maximum, so asking for a minimum above the
        // maximum sets it equal to the maximum.
        a_minValue = Math.min(m_maxValue, a_minValue);

        if (m_minValue != a_minValue) {
            m_minValue = a_minValue;

            // Re-clamps and re-snaps the current value to the new range, firing an event if it
            // moves, and then rebuilds the nodes, thumb and ARIA range.
            setValue(m_value);
            doNodeLayout();
            setThumbPosition(m_value);
            setStaticAria();
        }
    }

    /**
     * Gets the minimum value for the slider.
     */
    public int getMinValue() {
        return m_minValue;
    }

    /**
     * Sets the maximum value for the slider.
     */
    public void setMaxValue(int a_maxValue) {
        // The new maximum is clamped to the current minimum, mirroring setMinValue.
        a_maxValue = Math.max(m_minValue, a_maxValue);

        if (m_maxValue != a_maxValue) {
            m_maxValue = a_maxValue;

            setValue(m_value);
            doNodeLayout();
            setThumbPosition(m_value);
            setStaticAria();
        }
    }

    /**
     * Gets the maximum value for the slider.
     */
    public int getMaxValue() {
        return m_maxValue;
    }

    /**
     * Gets the step size for the slider.
     */
    public int getStep() {
        return m_step;
    }

    /**
     * Sets the step size for the slider.
     * 
     * If this parameter is less than 0, then the slider acts continuously.
     */
    public void setStep(int a_step) {
        // Any negative step switches to continuous mode: nodes are dropped and values snap to
        // whole numbers. A later non-negative step leaves continuous mode.
        if (a_step <= -1) {
            m_continuous = true;
            m_step = 1;

            doNodeLayout();

            return;
        }

        // Relayout and re-snapping happen when the step changes or when leaving continuous mode,
        // even if the step is unchanged.
        if (m_step != a_step || m_continuous) {
            m_continuous = false;
            m_step = a_step;
            doNodeLayout();
            setValue(m_value);
            setThumbPosition(m_value);
        }
    }

    /**
     * Sets whether values for the nodes should be shown
     */
    public void setIncludeLabels(boolean a_include) {
        m_includeLabels = a_include;
        doNodeLayout();
        setThumbPosition(m_value);
    }

    /**
     * Updates the display of nodes with labels.
     */
    private void doNodeLayout() {
        // Uses integer division. For min 0, max 10 and step 3 this gives 3, so four nodes sit at
        // 0, 3, 6 and 9, and the node for i=3 is at fraction 9/10 = 0.9.
        m_numNodes = (m_maxValue - m_minValue) / m_step;

        // clear also removes the filler, which is why it is added back first.
        m_nodes.clear();

        //
        // Always add the filler
        //
        m_nodes.add(m_filler);

        if(m_continuous){
          return;
        }

        //
        // Add one node for each step
        //
        for (int i = 0; i <= m_numNodes; ++i) {
            Node node = new Node();

            m_nodes.add(node);
            // A zero range puts every node at fraction 0 instead of dividing by zero.
            node.setPosition(m_maxValue == m_minValue ? 0 : (double) (i * m_step) / (double) (m_maxValue - m_minValue));

            if (m_includeLabels) {
                node.setLabelText(String.valueOf(m_minValue + (i * m_step)));
                // Sets the height of the whole slider to 40px when labels are shown and 26px
                // otherwise. It runs inside the loop, so continuous mode leaves the height
                // unchanged.
                getElement().getStyle().setHeight(40, Style.Unit.PX);
            } else {
                getElement().getStyle().setHeight(26, Style.Unit.PX);
            }
        }
    }

    @Override
    public boolean isReadOnly() {
        return m_readOnly;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        setStyleDependentName("readonly", readOnly);

        m_readOnly = readOnly;
    }

    @Override
    public void setTooltip(String text) {
        Tooltip.setTooltip(this, text);
    }

    @Override
    public void setForegroundColor(String color) {
        // Foreground color is not applied to the slider.
    }

    @Override
    public void setBackgroundColor(String color) {
        getElement().getStyle().setBackgroundColor(color);
    }

    @Override
    public void setValue(Integer a_value) {
        setValue(a_value, true);
    }

    @Override
    public void setValue(Integer a_value, boolean a_fireEvents) {
        // Clamps first, then rounds to the nearest step from the minimum and steps back once if
        // the result passes the maximum. Example with min 0, max 10, step 4: 10 gives
        // round(2.5)=3, which is 12, then 8.
        int value = Math.max(m_minValue, Math.min(m_maxValue, a_value));

        //
        // Make sure step size is respected
        //
        value = (int) Math.round((double) (value - m_minValue) / (double) m_step) * m_step + m_minValue;
        if (value > m_maxValue) value -= m_step;

        // An unchanged value does nothing: the thumb does not move, ARIA is not updated and no
        // event fires.
        if (value != m_value) {
            m_value = value;
            setThumbPosition(m_value);
            updateDynamicAria();
            if (a_fireEvents) {
                ValueChangeEvent.fire(this, m_value);
            }
        }
    }

    @Override
    public Integer getValue() {
        return m_value;
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Integer> handler) {
        return addHandler(handler, ValueChangeEvent.getType());
    }

    @Override
    public boolean isEnabled() {
        return m_enabled;
    }

    @Override
    public void setEnabled(boolean a_enabled) {
        // Only stores the flag that the thumb, key and click handlers check; no style is changed
        // here.
        m_enabled = a_enabled;
    }

    /**
     * Sets the thumb position to a given value.
     */
    private void setThumbPosition(int value) {
        double fraction = m_maxValue == m_minValue ? 0 : ((double) (value - m_minValue)) / ((double) (m_maxValue - m_minValue));
        m_thumb.setPosition(fraction);
        m_filler.setPosition(fraction);

        // Integer division gives the index of the last node at or below the value, e.g. value 7
        // with step 3 gives node 2.
        updateNodeStyle((value - m_minValue) / m_step);
    }

    /**
     * Gets the value nearest to the given horizontal coordinate.
     */
    private int getValueForCoordinate(int clientX) {
        // The fraction across the thumb container. With left 100, width 200 and clientX 150 it is
        // 0.25, which for the range 0..100 with step 10 gives round(2.5)=3, that is 30.
        double pos = (double) (clientX - m_thumbContainer.getAbsoluteLeft()) / m_thumbContainer.getOffsetWidth();

        // round to the nearest step
        int value = (int) Math.round((pos * (double) (m_maxValue - m_minValue)) / (double) m_step) * m_step
                + m_minValue;

        // Clamping covers clicks and drags beyond either end, where pos falls below 0 or above 1.
        return Math.min(m_maxValue, Math.max(m_minValue, value));
    }

    /**
     * Sets accessibility roles and the range properties.
     */
    private void setStaticAria() {
        // ARIA min and max are written at construction and again whenever the range changes.
        if (!AccessibilityUtils.getAriaEnabled()) return;

        Roles.getSliderRole().set(getElement());
        Roles.getSliderRole().setAriaValueminProperty(getElement(), m_minValue);
        Roles.getSliderRole().setAriaValuemaxProperty(getElement(), m_maxValue);
    }

    /**
     * Sets accessibility roles and properties that can change.
     */
    private void updateDynamicAria(){
        if (!AccessibilityUtils.getAriaEnabled()) return;
        
        // Only called from setValue when the value changes, so aria-valuenow and aria-disabled
        // reflect the state at that moment.
        Roles.getSliderRole().setAriaValuenowProperty(getElement(), m_value);
        Roles.getSliderRole().setAriaDisabledState(getElement(), !m_enabled);
    }
}
