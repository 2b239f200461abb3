/*
 * Maps series points onto the explicit axis's categories by position: the n-th point of any series
 * goes to the n-th category, whatever its value, and points past the end of the list are dropped.
 * The count and the iteration order come straight from the axis's category list.
 */
package com.branerix.component.client.widgets.chart;

import java.util.Iterator;

/**
 * Default renderer for explicit axes.
 * 
 * @param <T>	The category type.
 */
class ExplicitAxisRenderer<T> extends ExplicitAxis.Renderer<T, ExplicitAxis<T>> {

    public ExplicitAxisRenderer(ExplicitAxis<T> axis) {
        super(axis);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getCategoryCount() {
        return getAxis().getCategories().size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getCategoryIndex(Series<?, ?> series, int index, T value) {
        // -1 marks a point with no category slot.
        if (index >= getAxis().getCategories().size()) {
            return -1;
        }
        return index;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Iterator<T> getCategoryIterator() {
        return getAxis().getCategories().iterator();
    }
}
