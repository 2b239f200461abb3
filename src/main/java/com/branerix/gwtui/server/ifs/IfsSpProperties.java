package com.branerix.gwtui.server.ifs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * The properties file (sp.properties) that describes this web UI as a service provider to the
 * identity provider of a cloud deployment: sp.login.url, sp.logout.url, sp.entity.id, sp.name,
 * sp.certificate and sp.metadata (the metadata XML).
 */
public class IfsSpProperties {

    private final Properties m_properties = new Properties();

    public void setLoginUrl(String a_url) {
        m_properties.setProperty("sp.login.url", a_url);
    }

    public void setLogoutUrl(String a_url) {
        m_properties.setProperty("sp.logout.url", a_url);
    }

    public void setEntityId(String a_id) {
        m_properties.setProperty("sp.entity.id", a_id);
    }

    public void setName(String a_name) {
        m_properties.setProperty("sp.name", a_name);
    }

    public void setCertificate(String a_certificate) {
        m_properties.setProperty("sp.certificate", a_certificate);
    }

    /** Takes the service provider metadata from a_file (sp.xml). */
    public void setMetadata(File a_file) throws IOException {
        m_properties.setProperty("sp.metadata", FileUtils.readFileToString(a_file, "UTF-8"));
    }

    public void persist(File a_file) throws IOException {
        try (OutputStream out = new FileOutputStream(a_file)) {
            m_properties.store(out, "Service provider of the LN UI");
        }
    }
}
