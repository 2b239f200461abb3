package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * Base of the updates that the server queues for a client window.
 */
@SuppressWarnings("serial")
public abstract class Update implements Serializable {
}
