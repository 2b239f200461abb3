package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * The settings of the client (browser) that the backend is told of.
 */
@SuppressWarnings("serial")
public class ClientInfo implements Serializable {
}
