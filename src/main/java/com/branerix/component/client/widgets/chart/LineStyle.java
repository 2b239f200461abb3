/*
 * Holds an immutable dash type and line width and defines value equality on both, so styles with
 * equal dash types (or both null) and identical widths are equal and hash alike.
 */
package com.branerix.component.client.widgets.chart;

import java.util.Objects;

/**
 * Immutable line style made of a dash type and a width.
 */
public final class LineStyle {
    private final DashType m_dashType;
    private final double m_width;

    public LineStyle(DashType dashType, double width) {
        m_dashType = dashType;
        m_width = width;
    }

    /**
     * @return the dashType
     */
    public final DashType getDashType() {
        return m_dashType;
    }

    /**
     * @return the width
     */
    public final double getWidth() {
        return m_width;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // A null dash type hashes as 0.
        int result = (m_dashType == null) ? 0 : m_dashType.hashCode();
        long temp = Double.doubleToLongBits(m_width);
        // Folds the 64-bit pattern of the width into 32 bits, the same way Double.hashCode does.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof LineStyle)) {
            return false;
        }
        LineStyle other = (LineStyle) obj;
        // Widths are compared by bit pattern, so NaN equals NaN and 0.0 differs from -0.0, which
        // stays consistent with hashCode.
        return 
            Objects.equals(m_dashType, other.m_dashType) &&
            Double.doubleToLongBits(m_width) == Double.doubleToLongBits(other.m_width);
    }

}
