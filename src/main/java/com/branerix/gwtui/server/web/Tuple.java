package com.branerix.gwtui.server.web;

import com.branerix.gwtui.shared.TupleUpdate;

/**
 * A row of a grid.
 */
public interface Tuple {

    /** The row's fields, for the grid row with this number (1 is the first row shown). */
    TupleUpdate getTupleUpdate(int a_tupleNumber);
}
