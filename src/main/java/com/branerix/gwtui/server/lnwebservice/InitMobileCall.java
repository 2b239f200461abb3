/*
 * Runs the backend function init.mobile of library ottstpmobile with no parameters and copies the
 * PROTOCOL and COMPANY elements of the returned XML into a ConnectResponse.
 */
package com.branerix.gwtui.server.lnwebservice;

import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.util.XmlUtil;
import com.branerix.gwtui.server.erp.BackendFunctionCall;

import org.w3c.dom.Element;

/**
 * Starts a web service connection in the backend, which answers the protocol version it speaks
 * and the company of the session.
 */
public class InitMobileCall extends BackendFunctionCall {

    public InitMobileCall(BaanDLLCall a_call) {
        super(a_call);
    }

    public ConnectResponse doCall() throws BaanDLLCallException {
        initDllCall("ottstpmobile", "init.mobile", "node", new Parameter[0]);
        execute();

        // Only protocol and company are filled in; user name and timeout keep null and 0. A
        // missing element also keeps its default, so protocol 0 means none was returned.
        ConnectResponse response = new ConnectResponse();
        Element result = (Element) getCall().getReturnXMLValue();
        Element protocol = XmlUtil.getFirstChildElementNamed(result, "PROTOCOL", true);
        if (protocol != null) {
            // Whitespace around the number is trimmed before parsing, so " 3 " becomes 3.
            response.setProtocol(Integer.parseInt(protocol.getTextContent().trim()));
        }
        Element company = XmlUtil.getFirstChildElementNamed(result, "COMPANY", true);
        if (company != null) {
            response.setCompany(company.getTextContent());
        }
        return response;
    }
}
