package com.branerix.component.client.widgets.menu;

import com.branerix.component.client.utils.SuccessCallback;

/**
 * Supplies a {@link Menu} when it is needed, at once or once it has been loaded.
 */
public interface AsyncMenu
{
    void getMenu(SuccessCallback<Menu> callback);
}
