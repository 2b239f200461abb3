package com.branerix.component.client.utils;

/**
 * Represents an operation that accepts a single input argument and returns no result.
 * Unlike most other functional interfaces, Consumer is expected to operate via side-effects.
 * @param <T> The type of the single input argument.
 */
public interface Consumer<T> {

  /**
   * Performs an operation on the given input.
   * @param t The input.
   */
  void accept(T t);
}
