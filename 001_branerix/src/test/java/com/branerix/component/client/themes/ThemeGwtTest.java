package com.branerix.component.client.themes;

import com.branerix.component.client.themes.ux3.UX3;

public class ThemeGwtTest extends ThemedGwtTestCase {

    public void testResourcesResolveThroughTheGeneratedProxies() {
        assertEquals(16, StandardIcons.INSTANCE.icn_save().getWidth());
        assertEquals(16, CommonResources.INSTANCE.icn_required().getWidth());
        assertTrue(Theme.getStylesheetData().contains("gwt-PopupPanelGlass"));
        assertTrue(UX3.Colors.isDefaultColor("#" + Theme.getPalette()[0].toHexString()));
    }
}
