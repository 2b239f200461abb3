package com.branerix.component.client.widgets.chart;

import java.util.Comparator;

public class CategoryAxis<T extends Comparable<T>> extends AbstractCategoryAxis<T> 
{
    public static abstract class Renderer<T extends Comparable<T>, A extends CategoryAxis<T>> extends AbstractCategoryAxisRenderer<T, A> 
    {
        protected Renderer(A axis)
        {
            super(axis);
        }
    }
    
    private Comparator<T> m_comparator = null;
    
    /**
     * Sets the comparator for the axis.  If set to null,
     * the default comparator will be used.
     * 
     * @param comparator	the new comparator
     */
    public void setComparator(Comparator<T> comparator)
    {
        // Reference comparison: a distinct but equivalent comparator still counts as a change.
        if (m_comparator != comparator)
        {
            m_comparator = comparator;
            onStateChange();
        }
    }
    
    public Comparator<T> getComparator()
    {
    	return m_comparator;
    }
    
    @Override
    public CategoryAxis.Renderer<T, ?> createRenderer(Chart<?> chart)
    {
    	// The chart argument is not used.
    	return new CategoryAxisRenderer<T>(this);
    }
}
