package com.branerix.component.client.widgets;

/**
 * Handler for invalid input.
 * 
 * @param <T> Type of input to check
 */
public interface InvalidInputHandler<T>
{
  /**
   * Do something when the input is detected as invalid
   * 
   * @param input the invalid input.
   */
  void onInvalidInput(T input);
}
