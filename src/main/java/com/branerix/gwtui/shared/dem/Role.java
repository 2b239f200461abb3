package com.branerix.gwtui.shared.dem;

import java.io.Serializable;

/**
 * A role of the dynamic enterprise modeler.
 */
@SuppressWarnings("serial")
public class Role implements Serializable {
}
