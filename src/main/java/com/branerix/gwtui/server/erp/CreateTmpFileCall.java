package com.branerix.gwtui.server.erp;

import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;

/**
 * Creates a new (empty) temporary file in a folder of the backend.
 */
public class CreateTmpFileCall extends BackendFunctionCall {

    public CreateTmpFileCall(BaanDLLCall a_call) {
        super(a_call);
    }

    /**
     * @param a_dir the backend folder
     * @return the path of the new file
     */
    public String doCall(String a_dir) throws BaanDLLCallException {
        Parameter dir = new Parameter("dir", "in");
        dir.setType("string");
        dir.setValue(a_dir);
        Parameter path = new Parameter("path", "out");
        path.setType("string");

        initDllCall("ottdllfile", "create.tmp.file", "void", new Parameter[] {dir, path});
        execute();
        return (String) path.getValue();
    }
}
