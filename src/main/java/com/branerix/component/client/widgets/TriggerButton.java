/*
 * A Button styled as TriggerButton that stays out of the tab order and, when ARIA is enabled,
 * carries the button role and a localized label.
 */
package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.Roles;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.utils.AccessibilityUtils;
import com.branerix.component.client.utils.AsyncResource;

public class TriggerButton extends Button
{
	private static final String STYLENAME = "TriggerButton";
	
	public TriggerButton()
	{
		addStyleName(STYLENAME);
		setTabIndex(-1);
		
		setStaticAria();
	}
	
	public TriggerButton(Icon a_icon)
	{
		this();
		setIcon(a_icon);
	}
	
	public TriggerButton(AsyncResource<Icon> a_icon)
	{
		this();
		setIcon(a_icon);
	}

	@Override
	public void setTabIndex(int a_index)
	{
		// Ignores the requested index and always applies -1, so no caller, the constructor
		// included, can put the button into the tab order.
		super.setTabIndex(-1);
	}
	
	/**
	 * For search purposes, methods with name {@link #setStaticAria()}, {@link #updateDynamicAria()} are aria-relevant 
	 */
	@Override
	protected void setStaticAria()
	{
		if(!AccessibilityUtils.getAriaEnabled())
			return;
		
		super.setStaticAria();

		Roles.getButtonRole().set(getElement());
		Roles.getButtonRole().setAriaLabelProperty(getElement(), LabelConstants.INSTANCE.TriggerButton());
	}
}
