package com.branerix.gwtui.server.erp;

import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;

/**
 * Creates a temporary file in a backend folder. Minimal form, so that its callers compile.
 */
public class CreateTmpFileCall extends BackendFunctionCall {

    public CreateTmpFileCall(BaanDLLCall a_call) {
        super(a_call);
    }

    /** @return the path of the new file */
    public String doCall(String a_dir) throws BaanDLLCallException {
        execute();
        return null;
    }
}
