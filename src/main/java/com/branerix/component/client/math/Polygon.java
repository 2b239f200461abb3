package com.branerix.component.client.math;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polygon {

    private List<Point> m_points;
    
    public Polygon(List<Point> points) {
        if (points.size() < 3) {
            throw new IllegalArgumentException("Not enough points for a polygon");
        }
        m_points = new ArrayList<Point>(points);
    }
    
    public final List<Point> getPoints() {
        return Collections.unmodifiableList(m_points);
    }
    
    /**
     * Intersect the polygon with the given line.
     * 
     * @param line Line to intersect with.
     * @param right Should intersection be performed for the right side of the line.
     *   If this is <code>true</code>, the polygon is intersected with the right (clockwise)
     *   side of the line.
     * @return Intersected polygon or <code>null</code> if the polygon lie totally 
     *   on the rejected side of the line
     */
    public final Polygon intersect(Line line, boolean right) {
        assert (line != null);

        final Point line_pos = line.getPosition();
        final Point line_dir = line.getDirection();
        
        final int wanted_side = (right ? 1 : -1);
        
        final List<Point> result = new ArrayList<Point>();
        
        Point p = m_points.get(m_points.size() - 1);
        int prev_side = line.getSide(p);
        
        for (int i = 0; i < m_points.size(); i++) {
            final Point next = m_points.get(i);
            final int side = line.getSide(next);

            // If this points is on the other side than the previous point, add an
            // intersection with the line
            if ((prev_side != 0) && (side != 0) && (prev_side != side)) {
                final Point dir = next.subtract(p); 
                final double dc = line_dir.cross(dir); 
                assert(Math.abs(dc) >= 1e-4);
                
                Point c = p.subtract(line_pos);
                double u = c.cross(line_dir) / dc;
                assert((u > 0.0) && (u < 1.0));
                
                result.add(p.add(dir.multiply(u)));
            }
            
            // Include the point if it is on the wanted side
            if ((side == 0) || ((side > 0) ^ (wanted_side < 0))) {
                result.add(next);
            }
            
            p = next;
            prev_side = side;
        }
        
        return (result.size() > 2 ? new Polygon(result) : null);
    }
}
