package com.branerix.gwtui.server.web;

import java.util.List;

/**
 * The rows of the grid of a session (see FourGLWebSession.setGridContainer).
 */
public interface TupleProvider {

    List<? extends Tuple> getGridTuples();
}
