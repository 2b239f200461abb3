package com.branerix.component.client.widgets.grid;

/**
 * Folds the values of a {@link ValueColumn} into one footer value: {@link #initial()} gives the
 * start state, {@link #aggregate(Object, Object)} takes each value in row order, and
 * {@link #finalize(Object)} turns the last state into the result.
 *
 * @param <V> the column value type
 * @param <State> the running state
 * @param <Aggregate> the result
 */
public interface Aggregator<V, State, Aggregate> {

  State initial();

  State aggregate(State state, V value);

  Aggregate finalize(State state);
}
