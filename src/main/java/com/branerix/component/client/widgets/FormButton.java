/*
 * Builds a Button that carries the "FormButton" style and can start with text, an icon that is
 * ready now, or an icon that loads asynchronously. Every constructor reaches the no-argument one,
 * so the style name is added before any text or icon is set. The other methods toggle the
 * "Default" and "Transparent" style names, set inline colors and hand tooltips to Tooltip.
 */
package com.branerix.component.client.widgets;

import com.branerix.component.client.utils.AsyncResource;

public class FormButton
	extends Button
	implements HasFlexibleWidth, HasColor
{
	private static final String STYLENAME = "FormButton";

	public FormButton()
	{
		super();
		addStyleName(STYLENAME);
	}

	public FormButton(Icon icon)
	{
		this();
		setIcon(icon);
	}

	public FormButton(AsyncResource<Icon> icon)
	{
		this();
		setIcon(icon);
	}

	public FormButton(String text)
	{
		this();
		setText(text);
	}

	public FormButton(Icon icon, String text)
	{
		this(text);
		setIcon(icon);
	}

	public FormButton(AsyncResource<Icon> icon, String text)
	{
		this(text);
		setIcon(icon);
	}

	public void setDefault(boolean isDefault)
	{
		setStyleName("Default", isDefault);
	}

	public void setTransparent(boolean transparant)
	{
		setStyleName("Transparent", transparant);
	}

	@Override
	public void setTooltip(String text)
	{
		Tooltip.setTooltip(this, text);
	}

	@Override
	public void setForegroundColor(String color)
	{
		getElement().getStyle().setColor(color);
	}

	@Override
	public void setBackgroundColor(String color)
	{
		getElement().getStyle().setBackgroundColor(color);
	}
}
