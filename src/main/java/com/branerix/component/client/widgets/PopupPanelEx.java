package com.branerix.component.client.widgets;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.PopupPanel;

/**
 * The library's popup panel: a {@link PopupPanel} that can take a font size and be shown next to
 * an element.
 */
public class PopupPanelEx extends PopupPanel
{
    public PopupPanelEx(boolean autoHide, boolean modal)
    {
	super(autoHide, modal);
    }

    public void setFontSize(String size)
    {
	getElement().getStyle().setProperty("fontSize", size);
    }

    /**
     * Shows the popup below the element, left aligned with it. A popup that would pass the window's
     * right edge is right aligned with the element instead, and one that has no room below goes
     * above the element when there is room there.
     */
    public void showRelative(final Element target)
    {
	setPopupPositionAndShow(new PopupPanel.PositionCallback()
	{
	    public void setPosition(int offsetWidth, int offsetHeight)
	    {
		int left = target.getAbsoluteLeft();
		int top = target.getAbsoluteBottom();

		if (left + offsetWidth > Window.getClientWidth() + Window.getScrollLeft())
		{
		    left = Math.max(0, target.getAbsoluteRight() - offsetWidth);
		}
		if (top + offsetHeight > Window.getClientHeight() + Window.getScrollTop()
			&& target.getAbsoluteTop() - offsetHeight >= Window.getScrollTop())
		{
		    top = target.getAbsoluteTop() - offsetHeight;
		}
		setPopupPosition(left, top);
	    }
	});
    }
}
