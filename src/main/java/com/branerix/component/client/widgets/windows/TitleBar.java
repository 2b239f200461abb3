package com.branerix.component.client.widgets.windows;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.SimplePanel;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.Label;
import com.branerix.component.client.widgets.events.WindowDragStartEvent;

/**
 * Title bar of a window: a level-2 heading label, an optional image placed before it, and a close
 * button; a mouse press anywhere else on the bar fires WindowDragStartEvent.
 */
public class TitleBar extends Composite implements HasId {

    private static final String STYLENAME = "TitleBar";

    /** the label. */
    private final Label m_label;

    /** the close button, it has no content -> has therefore no children. */
    private final SimplePanel m_closeButton;

    private Image m_image = null;

    /**
     * Set the window title.
     *
     * @param text the new title
     */
    public void setText(final String text) {
        m_label.setText(text);
    }

    /**
     * Retrieves the window title.
     *
     * @return the window title
     */
    public String getText() {
        return m_label.getText();
    }

    /**
     * Should the window show the close button in the title?
     *
     * @param bShowButton
     *            if the close button should be shown on the window
     */
    public void setCloseButton(final boolean bShowButton) {
        m_closeButton.setVisible(bShowButton);
    }

    /**
     * Retrieves whether the title bar show the close button.
     *
     * @return whether the window has the close button.
     */
    public boolean hasCloseButton() {
        return m_closeButton.isVisible();
    }

    @Override
    public void onBrowserEvent(final Event event) {
        switch (event.getTypeInt()) {
        case Event.ONMOUSEDOWN: {
            // a mouse down anywhere on the title bar except the close button starts dragging
            final EventTarget target = event.getEventTarget();

            // Element.is guards against targets that are not elements. A press on the close button
            // is excluded so that its click reaches the close handler instead of starting a drag.
            if (Element.is(target) && !m_closeButton.getElement().isOrHasChild(Element.as(target))) {
                fireEvent(new WindowDragStartEvent(event.getClientX(), event.getClientY()));
                // Cancelling the default keeps the browser from selecting text or starting a
                // native drag while the window is moved.
                event.preventDefault();
            }
            break;
        }
        default:
            break;
        }

        // Runs for every event type after the drag check, so DOM handlers registered on this
        // widget still fire.
        super.onBrowserEvent(event);
    }

    /**
     * Adds a handler for drag start.
     *
     * @param handler the drag handler
     * @return a HandlerRegistration for removing the handler if needed
     */
    public HandlerRegistration addDragStartHandler(final WindowDragStartEvent.Handler handler) {
        return addHandler(handler, WindowDragStartEvent.getType());
    }

    /**
     * Adds a handler for close click.
     *
     * @param handler the click handler
     */
    public void addCloseClickHandler(final ClickHandler handler) {
        // The handler goes on the close button element only, and no registration is returned, so
        // it cannot be removed.
        m_closeButton.addDomHandler(handler, ClickEvent.getType());
    }

    public TitleBar() {
        final FlowPanel panel = new FlowPanel();
        // initWidget must run before any styling call, since the Composite has no element until it
        // is set.
        initWidget(panel);
        setStylePrimaryName(STYLENAME);
        m_label = new Label();
        panel.add(m_label);

        m_closeButton = new SimplePanel();
        m_closeButton.setStyleName("Close");
        panel.add(m_closeButton);

        Roles.getHeadingRole().set(m_label.getElement());
        Roles.getHeadingRole().setAriaLevelProperty(m_label.getElement(), 2);
        // The root is only a presentation wrapper; the label carries the heading role at level 2.
        Roles.getPresentationRole().set(getElement());
        Roles.getButtonRole().set(m_closeButton.getElement());
        Roles.getButtonRole().setAriaLabelProperty(m_closeButton.getElement(), LabelConstants.INSTANCE.CloseDialog());

        // initialize
        sinkEvents(Event.ONMOUSEDOWN);
    }

    public void setImage(final Image image) {
        // The image element goes straight into the DOM as the first child, ahead of the label, and
        // is not added to the panel as a widget. Passing the current image again leaves the DOM
        // alone; null removes it.
        if (m_image != image) {
            if (image != null) {
                if (m_image != null) {
                    // replace
                    getElement().replaceChild(image.getElement(), m_image.getElement());
                } else {
                    // insert
                    getElement().insertFirst(image.getElement());
                }
            } else {
                // remove
                if (m_image != null) {
                    getElement().removeChild(m_image.getElement());
                }
            }
        }
        m_image = image;
    }

    @Override
    public String getId() {
        return getElement().getId();
    }

    @Override
    public void setId(String id) {
        getElement().setId(id);
        // Child ids derive from the given one, e.g. "win1" gives "win1-label" and "win1-close".
        m_label.setId(id + "-label");
        m_closeButton.getElement().setId(id + "-close");
    }

}
