// Stand-in for the backend connector's DLL call error, which can't be had here.
package com.branerix.erpln.jca.dllclient;

@SuppressWarnings("serial")
public class BaanDLLCallException extends Exception {

    public BaanDLLCallException(String a_message) {
        super(a_message);
    }

    public BaanDLLCallException(String a_message, Throwable a_cause) {
        super(a_message, a_cause);
    }
}
