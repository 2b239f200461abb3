/*
 * A segment between two endpoints, kept as new Points built from the arguments and returned as new
 * Points; direction, length and the carrying Line all come from the vector to minus from.
 */
package com.branerix.component.client.math;

public class LineSegment {

    private final Point m_from;
    private final Point m_to;
    
    public LineSegment(Point from, Point to) {
        m_from = new Point(from);
        m_to = new Point(to);
    }
    
    public final Point getFrom() {
        return new Point(m_from);
    }
    
    public final Point getTo() {
        return new Point(m_to);
    }
    
    public final Point getDirection() {
        return m_to.subtract(m_from).normalize();
    }
    
    /**
     * Computes from + (to - from) * fraction, so 0 yields from, 1 yields to and 0.5 the midpoint.
     */
    public final Point getPosition(double fraction) {
        return m_from.add(m_to.subtract(m_from).multiply(fraction));
    }
    
    public final double length() {
        return m_to.subtract(m_from).length();
    }

    public final double lengthSq() {
        return m_to.subtract(m_from).lengthSq();
    }

    public final Line getLine() {
        return new Line(m_from, getDirection());
    }
}
