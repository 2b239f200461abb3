package com.branerix.component.client.math;

/**
 * A point or vector in two-dimensional space. Instances are immutable: the
 * arithmetic methods return new points.
 */
public final class Point {

    private final double m_x;
    private final double m_y;

    public Point(double x, double y) {
        m_x = x;
        m_y = y;
    }

    public Point(Point other) {
        this(other.m_x, other.m_y);
    }

    public final double getX() {
        return m_x;
    }

    public final double getY() {
        return m_y;
    }

    public final Point add(Point other) {
        return new Point(m_x + other.m_x, m_y + other.m_y);
    }

    public final Point subtract(Point other) {
        return new Point(m_x - other.m_x, m_y - other.m_y);
    }

    public final Point multiply(double factor) {
        return new Point(m_x * factor, m_y * factor);
    }

    public final double dot(Point other) {
        return m_x * other.m_x + m_y * other.m_y;
    }

    /**
     * The z component of the cross product of the two vectors: positive when
     * <code>other</code> lies clockwise (in screen coordinates) of this vector.
     */
    public final double cross(Point other) {
        return m_x * other.m_y - m_y * other.m_x;
    }

    public final double lengthSq() {
        return dot(this);
    }

    public final double length() {
        return Math.sqrt(lengthSq());
    }

    /**
     * Get the vector of length 1 with the direction of this vector.
     */
    public final Point normalize() {
        final double length = length();
        return new Point(m_x / length, m_y / length);
    }

    public final boolean isNormalized() {
        return Math.abs(lengthSq() - 1.0) < 1e-4;
    }
}
