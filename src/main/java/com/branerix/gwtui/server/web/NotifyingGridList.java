package com.branerix.gwtui.server.web;

import java.util.AbstractList;
import java.util.List;

/**
 * The rows of a session's grid: a list that tells the session of each change of its rows, so
 * that the session knows the number of records and drops a selection of rows that moved.
 */
public class NotifyingGridList<T> extends AbstractList<T> {

    private final List<T> m_list;
    private final FourGLWebSession m_owner;

    public NotifyingGridList(List<T> a_list, FourGLWebSession a_owner) {
        m_list = a_list;
        m_owner = a_owner;
        m_owner.gridChanged(m_list.size());
    }

    @Override
    public T get(int a_index) {
        return m_list.get(a_index);
    }

    @Override
    public int size() {
        return m_list.size();
    }

    @Override
    public T set(int a_index, T a_element) {
        return m_list.set(a_index, a_element);
    }

    @Override
    public void add(int a_index, T a_element) {
        m_list.add(a_index, a_element);
        m_owner.gridChanged(m_list.size());
    }

    @Override
    public T remove(int a_index) {
        T removed = m_list.remove(a_index);
        m_owner.gridChanged(m_list.size());
        return removed;
    }
}
