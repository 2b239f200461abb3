/*
 * Holds a dash pattern string; two DashType values are equal when their pattern strings are equal,
 * and NONE is the null reference rather than an instance.
 */
package com.branerix.component.client.widgets.chart;

import java.util.Objects;

public final class DashType
{
    public static final DashType NONE = null;
    /**
     * SOLID uses the empty pattern.
     */
    public static final DashType SOLID = new DashType("");
    public static final DashType DASH = new DashType("5,5");
    public static final DashType DASH_DOT = new DashType("5,5,2,5");
    public static final DashType DASH_DASH_DOT = new DashType("5,5,5,5,2,5");

    private final String m_pattern;
	
    public DashType(String pattern){
    	assert pattern != null;
    	m_pattern = pattern;
    }
    
    public final String getPattern()
    {
    	return m_pattern;
    }

    /**
     * Hashes the pattern string to match equals.
     */
    public int hashCode()
    {
        return m_pattern.hashCode();
    }
    
    public boolean equals(
            Object obj)
        {
            if (!(obj instanceof DashType))
            {
                return false;
            }
            return Objects.equals(m_pattern, ((DashType) obj).m_pattern);
        }
}
