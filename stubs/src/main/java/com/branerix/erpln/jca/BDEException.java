// Stand-in for the backend connector's BDE (business data exchange) error, which can't be had here: a BDE request
// that the backend refused, with the backend's return value and its answer (an XML document).
package com.branerix.erpln.jca;

import javax.resource.ResourceException;

@SuppressWarnings("serial")
public class BDEException extends ResourceException {

    private final int m_returnValue;
    private final byte[] m_result;

    public BDEException(String a_message, int a_returnValue, byte[] a_result) {
        super(a_message);
        m_returnValue = a_returnValue;
        m_result = a_result;
    }

    public int getReturnValue() { return m_returnValue; }
    public byte[] getResult() { return m_result; }
}
