package com.branerix.gwtui.server.lnwebservice;

import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.gwtui.server.erp.BackendFunctionCall;

/**
 * Starts a web service connection in the backend. Minimal form, so that its callers compile.
 */
public class InitMobileCall extends BackendFunctionCall {

    public InitMobileCall(BaanDLLCall a_call) {
        super(a_call);
    }

    public ConnectResponse doCall() throws BaanDLLCallException {
        execute();
        return new ConnectResponse();
    }
}
