package com.branerix.component.client.math;

import com.google.gwt.junit.client.GWTTestCase;

public class GeometryGwtTest extends GWTTestCase {

    @Override
    public String getModuleName() {
        return "com.branerix.component.Component";
    }

    public void testRotatedBoxInBrowser() {
        BoundingBox rotated = new BoundingBox(0, 0, 4, 2).transform(Matrix.rotation(Math.PI / 2));
        assertEquals(2, rotated.getWidth(), 1e-9);
        assertEquals(-1, rotated.getCenterX(), 1e-9);
    }
}
