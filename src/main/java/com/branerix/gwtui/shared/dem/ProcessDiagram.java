package com.branerix.gwtui.shared.dem;

import java.io.Serializable;

/**
 * A process diagram of the dynamic enterprise modeler.
 */
@SuppressWarnings("serial")
public class ProcessDiagram implements Serializable {
}
