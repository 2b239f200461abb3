package com.branerix.component.client.utils.dnd;

/**
 * What is dragged: a type that drop targets accept or refuse, and the data itself.
 */
public class DragData<T> {

    private final String m_type;
    private final T m_data;

    public DragData(String type, T data) {
        m_type = type;
        m_data = data;
    }

    public String getType() {
        return m_type;
    }

    public T getData() {
        return m_data;
    }
}
