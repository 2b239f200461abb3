package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * What the server answers when a client window connects to its application.
 */
@SuppressWarnings("serial")
public class ConnectResult implements Serializable {
}
