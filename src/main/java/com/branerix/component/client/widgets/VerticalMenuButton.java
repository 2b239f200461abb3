/*
 * A menu button that adds the compact style name and, once its menu arrives through onSuccess,
 * places the menu at the button's top edge beside the button, after the base class has handled it.
 */
package com.branerix.component.client.widgets;

import com.google.gwt.i18n.client.LocaleInfo;
import com.branerix.component.client.utils.AsyncResource;
import com.branerix.component.client.widgets.menu.Menu;

public class VerticalMenuButton extends MenuButton
{
    private static final String STYLENAME = "CompactMenuButton";

    /**
     * The icon constructors chain here first, so the style name is added before any icon is set.
     */
    public VerticalMenuButton()
    {
        addStyleName(STYLENAME);
    }

    public VerticalMenuButton(Icon a_icon)
    {
        this();
        setIcon(a_icon);
    }

    public VerticalMenuButton(AsyncResource<Icon> a_icon)
    {
        this();
        setIcon(a_icon);
    }

    /**
     * Shows the menu beside the button, on the left in right-to-left locales.
     * 
     * @param a_menu
     * @see com.branerix.component.client.widgets.MenuButton#onSuccess(com.branerix.component.client.widgets.menu.Menu)
     */
    @Override
    public void onSuccess(Menu a_menu)
    {
        super.onSuccess(a_menu);

        if (LocaleInfo.getCurrentLocale().isRTL()) {
            a_menu.showAtPosition(getAbsoluteLeft(), getAbsoluteTop());
        }
        else {
            // In left-to-right locales the menu's left edge goes at the button's right edge. For
            // example, a button at x=100 with width 30 opens the menu at x=130, level with the
            // button's top.
            a_menu.showAtPosition(getAbsoluteLeft() + getOffsetWidth(), getAbsoluteTop());
        }
    }
}
