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

/**
 * Discrete horizontal slider widget that provides a small amount of UI
 * feedback as well as keyboard control.
 */
public class Slider extends FocusPanel implements HasFlexibleWidth, HasValue<Integer>, HasReadOnly, HasId, HasColor,
        HasTooltip, HasEnabled {
    /** The widget's style name */
    private static final String STYLENAME = "Slider";

    /**
     * Simple node that will be attached to the DOM non-interactive, and used
     * only to represent a tick mark on the slider.
     */
    private static final class Node extends SimplePanel {
        Label m_label = new Label();

        public Node() {
            add(m_label);
            m_label.addStyleName("NodeLabel");
            setStyleName("Node");
        }

        public void setLabelText(String text) {
            m_label.setText(text);
        }

        public void setPosition(double fraction) {
            // Right offset is (1 - fraction) * 100%, so the node's right edge sits at that
            // fraction of the width. For example, 0.25 gives right: 75%.
            getElement().getStyle().setRight((1 - fraction) * 100, Style.Unit.PCT);
        }
    }

    /**
     * Non-interactive widget that will be displayed behind the nodes, and whose
     * width will marry up exactly with the position of the thumb relative to
     * the slider.
     */
    private static final class Filler extends Widget {
        public Filler() {
            super();
            setElement(Document.get().createDivElement());
            setStyleName("Filler");
        }

        public void setPosition(double fraction) {
            // Same mapping as the nodes and thumb, so the filler's right edge lines up with the
            // thumb at the same fraction.
            getElement().getStyle().setRight((1 - fraction) * 100, Style.Unit.PCT);
        }
    }

    /**
     * The "thumb" for the slider that can be dragged around.
     */
    private final class Thumb extends Widget {
        private boolean m_dragging = false;

        public Thumb() {
            super();
            setElement(Document.get().createDivElement());
            setStyleName("Thumb");
            sinkEvents(Event.MOUSEEVENTS);
        }

        @Override
        public void onBrowserEvent(Event event) {
            int eventType = DOM.eventGetType(event);
            switch (eventType) {
                case Event.ONMOUSEDOWN:
                    if (!isEnabled())
                        return;
                    // Only a left-button press on a writable slider starts a drag. Capture keeps
                    // mouse events coming to the thumb after the pointer leaves it.
                    if (event.getButton() == Event.BUTTON_LEFT && !m_readOnly) {
                        DOM.setCapture(getElement());
                        m_dragging = true;
                        Slider.this.setStyleDependentName("focus", true);
                    }
                    break;
                case Event.ONMOUSEUP:
                    if (!isEnabled()) {
                        DOM.releaseCapture(getElement());
                        m_dragging = false;
                        return;
                    }
                    // Capture is released on every mouse-up, not only after a drag.
                    DOM.releaseCapture(getElement());
                    if (m_dragging) {
                        if (!m_focus)
                            Slider.this.setStyleDependentName("focus", false);
                        // The value is committed, and change events fire, only on release. While
                        // dragging, only the thumb moves.
                        Slider.this.setValue(getValueForCoordinate(event.getClientX()));
                        m_dragging = false;
                    }
                    break;
                case Event.ONMOUSEMOVE:
                    if (!isEnabled())
                        return;
                    if (m_dragging) {
                        // Moves the thumb and node styles without changing m_value or firing
                        // ValueChangeEvent.
                        int value = getValueForCoordinate(event.getClientX());
                        Slider.this.setThumbPosition(value);
                    }
                    break;
                case Event.ONMOUSEOVER:
                    if (!isEnabled())
                        return;
                    if (!m_readOnly)
                        Slider.this.setStyleDependentName("focus", true);
                    break;
                case Event.ONMOUSEOUT:
                    if (!isEnabled())
                        return;
                    // Keeps the focus style while the slider holds keyboard focus.
                    if (!m_focus)
                        Slider.this.setStyleDependentName("focus", false);
                    break;
            }
            // Always passed on, so handlers added by the base widget still see mouse events.
            super.onBrowserEvent(event);
        }

        public void setPosition(double fraction) {
            getElement().getStyle().setRight((1 - fraction) * 100, Style.Unit.PCT);
        }
    }

    private final Thumb m_thumb = new Thumb();
    private final Filler m_filler = new Filler();
    private final FlowPanel m_nodes = new FlowPanel();
    private final FlowPanel m_container = new FlowPanel();
    private final FlowPanel m_reference = new FlowPanel();
    private final FlowPanel m_thumbContainer = new FlowPanel();
    private final FlowPanel m_nodeContainer = new FlowPanel();

    private int m_value = 0;
    private int m_minValue = 0;
    private int m_maxValue = 100;
    private int m_step = 1;
    private int m_numNodes = 0;
    private boolean m_readOnly = false;
    private boolean m_enabled = true;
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

        // The ARIA min and max are written here from the default range.
        Roles.getSliderRole().set(getElement());
        Roles.getSliderRole().setAriaValueminProperty(getElement(), m_minValue);
        Roles.getSliderRole().setAriaValuemaxProperty(getElement(), m_maxValue);

        // Nodes must exist before the thumb is positioned, because setThumbPosition styles the
        // children of m_nodes by index.
        doNodeLayout();
        setThumbPosition(m_value);

        addKeyDownHandler(new KeyDownHandler() {
            public void onKeyDown(KeyDownEvent event) {
                // Modified keys are left to the browser. Read-only or disabled sliders ignore the
                // keyboard.
                if (m_readOnly || event.isAnyModifierKeyDown() || !isEnabled())
                    return;
                switch (event.getNativeKeyCode()) {
                    case KeyCodes.KEY_LEFT:
                        event.preventDefault();
                        event.stopPropagation();
                        // Stepping past either end is safe, because setValue clamps to the range.
                        setValue(m_value - m_step);
                        break;
                    case KeyCodes.KEY_RIGHT:
                        event.preventDefault();
                        event.stopPropagation();
                        setValue(m_value + m_step);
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

        // add handler to set value on click
        m_container.addDomHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                if (!m_readOnly && isEnabled()) {
                    setValue(getValueForCoordinate(event.getClientX()));
                }
            }
        }, ClickEvent.getType());

        // add focus and blur events
        sinkEvents(Event.ONFOCUS | Event.ONBLUR);
    }

    public Slider(int min, int max) {
        this();
        // Max is applied first when the new min lies above the current max. Each setter clamps
        // against the other bound's current value.
        if (min > m_maxValue)
            setMaxValue(max);
        setMinValue(min);
        setMaxValue(max);
    }

    @Override
    public void onBrowserEvent(Event event) {
        int event_type = DOM.eventGetType(event);
        switch (event_type) {
            case Event.ONFOCUS:
                // Read-only sliders never take the focus style and never set m_focus.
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
     * Updates the markers to set which ones will be "active" based on the
     * current value of the slider.
     * 
     * @param position
     *            the position to position all markers before to add an "active"
     *            state, starting from 0 (the farthest left tick)
     */
    public void updateNodeStyle(int position) {
        if (m_continuous)
            return;
        // Sets "active" on children 1 through m_numNodes + 1 of m_nodes; child 0 is the filler. In
        // continuous mode there are no nodes, so nothing is styled.
        for (int i = 0; i <= m_numNodes; i++) {
            m_nodes.getWidget(i + 1).setStyleDependentName("active", i <= position);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setId(String id) {
        getElement().setId(id);
        m_thumb.getElement().setId(id + "-image");
        m_nodeContainer.getElement().setId(id + "-node_container");
        return;
    }

    /** {@inheritDoc} */
    @Override
    public String getId() {
        return getElement().getId();
    }

    /**
     * Set the slider's minimum value range. Will update the appearance of the
     * slider.
     * 
     * @param min
     *            the minimum value that the slider can be manipulated to on the
     *            left side. This value will always be less than or equal to the
     *            maximum value.
     */
    public void setMinValue(int min) {
        // Min may not exceed the current max. The current value is then re-clamped and re-snapped,
        // which can fire a change event, and the nodes are rebuilt.
        min = Math.min(m_maxValue, min);
        if (m_minValue != min) {
            m_minValue = min;
            Roles.getSliderRole().setAriaValueminProperty(getElement(), m_minValue);
            setValue(m_value);
            doNodeLayout();
            setThumbPosition(m_value);
        }
    }

    /**
     * Gets the minimum value for the range of the slider.
     * 
     * @return the minimum value in the slider's range
     */
    public int getMinValue() {
        return m_minValue;
    }

    /**
     * Set the slider's maximum value range. Will update the appearance of the
     * slider.
     * 
     * @param max
     *            the maximum value that the slider can be manipulated to on the
     *            right side. This value will always be greater than or equal to
     *            the minimum value.
     */
    public void setMaxValue(int max) {
        // Max may not go below the current min. The same re-clamp and rebuild follow as for min.
        max = Math.max(m_minValue, max);
        if (m_maxValue != max) {
            m_maxValue = max;
            Roles.getSliderRole().setAriaValuemaxProperty(getElement(), m_maxValue);
            setValue(m_value);
            doNodeLayout();
            setThumbPosition(m_value);
        }
    }

    /**
     * Gets the max value for the range of the slider.
     * 
     * @return the maximum value in the slider's range
     */
    public int getMaxValue() {
        return m_maxValue;
    }

    /**
     * Gets the current granularity of the thumb's movement.
     * 
     * @return the minimum step of change for the thumb to modify the slider's
     *         value.
     */
    public int getStep() {
        return m_step;
    }

    /**
     * Sets the granularity of the thumb's movement.
     * 
     * @param step
     *            the new minimum step to increment or decrement the thumb's
     *            value. A negative value makes the slider continuous with a
     *            step of 1 and no nodes.
     */
    public void setStep(int step) {
        // Any negative step switches to continuous mode with step 1. A non-negative step clears
        // m_continuous.
        if (step <= -1) {
            m_continuous = true;
            m_step = 1;
            doNodeLayout();
        }
        else {
            if (m_step != step || m_continuous) {
                m_continuous = false;
                m_step = step;
                doNodeLayout();
                setValue(m_value);
                setThumbPosition(m_value);
            }
        }
    }

    /**
     * Includes the "labels" beneath the nodes that describe the current
     * position
     * 
     * @param include
     *            whether or not to include the labels beneath the nodes
     */
    public void setIncludeLabels(boolean include) {
        m_includeLabels = include;
        doNodeLayout();
        setThumbPosition(m_value);
    }

    private void doNodeLayout() {
        // Integer division counts whole steps. For example, 0..100 with step 25 gives 4 intervals,
        // which means 5 nodes at fractions 0, 0.25, 0.5, 0.75 and 1.
        m_numNodes = (m_maxValue - m_minValue) / m_step;
        m_nodes.clear();
        // The filler is always re-added as the first child after clear(), so it sits behind the
        // nodes.
        m_nodes.add(m_filler);
        if (m_continuous)
            return;
        for (int i = 0; i <= m_numNodes; i++) {
            Node node = new Node();
            m_nodes.add(node);
            node.setPosition(m_maxValue == m_minValue ? 0 : ((double) i * m_step) / (m_maxValue - m_minValue));
            if (m_includeLabels) {
                // The label is the node's value. With min 10 and step 5, node 2 reads "15".
                node.setLabelText(String.valueOf(m_minValue + (i * m_step)));
                // update height
                getElement().getStyle().setHeight(40.0, Style.Unit.PX);
            }
            else {
                // update height
                getElement().getStyle().setHeight(26.0, Style.Unit.PX);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean isReadOnly() {
        return m_readOnly;
    }

    /** {@inheritDoc} */
    @Override
    public void setReadOnly(boolean readOnly) {
        setStyleDependentName("readonly", readOnly);
        // Read-only blocks dragging, clicks, keys and the focus style. The value can still be set
        // in code.
        m_readOnly = readOnly;
    }

    /** {@inheritDoc} */
    @Override
    public void setTooltip(String tooltip) {
        Tooltip.setTooltip(this, tooltip);
    }

    @Override
    public void setForegroundColor(String color) {
        // no implementation
    }

    /** {@inheritDoc} */
    @Override
    public void setBackgroundColor(String color) {
        getElement().getStyle().setBackgroundColor(color);
    }

    /**
     * Set the value. If the value is outside of the min and max, it will be
     * clamped, and it is rounded to the nearest step. Causes a
     * {@link ValueChangeEvent} to fire if the value changed.
     * 
     * @param value
     *            the new value
     */
    @Override
    public void setValue(Integer value) {
        setValue(value, true);
    }

    /** {@inheritDoc} */
    @Override
    public void setValue(Integer value, boolean fireEvents) {
        // The range is clamped first. A null value throws NullPointerException on unboxing.
        value = (int) Math.max(m_minValue, Math.min(m_maxValue, value));
        // Snaps to the nearest step counted from min. For example, min 0, step 10 and value 47
        // give 4.7, which rounds to 5, so the value is 50.
        value = ((int) Math.round((double) (value - m_minValue) / m_step)) * m_step + m_minValue;
        if (value > m_maxValue)
            value -= m_step;
        // Thumb, ARIA value and event are updated only when the snapped value differs from the
        // current one.
        if (value != m_value) {
            m_value = value;

            setThumbPosition(m_value);
            Roles.getSliderRole().setAriaValuenowProperty(getElement(), m_value);

            if (fireEvents) {
                ValueChangeEvent.fire(this, m_value);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public Integer getValue() {
        return m_value;
    }

    /** {@inheritDoc} */
    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Integer> handler) {
        return addHandler(handler, ValueChangeEvent.getType());
    }

    @Override
    public boolean isEnabled() {
        return m_enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the flag changes here. Mouse, key and click handlers check it on each event.
        m_enabled = enabled;
    }

    private void setThumbPosition(int value) {
        // Position within the range. For example, range 0..100 with value 25 gives 0.25.
        double fraction = m_maxValue == m_minValue ? 0 : (double) (value - m_minValue) / (m_maxValue - m_minValue);
        m_thumb.setPosition(fraction);
        m_filler.setPosition(fraction);

        // Index of the last node at or below the value, counted in steps from min.
        updateNodeStyle((value - m_minValue) / m_step);
    }

    private int getValueForCoordinate(int coord) {
        // Pointer offset as a fraction of the thumb container's width. With left 100, width 200
        // and a click at 150, this is 0.25.
        double pos = (coord - m_thumbContainer.getAbsoluteLeft()) * 1.0 / m_thumbContainer.getOffsetWidth();
        // Scales the fraction to steps and rounds. For 0.25 on 0..100 with step 10, 2.5 rounds up
        // to 3, giving 30. The result is then clamped to the range.
        int value = ((int) Math.round(pos * (m_maxValue - m_minValue) / m_step)) * m_step + m_minValue;
        return Math.min(m_maxValue, Math.max(m_minValue, value));
    }
}
