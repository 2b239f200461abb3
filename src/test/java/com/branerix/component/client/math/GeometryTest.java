/*
 * Plain JUnit tests of the geometry classes: rotating a bounding box, composing matrices, locating
 * points relative to a line, and clipping a polygon by a line. Inputs use small numbers so results
 * can be checked by hand.
 */
package com.branerix.component.client.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class GeometryTest {

    /**
     * Absorbs rounding, since sin and cos of PI / 2 are not exactly 1 and 0 in doubles.
     */
    private static final double EPS = 1e-9;

    @Test
    public void rotatedBoxIsBoundedByItsCorners() {
        // A quarter turn maps (x, y) to (-y, x), so the 4 by 2 box spans x from -2 to 0 and y from
        // 0 to 4.
        BoundingBox box = new BoundingBox(0, 0, 4, 2);
        BoundingBox rotated = box.transform(Matrix.rotation(Math.PI / 2));
        assertEquals(2, rotated.getWidth(), EPS);
        assertEquals(4, rotated.getHeight(), EPS);
        assertEquals(-2, rotated.getMinX(), EPS);
        assertEquals(-1, rotated.getCenterX(), EPS);
    }

    @Test
    public void scaledRotationTurnsLikeRotation() {
        // The combined factory must move (1, 0) to the same point as the product of the three
        // separate matrices.
        Point p = Matrix.scaleRotationTranslation(2, Math.PI / 2, new Point(5, 0)).transform(new Point(1, 0));
        Point q = Matrix.rotation(Math.PI / 2).multiply(Matrix.scale(2)).multiply(Matrix.translation(5, 0)).transform(new Point(1, 0));
        assertEquals(q.getX(), p.getX(), EPS);
        assertEquals(q.getY(), p.getY(), EPS);
    }

    @Test
    public void lineSidesAndDistance() {
        Line line = new LineSegment(new Point(0, 0), new Point(10, 0)).getLine();
        assertEquals(1, line.getSide(new Point(3, 5)));
        assertEquals(-1, line.getSide(new Point(3, -5)));
        assertEquals(0, line.getSide(new Point(7, 0)));
        assertEquals(5, line.distanceTo(new Point(3, -5)), EPS);
    }

    @Test
    public void polygonClippedByLine() {
        Polygon square = new Polygon(Arrays.asList(
            new Point(0, 0), new Point(2, 0), new Point(2, 2), new Point(0, 2)));
        Line vertical = new Line(new Point(1, 0), new Point(0, 1));
        Polygon left = square.intersect(vertical, true);
        // Summing half the cross products of successive vertices gives the signed area; the
        // absolute value ignores winding direction. Clipping the 2 by 2 square at x = 1 leaves
        // area 2.
        double area = 0;
        for (int i = 0; i < left.getPoints().size(); i++) {
            Point a = left.getPoints().get(i);
            Point b = left.getPoints().get((i + 1) % left.getPoints().size());
            area += a.cross(b) / 2;
        }
        assertEquals(2, Math.abs(area), EPS);
        assertNull(square.intersect(new Line(new Point(5, 0), new Point(0, 1)), false));
    }
}
