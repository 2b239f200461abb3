/*
 * Maps each distinct non-null category value to a zero-based index in the axis comparator's order,
 * or natural order when the comparator is null, as TreeMap does. update rebuilds the map every
 * time before the shared category-axis logic runs.
 */
package com.branerix.component.client.widgets.chart;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

class CategoryAxisRenderer<T extends Comparable<T>> extends CategoryAxis.Renderer<T, CategoryAxis<T>> 
{
    private TreeMap<T, Integer> m_categories = null;
    
    public CategoryAxisRenderer(CategoryAxis<T> axis)
    {
        super(axis);
    }
    
    @Override
    protected int getCategoryCount()
    {
        return (m_categories != null) ? m_categories.size() : 0;
    }        
    
    @Override
    protected int getCategoryIndex(Series<?, ?> series, int index, T value)
    {        
	    // Before the first update, or for a value not seen in the data, the index is -1.
	    if (m_categories != null)
	    {
	        Integer x = m_categories.get(value);
	        if (x != null)
	        {
	            return x;
	        }
	    }
	    
	    return -1;
    }
    
    @Override
    protected Iterator<T> getCategoryIterator()
    {
    	return (m_categories != null) ? m_categories.keySet().iterator() : null;
    }

    @Override
    public Margins update(double length, List<Series<?, ?>> series, Collection<? extends T> data)
    {
        m_categories = new TreeMap<T, Integer>(getAxis().getComparator());
		for (T value : data)
		{
			if (value != null)
			{
				m_categories.put(value, 0);
			}
		}
		
		// assign indices to each category - use TreeMap
		// since it is an ordered map (a hash map cannot guarantee the order)
		int i = 0;
		// Example: data b, a, b, null gives {a→0, b→1}. Replacing the value of an existing key is
		// not a structural change, so putting while iterating keySet is allowed.
		for (T value : m_categories.keySet())
		{
			m_categories.put(value, i++);
		}
		
	    return super.update(length, series, data);
    }        
}
