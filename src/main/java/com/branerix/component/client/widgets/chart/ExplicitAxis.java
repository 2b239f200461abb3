package com.branerix.component.client.widgets.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Category axis whose categories are given explicitly.
 * 
 * @param <T>	The category type.
 */
public class ExplicitAxis<T> extends AbstractCategoryAxis<T> {

    /**
     * Renderer for explicit axes.
     * 
     * @param <T>	The category type.
     * @param <A>	The axis type.
     */
    public static abstract class Renderer<T, A extends ExplicitAxis<T>> extends AbstractCategoryAxisRenderer<T, A> {

        protected Renderer(A axis) {
            super(axis);
        }
    }
    
    /**
     * Owned list. setCategories copies into it, so later changes to the caller's list do not reach
     * the axis.
     */
    private List<T> m_categories = new ArrayList<>();
    
    /**
     * Replaces all categories in order and then notifies. An empty list leaves the axis with no
     * categories.
     */
    public void setCategories(List<? extends T> categories) {
        List<T> copy = new ArrayList<>(categories);
        m_categories.clear();
        m_categories.addAll(copy);
        onStateChange();
    }
    
    /**
     * Read-only view of the live list, so it reflects later setCategories calls.
     */
    public List<T> getCategories() {
        return Collections.unmodifiableList(m_categories);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Renderer<T, ?> createRenderer(Chart<?> chart) {
        return new ExplicitAxisRenderer<T>(this);
    }

}
