/*
 * Wraps an input widget and a TriggerButton side by side in a FlowPanel so that they act as one
 * field. Enabled, read-only, visibility, text-alignment and id changes are passed on to the
 * wrapped widget when it supports the matching interface, and most of them also to the button.
 * Click handlers and trigger actions go to the button only. Focus and blur on the wrapped widget
 * toggle a focus style on this field and on each TriggerInputField that encloses it.
 */
package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.dom.client.Element;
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

public class TriggerInputField extends Composite implements HasId, HasReadOnly, HasEnabled, HasClickHandlers, HasTrigger, HasTextAlignment
{
	private static final String STYLENAME = "TriggerInputField";

	private final Widget      m_widget;
	private final TriggerButton m_button;
	
	/**
	 * Field-level enabled state; setTriggerButtonEnabled changes only the button and leaves this
	 * flag as it is.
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

		if(a_widget instanceof HasFocusHandlers)
		{
			HasFocusHandlers fh = (HasFocusHandlers)a_widget;
			fh.addFocusHandler(new FocusHandler()
			{
				
				@Override
				public void onFocus(FocusEvent a_event)
				{
					setStyleDependentName("focus", true);
					// Marks this field and every enclosing TriggerInputField, so an outer field
					// also shows focus while a nested one has it.
					Widget parent = enclosingField(TriggerInputField.this);
					while(parent instanceof TriggerInputField)
					{
						parent.setStyleDependentName("focus", true);
						parent = enclosingField(parent);
					}
				}
			});
		}

		if(a_widget instanceof HasBlurHandlers)
		{
			HasBlurHandlers bh = (HasBlurHandlers)a_widget;
			bh.addBlurHandler(new BlurHandler()
			{
				
				@Override
				public void onBlur(BlurEvent a_event)
				{
					setStyleDependentName("focus", false);
					// Clears the same chain on blur, stopping at the first ancestor that is not a
					// TriggerInputField.
					Widget parent = enclosingField(TriggerInputField.this);
					while(parent instanceof TriggerInputField)
					{
						parent.setStyleDependentName("focus", false);
						parent = enclosingField(parent);
					}
				}
			});
		}		
				
	}

	private static Widget enclosingField(Widget a_widget)
	{
		// Skips the panel that holds the wrapped widget inside an enclosing field.
		Widget panel = a_widget.getParent();
		// Returns null at the top of the widget tree, which ends the focus loops.
		return (panel == null) ? null : panel.getParent();
	}
	
	@Override
	public void setId(String a_data)
	{
		// Derives the child ids, for example "city" gives "city-widget" and "city-trigger-button";
		// a Tooltip on this field takes "city-tooltip".
		getElement().setId(a_data);
		
		if (m_widget instanceof HasId)
			((HasId)m_widget).setId(a_data + "-widget");
		
		m_button.setId(a_data + "-trigger-button");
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
	public void setEnabled(boolean a_enabled)
	{
		// Returns early when the state is unchanged, so the children are not updated again.
		if(m_enabled == a_enabled)
			return;
		
		m_enabled = a_enabled;

		if(!a_enabled)
			setStyleDependentName("disabled", true);
		else 
			setStyleDependentName("disabled", false);
		
		if(m_widget instanceof HasEnabled)
			((HasEnabled)m_widget).setEnabled(a_enabled);
		
		m_button.setEnabled(a_enabled);
	}

	public HandlerRegistration addClickHandler(ClickHandler a_handler)
	{
		// Handlers are registered on the trigger button only, so clicks inside the wrapped widget
		// do not reach them.
		return m_button.addClickHandler(a_handler);
	}

	public void setPressed(boolean a_pressed)
	{
		m_button.setPressed(a_pressed);
	}

	public void setStayPressed(boolean a_pressed)
	{
		m_button.stayPressed(a_pressed);
	}
	
	public void setIndicator(boolean a_set)
	{
		setStyleName("Indicator", a_set);
	}

	public void reset()
	{
		m_button.reset();
	}

	public Element getTriggerElement()
	{
		return m_button.getElement();
	}

	public void trigger()
	{
		m_button.onClick();
	}

	@Override
	public boolean isReadOnly()
	{
		// Returns false when the wrapped widget does not support read-only.
		return (m_widget instanceof HasReadOnly) ? ((HasReadOnly)m_widget).isReadOnly() : false;
	}

	@Override
	public void setReadOnly(boolean a_readOnly)
	{
		if(m_widget instanceof HasReadOnly)
			((HasReadOnly)m_widget).setReadOnly(a_readOnly);
		
		// The style and the outer element's readOnly property are set even when the wrapped widget
		// cannot be made read-only.
		setStyleDependentName("readonly", a_readOnly);
		getElement().setPropertyBoolean("readOnly", a_readOnly);
	}
	
	@Override
	public void setVisible(boolean a_visible)
	{
		m_widget.setVisible(a_visible);
		m_button.setVisible(a_visible);
		super.setVisible(a_visible);
	}
	
	public void setTriggerButtonEnabled(boolean a_enabled)
	{
		m_button.setEnabled(a_enabled);
	}
	
	public boolean isTriggerButtonEnabled()
	{
		return m_button.isEnabled();
	}

  public void setIcon(AsyncResource<Icon> a_icon)
  {
  	m_button.setIcon(a_icon);
  }

	@Override
	public void setTextAlignment(ValueBoxBase.TextAlignment a_alignment)
	{
		// Has no effect when the wrapped widget does not support text alignment.
		if(m_widget instanceof HasTextAlignment)
			((HasTextAlignment)m_widget).setTextAlignment(a_alignment);
	}
	
	public void setButtonAriaHidden(boolean a_hidden)
	{
		// Applied whatever AccessibilityUtils.getAriaEnabled returns, unlike the role and label
		// that TriggerButton sets.
		Roles.getButtonRole().setAriaHiddenState(m_button.getElement(), a_hidden);
	}

}
