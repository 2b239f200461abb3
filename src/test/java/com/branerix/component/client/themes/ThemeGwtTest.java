/*
 * Tests that the generated theme proxies give the UX3 theme's images, stylesheet and palette, and
 * that getters no theme supplies fall back to their @ThemeDefault values.
 */
package com.branerix.component.client.themes;

import com.branerix.component.client.themes.ux3.UX3;
import com.google.gwt.core.client.GWT;

public class ThemeGwtTest extends ThemedGwtTestCase {

    /** Getters of each narrow primitive type, which no theme supplies. */
    public interface Numbers extends ThemedResources {
        /**
         * Each annotation attribute matches its getter's return type.
         */
        @ThemeDefault(byteValue = 3)
        byte level();

        @ThemeDefault(floatValue = 1.5f)
        float ratio();

        @ThemeDefault(longValue = 5000000000L)
        long size();

        @ThemeDefault(shortValue = -2)
        short offset();

        short count();
    }

    public void testResourcesResolveThroughTheGeneratedProxies() {
        assertEquals(16, StandardIcons.INSTANCE.icn_save().getWidth());
        assertEquals(16, CommonResources.INSTANCE.icn_required().getWidth());
        assertTrue(Theme.getStylesheetData().contains("gwt-PopupPanelGlass"));
        // The first palette entry, written as "#" plus hex, must be one of UX3's default colors.
        assertTrue(UX3.Colors.isDefaultColor("#" + Theme.getPalette()[0].toHexString()));
    }

    public void testPrimitiveGettersFallBackToTheirDefaults() {
        // GWT.create builds the generated proxy. With no theme value for these getters, each
        // returns its annotation's value.
        Numbers numbers = GWT.create(Numbers.class);
        assertEquals(3, numbers.level());
        assertEquals(1.5f, numbers.ratio(), 0f);
        assertEquals(5000000000L, numbers.size());
        assertEquals(-2, numbers.offset());
        assertEquals(0, numbers.count());
    }
}
