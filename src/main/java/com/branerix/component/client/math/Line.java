package com.branerix.component.client.math;

public class Line {

    private final Point m_pos;
    private final Point m_dir;
    
    public Line(Point pos, Point dir) {
        assert(dir.isNormalized());
        m_pos = pos;
        m_dir = dir;
    }
    
    public Point getPosition() {
        return new Point(m_pos);
    }
    
    public Point getDirection() {
        return new Point(m_dir);
    }
    
    /**
     * Get which side of the line <code>point</code> is located.
     * Will be either <code>-1</code>, <code>0</code> or <code>1</code>.
     */
    public int getSide(Point point) {
        final double c = m_dir.cross(point.subtract(m_pos));
        return ((c >= -1e-4f) && (c <= 1e-4f)) ? 0 : (c < 0 ? -1 : 1);
    }
    
    /**
     * Calculate the distance from the line to <code>point</code>.
     */
    public double distanceTo(Point point) {
        Point p = m_pos.subtract(point);
        Point n = m_dir.multiply(p.dot(m_dir));
        return p.subtract(n).length();
    }
}
