package com.branerix.component.client.widgets;

import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;

/**
 * Definition of a button
 * 
 */
public interface IsButton
	extends HasId, HasText, HasIcon, HasEnabled, HasAccelerator, HasTooltip, HasFontSize
{
}
