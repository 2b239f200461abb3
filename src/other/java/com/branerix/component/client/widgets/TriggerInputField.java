/*
 * Wraps an input widget and a trigger button in one flow panel. Clicks, pressed state, triggering
 * and the icon go to the button, while read-only state and text alignment go to the wrapped widget
 * when it supports them. Focus and blur on the wrapped widget toggle a focus style on this field
 * and on each field that directly encloses it. Enabling or disabling applies to the whole field
 * and the button.
 */
package com.branerix.component.client.widgets;

import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasBlurHandlers;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.dom.client.HasFocusHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.ValueBoxBase;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.utils.AsyncResource;

public class TriggerInputField extends Composite
    implements HasId, HasReadOnly, HasEnabled, HasClickHandlers, HasTrigger, HasTextAlignment
{
    private static final String STYLENAME = "TriggerInputField";

    /**
     * The wrapped input; each delegation first checks with instanceof that it supports the call.
     */
    private final Widget m_widget;

    private final TriggerButton m_button;

    /**
     * Holds the state set through setEnabled; the wrapped widget itself is not enabled or disabled
     * here.
     */
    private boolean m_enabled = true;

    public TriggerInputField(Widget a_widget, AsyncResource<Icon> a_icon)
    {
        m_widget = a_widget;
        m_button = new TriggerButton(a_icon);

        FlowPanel panel = new FlowPanel();
        panel.add(a_widget);
        panel.add(m_button);
        initWidget(panel);
        setStylePrimaryName(STYLENAME);

        // Only wrapped widgets that fire focus and blur events give the field a focus style.
        if (a_widget instanceof HasFocusHandlers) {
            HasFocusHandlers fh = (HasFocusHandlers) a_widget;
            fh.addFocusHandler(new FocusHandler()
            {
                public void onFocus(FocusEvent event)
                {
                    setStyleDependentName("focus", true);

                    // Propagates the style outward. Each step skips the flow panel that holds this
                    // field inside the enclosing field and lands on that field, and the loop stops
                    // at the first ancestor that is not a TriggerInputField.
                    Widget parent = enclosingField(TriggerInputField.this);
                    while (parent instanceof TriggerInputField) {
                        parent.setStyleDependentName("focus", true);
                        parent = enclosingField(parent);
                    }
                }
            });
        }
        if (a_widget instanceof HasBlurHandlers) {
            HasBlurHandlers bh = (HasBlurHandlers) a_widget;
            bh.addBlurHandler(new BlurHandler()
            {
                public void onBlur(final BlurEvent event)
                {
                    setStyleDependentName("focus", false);

                    Widget parent = enclosingField(TriggerInputField.this);
                    while (parent instanceof TriggerInputField) {
                        parent.setStyleDependentName("focus", false);
                        parent = enclosingField(parent);
                    }
                }
            });
        }
    }

    /**
     * Returns the grandparent, or null when there is no parent. The grandparent is an enclosing
     * field only when this widget sits directly in that field's panel.
     */
    private static Widget enclosingField(Widget a_widget)
    {
        // Skips the panel that holds the wrapped widget inside an enclosing field.
        Widget panel = a_widget.getParent();
        return (panel == null) ? null : panel.getParent();
    }

    @Override
    public void setId(String id)
    {
        // Ids are derived from this one. For example, "date" gives "date-widget" to the wrapped
        // widget and "date-trigger-button" to the button.
        getElement().setId(id);

        // Pass a derived id to the wrapped widget.
        if (m_widget instanceof HasId) {
            ((HasId) m_widget).setId(id + "-widget");
        }

        m_button.setId(id + "-trigger-button");
    }

    @Override
    public final String getId()
    {
        return getElement().getId();
    }

    @Override
    public boolean isEnabled()
    {
        return m_enabled;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        m_enabled = enabled;
        setStyleDependentName("disabled", !enabled);

        // Set disabled property on element.
        getElement().setPropertyBoolean("disabled", !enabled);
        // The button follows the field's state here; setTriggerButtonEnabled can change the button
        // alone afterwards.
        m_button.setEnabled(enabled);
    }

    /**
     * Handlers are registered on the button only, so clicks on the wrapped widget do not reach
     * them.
     */
    public HandlerRegistration addClickHandler(ClickHandler handler)
    {
        return m_button.addClickHandler(handler);
    }

    public void setPressed(boolean pressed)
    {
        m_button.setPressed(pressed);
    }

    public void setStayPressed(boolean a_stay)
    {
        m_button.stayPressed(a_stay);
    }

    public void reset()
    {
        m_button.reset();
    }

    /*
     * (non-Javadoc)
     * @see com.branerix.component.client.widgets.HasTrigger#trigger()
     */
    @Override
    public void trigger()
    {
        m_button.onClick();
    }

    @Override
    public boolean isReadOnly()
    {
        // Widgets without read-only support always report false, even after setReadOnly(true) has
        // styled this field.
        return (m_widget instanceof HasReadOnly) ? ((HasReadOnly) m_widget).isReadOnly() : false;
    }

    @Override
    public void setReadOnly(boolean a_readOnly)
    {
        if (m_widget instanceof HasReadOnly) {
            ((HasReadOnly) m_widget).setReadOnly(a_readOnly);

        }
        // The style and the element property are set on the field even when the wrapped widget
        // ignores read-only.
        setStyleDependentName("readonly", a_readOnly);
        getElement().setPropertyBoolean("readOnly", a_readOnly);
    }

    public void setTriggerButtonEnabled(boolean a_enable)
    {
        m_button.setEnabled(a_enable);
    }

    public boolean isTriggerButtonEnabled()
    {
        return m_button.isEnabled();
    }

    public void setIcon(AsyncResource<Icon> a_icon)
    {
        m_button.setIcon(a_icon);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.branerix.component.client.widgets.HasTextAlignment#setTextAlignment(
     * com.
     * google.gwt.user.client.ui.ValueBoxBase.TextAlignment)
     */
    @Override
    public void setTextAlignment(ValueBoxBase.TextAlignment a_aligment)
    {
        // Text alignment is ignored for wrapped widgets that do not support it.
        if (m_widget instanceof HasTextAlignment) {
            ((HasTextAlignment) m_widget).setTextAlignment(a_aligment);
        }
    }
}
