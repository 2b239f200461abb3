package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * The activity that a client selects in a process diagram.
 */
@SuppressWarnings("serial")
public class SelectActivityInfo implements Serializable {
}
