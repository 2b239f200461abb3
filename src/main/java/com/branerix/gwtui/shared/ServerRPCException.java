package com.branerix.gwtui.shared;

/**
 * The error of a remote call that the server sends back to the client, with the message of its
 * cause.
 */
@SuppressWarnings("serial")
public class ServerRPCException extends Exception {

	/** For serialization. */
	public ServerRPCException() {
	}

	public ServerRPCException(String a_message) {
		super(a_message);
	}
}
