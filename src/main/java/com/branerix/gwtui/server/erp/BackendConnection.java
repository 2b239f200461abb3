package com.branerix.gwtui.server.erp;

import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.erpln.jca.ErpConnection;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.gwtui.server.LoginException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.resource.ResourceException;
import javax.resource.spi.IllegalStateException;
import javax.resource.spi.SecurityException;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * A connection to the backend through the backend connector: a session of one user in one
 * environment, which runs DLL calls, BDE requests and reads and writes files of the backend.
 */
public class BackendConnection {
    private static final Logger LOG = ESAPI.getLogger(BackendConnection.class);

    private final int m_id;
    private ErpConnection m_connection;

    /**
     * @param a_id number of the connection, named in the log
     */
    public BackendConnection(int a_id) {
        m_id = a_id;
    }

    /**
     * Checks the user and password of the spec with a login to the backend, which is closed again.
     *
     * @return false if the backend refuses the user or password
     * @throws LoginException if the backend can't be reached
     */
    public boolean backendAuthenticate(ConnectionSpecImpl a_spec) throws LoginException {
        try {
            ErpConnection.open(a_spec).close();
            return true;
        } catch (SecurityException e) {
            LOG.warning(Logger.SECURITY_FAILURE, "Backend login refused for " + a_spec.getUser());
            return false;
        } catch (ResourceException e) {
            throw new LoginException(e, "mess.login.failure");
        }
    }

    /**
     * Opens the connection; an open connection is closed first.
     */
    public synchronized void connect(ConnectionSpecImpl a_spec) throws ResourceException {
        close();
        m_connection = ErpConnection.open(a_spec);
        LOG.info(Logger.EVENT_SUCCESS, "connection " + m_id + " opened for " + a_spec.getUser());
    }

    public synchronized void close() {
        if (m_connection != null) {
            m_connection.close();
            m_connection = null;
            LOG.info(Logger.EVENT_SUCCESS, "connection " + m_id + " closed");
        }
    }

    public synchronized boolean isConnected() {
        return m_connection != null && m_connection.isOpen();
    }

    /**
     * @throws java.lang.IllegalStateException if not connected
     */
    public synchronized BaanDLLCall createBaanDllCall() {
        if (m_connection == null) {
            throw new java.lang.IllegalStateException("Not connected");
        }
        return m_connection.createDLLCall();
    }

    public byte[] executeBDE(String a_name, String a_method, byte[] a_xml) throws ResourceException {
        return getConnection().executeBDE(a_name, a_method, a_xml);
    }

    /**
     * @param a_context not used (null)
     */
    public byte[] executeRawDLL(byte[] a_xml, Object a_context) throws ResourceException {
        return getConnection().executeRawDLL(a_xml);
    }

    public String getBackendUserName() throws ResourceException {
        return getConnection().getUserName();
    }

    /**
     * @param a_binary not used: files are read as they are
     */
    public InputStream openForRead(String a_path, boolean a_binary) throws ResourceException, IOException {
        return getConnection().openForRead(a_path);
    }

    /**
     * @return a stream that stores the file when it is closed
     */
    public OutputStream openForWrite(String a_path, boolean a_append) throws ResourceException, IOException {
        return getConnection().openForWrite(a_path, a_append);
    }

    private synchronized ErpConnection getConnection() throws ResourceException {
        if (m_connection == null) {
            throw new IllegalStateException("Not connected");
        }
        return m_connection;
    }
}
