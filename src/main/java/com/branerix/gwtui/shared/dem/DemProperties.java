package com.branerix.gwtui.shared.dem;

import java.io.Serializable;

/**
 * Properties of the dynamic enterprise modeler for a process.
 */
@SuppressWarnings("serial")
public class DemProperties implements Serializable {
}
