package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.uibinder.client.UiChild;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.ProvidesResize;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.utils.AccessibilityUtils;
import com.branerix.component.client.widgets.events.StateChangeEvent;

/**
 * Fieldset component.
 * 
 * <p>
 * A fieldset is a group of widgets, associated with a title.
 * A <b>{@code FieldSet}</b> is composed of:
 * <ul>
 * <li>A header, containing a caption or a checkbox with the title; clicking it displays or hides the content.
 * <li>A content area, that can be displayed or hidden.
 * </ul>
 * 
 * <p>
 * <h3>Styling</h3>
 * The following style names are used:
 * <ul>
 * <li>{@code "FieldSetHeader"} The <b>header</b> of the fieldSet
 * <li>{@code "FieldSetContent"} The <b>content</b> of the fieldSet
 * <li>{@code "Collapsible"} Set while the fieldSet is collapsible
 * <li>{@code "collapsed"} Dependent style name set while the content is collapsed
 * </ul>
 */
public class FieldSet extends Composite implements HasValue<Checkbox.State>, ProvidesResize, RequiresResize, IsCollapsible {

    /** Primary style name of the fieldSet. */
    private static final String STYLENAME = "FieldSet";

    /** Style name for the header of the fieldSet. */
    private static final String HEADERSTYLENAME = "Header";

    /** Style name for the content of the fieldSet. */
    private static final String CONTENTSTYLENAME = "Content";

    /** Style name for the state collapsible of the fieldSet. */
    private static final String COLLAPSIBLE = "Collapsible";

    /** Header of the field set, contains caption. */
    private final SimplePanel m_header;

    /** True if the content is collapsed. */
    private boolean m_collapsed;

    /** Content of the panel. */
    private final SimplePanel m_content = new SimplePanel();

    /** The checkbox caption. */
    private CheckboxControl m_checkbox;

    /** The caption text. */
    private Label m_label = new Label();

    /** True if fieldSet is collapsible. */
    private boolean m_isCollapsible = true;

    /** True if accessibility has been requested. */
    private final boolean m_hasAccessibility;

    /**
     * Default constructor.
     */
    public FieldSet() {
        this(false);
    }

