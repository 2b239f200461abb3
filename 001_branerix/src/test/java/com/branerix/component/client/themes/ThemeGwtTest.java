package com.branerix.component.client.themes;

import com.branerix.component.client.themes.ux3.UX3;
import com.google.gwt.junit.client.GWTTestCase;

public class ThemeGwtTest extends GWTTestCase {

    @Override
    public String getModuleName() {
        return "com.branerix.component.Component";
    }

    /**
     * Creates the UX3 theme once per page, as a caller does before it shows themed widgets.
     */
    public static void createTheme() {
        if (Theme.getStylesheetData().isEmpty()) {
            assertTrue(Theme.create(UX3.getName()));
        }
    }

    public void testResourcesResolveThroughTheGeneratedProxies() {
        createTheme();
        assertEquals(16, StandardIcons.INSTANCE.icn_save().getWidth());
        assertEquals(16, CommonResources.INSTANCE.icn_required().getWidth());
        assertTrue(Theme.getStylesheetData().contains("gwt-PopupPanelGlass"));
        assertTrue(UX3.Colors.isDefaultColor("#" + Theme.getPalette()[0].toHexString()));
    }
}
