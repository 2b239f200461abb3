/*
 * Holds the attribute and provisioning settings in one Properties map, which load fills from a
 * file and the setters can overwrite in memory. Each getter answers "" for a missing key rather
 * than null, so a caller can test a setting with isEmpty, as AttrSvcClient does for the endpoint.
 */
package com.branerix.gwtui.server.ifs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of the attribute and provisioning service, from a properties file with the keys
 * endpoint, editableendpoint, clientkeystore, user and password (each may be missing).
 */
public class AttrServiceProperties implements HasAttrServiceConfig {

    private final Properties m_properties = new Properties();

    /**
     * Adds to what the map already holds: a key in the file replaces an earlier value, and keys
     * the file lacks keep theirs.
     */
    public void load(File a_file) throws IOException {
        try (InputStream in = new FileInputStream(a_file)) {
            m_properties.load(in);
        }
    }

    @Override
    public String getEndpoint() {
        return m_properties.getProperty("endpoint", "");
    }

    @Override
    public String getEditableEndpoint() {
        return m_properties.getProperty("editableendpoint", "");
    }

    public void setEditableEndpoint(String a_endpoint) {
        m_properties.setProperty("editableendpoint", a_endpoint);
    }

    @Override
    public String getClientKeystore() {
        return m_properties.getProperty("clientkeystore", "");
    }

    @Override
    public String getPassword() {
        return m_properties.getProperty("password", "");
    }

    public void setPassword(String a_password) {
        m_properties.setProperty("password", a_password);
    }

    @Override
    public String getUser() {
        return m_properties.getProperty("user", "");
    }

    public void setUser(String a_user) {
        m_properties.setProperty("user", a_user);
    }
}
