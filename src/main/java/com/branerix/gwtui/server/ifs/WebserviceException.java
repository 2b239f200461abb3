package com.branerix.gwtui.server.ifs;

/**
 * A call of an IFS web service failed: the service could not be reached or answered with a fault.
 */
public class WebserviceException extends Exception {

    private static final long serialVersionUID = 1L;

    public WebserviceException(String a_message) {
        super(a_message);
    }

    public WebserviceException(String a_message, Throwable a_cause) {
        super(a_message, a_cause);
    }
}
