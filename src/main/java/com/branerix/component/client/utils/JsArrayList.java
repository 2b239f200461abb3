/*
 * Adapts a GWT JsArray to Iterable so it can be used in a for-each loop. Each iterator walks the
 * array by index from 0 up to its current length and does not support remove.
 */
package com.branerix.component.client.utils;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArray;

import java.util.Iterator;

public class JsArrayList<T extends JavaScriptObject> implements Iterable<T> {

  private final JsArray<T> m_jsArray;

  private static class JsArrayIterator<E extends JavaScriptObject> implements Iterator<E> {

    private final JsArray<E> m_jsArray;
    private int m_currentIndex = 0;

    public JsArrayIterator(JsArray<E> jsArray) {
      m_jsArray = jsArray;
    }

    @Override
    public boolean hasNext() {
      // A null array counts as empty, so iterating a list built from null runs zero times.
      return m_jsArray != null && m_currentIndex < m_jsArray.length();
    }

    @Override
    public E next() {
      return m_jsArray.get(m_currentIndex++);
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("remove not supported by JsArrayList");
    }

  }

  public JsArrayList(JsArray<T> jsArray) {
    m_jsArray = jsArray;
  }

  @Override
  public Iterator<T> iterator() {
    return new JsArrayIterator<T>(m_jsArray);
  }

}
