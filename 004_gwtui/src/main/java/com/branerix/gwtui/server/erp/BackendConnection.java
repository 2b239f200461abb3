package com.branerix.gwtui.server.erp;

import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.gwtui.server.LoginException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.resource.ResourceException;

/**
 * A connection to the backend. Minimal form, so that its callers compile: no backend connector is
 * joined yet, so a connection cannot be opened and a login is refused.
 */
public class BackendConnection {

    private final int m_id;

    public BackendConnection(int a_id) {
        m_id = a_id;
    }

    public boolean backendAuthenticate(ConnectionSpecImpl a_spec) throws LoginException {
        return false;
    }

    public void connect(ConnectionSpecImpl a_spec) throws ResourceException {
        throw new ResourceException("No backend connector for connection " + m_id);
    }

    public void close() {
    }

    public boolean isConnected() {
        return false;
    }

    public BaanDLLCall createBaanDllCall() {
        throw new IllegalStateException("Not connected");
    }

    public byte[] executeBDE(String a_name, String a_method, byte[] a_xml) throws ResourceException {
        throw new ResourceException("Not connected");
    }

    public byte[] executeRawDLL(byte[] a_xml, Object a_extra) throws ResourceException {
        throw new ResourceException("Not connected");
    }

    public String getBackendUserName() throws ResourceException {
        throw new ResourceException("Not connected");
    }

    public InputStream openForRead(String a_path, boolean a_binary) throws ResourceException, IOException {
        throw new ResourceException("Not connected");
    }

    public OutputStream openForWrite(String a_path, boolean a_append) throws ResourceException, IOException {
        throw new ResourceException("Not connected");
    }
}