    /**
     * Constructor for the header of the fieldset that can be focusable.
     * 
     * @param headerFocusable
     *            - True if the header widget must be focusable and False else.
     */
    public FieldSet(boolean headerFocusable) {
        m_collapsed = false;
        // Read once; later changes to the ARIA setting do not affect this instance.
        m_hasAccessibility = AccessibilityUtils.getAriaEnabled();

        FlowPanel panel = new FlowPanel();
        // initWidget must come first, because the style calls below act on the composite's
        // element.
        initWidget(panel);
        setStylePrimaryName(STYLENAME);

        // Collapsible starts as true, so the style is present from the start.
        setStyleName(COLLAPSIBLE, isCollapsible());

        // Arrow-key handling exists only with a focusable header, since a plain SimplePanel cannot
        // receive key events.
        if (headerFocusable) {
            FocusPanel focusPanel = new FocusPanel();
            addHeaderHandlers(focusPanel);
            m_header = focusPanel;

        } else {
            m_header = new SimplePanel();
        }
        panel.add(m_header);
        m_header.setStyleName(STYLENAME + HEADERSTYLENAME);
        m_header.setWidget(m_label);
        m_header.addDomHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // A click on the checkbox changes its value only and must not also collapse or
                // expand the content, so clicks inside the checkbox element return early.
                if (m_checkbox != null) {
                    Element target = Element.as(event.getNativeEvent().getEventTarget());
                    if (m_checkbox.getElement().isOrHasChild(target)) {
                        return;
                    }
                }
                // Ignored when the fieldset is not collapsible; otherwise each header click flips
                // the state and fires a StateChangeEvent.
                setCollapsed(!isCollapsed(), true);
            }
        }, ClickEvent.getType());

        panel.add(m_content);
        m_content.setStyleName(STYLENAME + CONTENTSTYLENAME);

        setStaticAria();
    }

    /** Left arrow collapses and right arrow expands the content. */
    private void addHeaderHandlers(FocusPanel focusPanel) {
        focusPanel.addKeyDownHandler(new KeyDownHandler() {

            @Override
            public void onKeyDown(KeyDownEvent event) {
                // Modified arrows such as Alt+Left are left alone so browser and application
                // shortcuts still work.
                if (!event.isAnyModifierKeyDown()) {
                    boolean eatEvent = false;
                    switch (event.getNativeKeyCode()) {
                        case KeyCodes.KEY_LEFT:
                            FieldSet.this.setCollapsed(true, true);
                            eatEvent = true;
                            break;
                        case KeyCodes.KEY_RIGHT:
                            FieldSet.this.setCollapsed(false, true);
                            eatEvent = true;
                            break;
                        default:
                            break;
                    }

                    // Only handled keys are consumed, which keeps the arrow from scrolling the
                    // page or reaching outer key handlers.
                    if (eatEvent) {
                        event.stopPropagation();
                        event.preventDefault();
                    }
                }

            }

        });

    }

    public int getHeaderHeight() {
        return m_header.getOffsetHeight();
    }

    public int getMinimalHeaderWidth() {
        // The minimal width is the caption or checkbox width plus 20 px; for example, a 130 px
        // caption gives 150.
        int extra = 20;

        if (m_checkbox != null) {
            return m_checkbox.getOffsetWidth() + extra;
        }
        return m_label.getOffsetWidth() + extra;
    }

    /**
     * Displays a string in the header of the fieldset.
     * If the header is checkable, the checkbox text is updated too.
     * 
     * @param captionText
     *            The caption to be displayed
     */
    public void setCaptionText(String captionText) {
        assert m_header != null;
        m_label.setText(captionText);
        if (m_checkbox != null) {
            m_checkbox.setText(captionText);
        }

        // The content's ARIA label includes the caption, so it is rebuilt on every caption change.
        updateDynamicAria();
    }

    public void setCheckable(boolean checkable) {
        assert m_header != null;

        if (checkable) {
            // Repeated calls keep the existing checkbox and its state instead of creating a new
            // one.
            if (!(m_header.getWidget() instanceof CheckboxControl)) {
                m_checkbox = new CheckboxControl();

                // Uses the same id suffix as setId, so the checkbox id stays consistent whichever
                // is called first.
                if (getId() != null && !getId().isEmpty()) {
                    m_checkbox.setId(getId() + "-header-checkbox");
                }

                m_header.setWidget(m_checkbox);
                // The checkbox takes over the current caption, which later setCaptionText calls
                // keep in sync.
                m_checkbox.setText(m_label.getText());
            }
        } else if (m_header.getWidget() instanceof CheckboxControl) {
            m_header.setWidget(m_label);
            // With no checkbox, getValue reports UNSELECTED and header clicks always toggle.
            m_checkbox = null;
        }
    }

    public CheckboxControl getCheckbox() {
        return m_checkbox;
    }

    public void setCollapsible(boolean collapsible) {
        if (m_isCollapsible != collapsible) {
            m_isCollapsible = collapsible;
            setStyleName(COLLAPSIBLE, isCollapsible());
        }
    }

    /**
     * Adds the content for this fieldset. If already configured, an
     * {@link IllegalStateException} is thrown.
     * They content is only visible if the control is expanded.
     * 
     * @param w
     *            Content to be shown if panel is expanded
     */
    @UiChild(limit = 1)
    public void addContent(Widget w) {
        // Allows only one content widget, matching the UiChild limit; setContentWidget replaces
        // without this check.
        if (m_content.getWidget() != null) {
            throw new IllegalStateException("FieldSet already has a widget");
        }

        setContentWidget(w);
    }

    /**
     * Sets the widget for this fieldset. The widget is only visible
     * if the panel is expanded. Set to null if no content should be shown.
     * 
     * @param w
     *            Widget that is displayed if content is in expanded
     *            state.
     */
    public void setContentWidget(Widget w) {
        m_content.setWidget(w);
        // Adding or removing content switches the content region role on or off.
        updateDynamicAria();
    }

    /**
     * Returns the content widget.
     * 
     * @return The widget that is displayed if content is in expanded state.
     */
    @Override
    public Widget getContentWidget() {
        return m_content.getWidget();
    }

    /**
     * Returns the header widget.
     * 
     * @return The widget for the header of the fieldset.
     */
    @Override
    public Widget getHeaderWidget() {
        return m_header;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCollapsed() {
        return m_collapsed;
    }

    /**
     * Checks if the fieldset is collapsible.
     * 
     * @return {@code true} if the fieldset is collapsible
     */
    public boolean isCollapsible() {
        return m_isCollapsible;
    }

    /** {@inheritDoc} */
    @Override
    public void setCollapsed(boolean collapse, boolean fireEvents) {
        // No-op when not collapsible or already in the requested state, so the event fires only on
        // a real change.
        if (isCollapsible() && (isCollapsed() != collapse)) {
            m_collapsed = collapse;
            setStyleDependentName("collapsed", isCollapsed());
            // The height is set after the flag and style so that the style and the height always
            // describe the same state.
            setContentHeight(collapse);
            if (fireEvents) {
                fireEvent(new StateChangeEvent());
            }
        }
    }

    /**
     * Sets the height of the content widget, depending on the collapse
     * settings.
     * 
     * <ul>
     * <li>If content is <b>collapsed</b>, the height of the panel is set to
     * <b>zero</b></li>
     * <li>If content is <b>expanded</b>, the height of the panel is set to
     * the height of the content widget</li>
     * <li>If no content is set, the height is cleared</li>
     * </ul>
     * 
     * @param collapse
     *            Flag, if the panel is {@code true} collapsed or {@code false} expanded
     */
    protected void setContentHeight(boolean collapse) {
        if (getContentWidget() != null) {
            if (!collapse) {
                // The height is fixed to the content's size at the moment of expanding; for
                // example, 120 px content gives a 120 px panel. Later growth of the content is not
                // followed until the next expand.
                m_content.getElement().getStyle().setHeight(getContentWidget().getElement().getOffsetHeight(), Style.Unit.PX);
            } else {
                m_content.getElement().getStyle().setHeight(0.0, Style.Unit.PX);
            }
        } else {
            // With no content, the fixed height is dropped so the empty panel takes its natural
            // height.
            m_content.getElement().getStyle().clearHeight();
        }
    }

    public String getId() {
        return getElement().getId();
    }

    /**
     * For example, the id "orders" gives "orders-header", "orders-header-label",
     * "orders-header-checkbox" and "orders-content".
     */
    public void setId(String id) {
        getElement().setId(id);
        m_header.getElement().setId(id + "-header");
        m_label.getElement().setId(id + "-header-label");
        if (m_checkbox != null) {
            m_checkbox.getElement().setId(id + "-header-checkbox");
        }
        m_content.getElement().setId(id + "-content");
    }

    /**
     * Adds a handler that is invoked every time the collapsed state of the
     * fieldset is changed.
     * 
     * @param handler
     *            The handler to be invoked
     * @return The registration of the handler
     */
    @Override
    public HandlerRegistration addStateChangeHandler(final StateChangeEvent.Handler handler) {
        return addHandler(handler, StateChangeEvent.getType());
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Checkbox.State> handler) {
        // Returns null when the fieldset is not checkable. Handlers stay on that checkbox and are
        // lost if setCheckable later replaces it.
        return m_checkbox != null ? m_checkbox.addValueChangeHandler(handler) : null;
    }

    @Override
    public Checkbox.State getValue() {
        // A fieldset that is not checkable always reports UNSELECTED.
        return m_checkbox == null ? Checkbox.State.UNSELECTED : m_checkbox.getValue();
    }

    @Override
    public void setValue(Checkbox.State value) {
        if (m_checkbox != null) {
            m_checkbox.setValue(value);
        }
    }

    @Override
    public void setValue(Checkbox.State value, boolean fireEvents) {
        if (m_checkbox != null) {
            m_checkbox.setValue(value, fireEvents);
        }
    }

    @Override
    public void onResize() {
        // Only content that implements RequiresResize is told about resizes.
        if (getContentWidget() instanceof RequiresResize) {
            ((RequiresResize) getContentWidget()).onResize();
        }
    }

    /**
     * Sets the static Aria roles and labels of the component.
     */
    private void setStaticAria() {
        if (!m_hasAccessibility) {
            return;
        }

        // The heading role is on the label only, so it is absent while the checkbox replaces the
        // label.
        Roles.getHeadingRole().set(m_label.getElement());
        Roles.getHeadingRole().setAriaLevelProperty(m_label.getElement(), 3);

        Roles.getRegionRole().set(getElement());
        Roles.getRegionRole().setAriaLabelProperty(getElement(), LabelConstants.INSTANCE.FieldSet());

        // The header wrapper gets the presentation role so that assistive technology reports the
        // heading inside it, not the wrapper.
        Roles.getPresentationRole().set(m_header.getElement());
    }

    /**
     * Sets the dynamic Aria, according to the component.
     * The content region role and label are removed when there is no content.
     */
    private void updateDynamicAria() {
        if (!m_hasAccessibility) {
            return;
        }
        Roles.getRegionRole().setAriaLabelProperty(getElement(), LabelConstants.INSTANCE.FieldSet());

        Roles.getRegionRole().setAriaLabelProperty(m_content.getElement(),
                m_label.getText() + " " + LabelConstants.INSTANCE.FieldSet() + " " + LabelConstants.INSTANCE.Content());

        // The content is a labelled region only while it has a widget. For example, with the
        // caption "Address" the label reads "Address", then the FieldSet label, then the Content
        // label.
        if (getContentWidget() != null) {
            Roles.getRegionRole().set(m_content.getElement());
            Roles.getRegionRole().setAriaLabelProperty(m_content.getElement(),
                    m_label.getText() + " " + LabelConstants.INSTANCE.FieldSet() + " " + LabelConstants.INSTANCE.Content());
        } else {
            Roles.getRegionRole().remove(m_content.getElement());
            Roles.getRegionRole().removeAriaLabelProperty(m_content.getElement());
        }
    }

}
