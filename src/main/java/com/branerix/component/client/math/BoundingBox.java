/*
 * Keeps an axis-aligned rectangle immutable and always ordered, whatever corner order the caller
 * passes, and derives its size, its center and the box enclosing a transformed copy.
 */
package com.branerix.component.client.math;

/**
 * An axis aligned rectangle given by its minimum and maximum corner.
 */
public final class BoundingBox {

    private final double m_minX;
    private final double m_minY;
    private final double m_maxX;
    private final double m_maxY;

    /**
     * Sorting each pair means new BoundingBox(5, 0, 1, 3) stores minX 1 and maxX 5, so getWidth is
     * 4 rather than -4.
     */
    public BoundingBox(double minX, double minY, double maxX, double maxY) {
        m_minX = Math.min(minX, maxX);
        m_minY = Math.min(minY, maxY);
        m_maxX = Math.max(minX, maxX);
        m_maxY = Math.max(minY, maxY);
    }

    public final double getMinX() {
        return m_minX;
    }

    public final double getMinY() {
        return m_minY;
    }

    public final double getMaxX() {
        return m_maxX;
    }

    public final double getMaxY() {
        return m_maxY;
    }

    public final double getWidth() {
        return m_maxX - m_minX;
    }

    public final double getHeight() {
        return m_maxY - m_minY;
    }

    public final double getCenterX() {
        return (m_minX + m_maxX) / 2.0;
    }

    public final double getCenterY() {
        return (m_minY + m_maxY) / 2.0;
    }

    /**
     * Get the bounding box of this box's four corners transformed by <code>matrix</code>.
     */
    public final BoundingBox transform(Matrix matrix) {
        // All four corners are mapped, not just the two stored ones, because after the matrix any
        // corner may become the extreme one; the result can be larger than the mapped shape.
        final Point[] corners = {
            matrix.transform(new Point(m_minX, m_minY)),
            matrix.transform(new Point(m_maxX, m_minY)),
            matrix.transform(new Point(m_minX, m_maxY)),
            matrix.transform(new Point(m_maxX, m_maxY)) };
        // Seeding from the first corner makes the loop's first pass compare that corner with
        // itself, which changes nothing.
        double minX = corners[0].getX(), maxX = minX;
        double minY = corners[0].getY(), maxY = minY;
        for (Point p : corners) {
            minX = Math.min(minX, p.getX());
            maxX = Math.max(maxX, p.getX());
            minY = Math.min(minY, p.getY());
            maxY = Math.max(maxY, p.getY());
        }
        return new BoundingBox(minX, minY, maxX, maxY);
    }
}
