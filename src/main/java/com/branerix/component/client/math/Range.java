/*
 * Immutable interval whose getMiddle averages the two bounds, so 2 and 6 give 4.
 */
package com.branerix.component.client.math;

/**
 * Represents a one-dimensional range with minimum value and maximum value
 */
public final class Range {

    private final double m_min;
    private final double m_max;
    
    public Range(double min, double max) {
        // Checked only when Java assertions are enabled; otherwise a min above max is stored as
        // given.
        assert(max >= min);
        m_min = min;
        m_max = max;
    }
    
    public final double getMin() {
        return m_min;
    }

    public final double getMax() {
        return m_max;
    }
    
    public final double getMiddle() {
        return (m_min + m_max) / 2.0;
    }
}
