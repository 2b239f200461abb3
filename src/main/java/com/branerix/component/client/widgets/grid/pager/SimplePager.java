/*
 * Cuts a list into fixed-size pages and returns the one chosen through onPageChanged, sized
 * through onPageSizeChanged; it starts at page zero with one item per page.
 */
package com.branerix.component.client.widgets.grid.pager;

import com.branerix.component.client.widgets.grid.Pager;

import java.util.List;

/**
 * Simple pager with one-by-one paging
 */
public class SimplePager <T> implements Pager<T> {
    private int m_pageSize = 1;
    private int m_page = 0;

    @Override
    public List<T> pageData(List<T> dataSet) {
        // Example: page size 10, page 2 and 25 items give from 20 and the view 20 to 25; a from
        // past the list size makes subList throw IndexOutOfBoundsException.
        int from = m_page * m_pageSize;
        return dataSet.subList(from, Math.min(from + m_pageSize, dataSet.size()));
    }

    @Override
    public void onPageSizeChanged( int pageSize) {
        assert pageSize >= 1;
        m_pageSize = pageSize;
    }

    @Override
    public void onPageChanged (int page) {
        assert page >= 0;
        m_page = page;
    }
}
