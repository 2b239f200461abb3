package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * Base of the calls that a client window sends to its application.
 */
@SuppressWarnings("serial")
public abstract class CallInfoBase implements Serializable {
}
