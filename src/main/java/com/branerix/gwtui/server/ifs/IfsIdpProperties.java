package com.branerix.gwtui.server.ifs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * The properties file that describes the identity provider of a cloud deployment:
 * <ul>
 * <li>{@code idp.metadata}: the identity provider's metadata XML file, relative to the properties file</li>
 * <li>{@code idp.lastactivity.cookie.name}, {@code idp.lastactivity.cookie.domain}: its user activity cookie</li>
 * <li>{@code portal.url}: the URL of the portal that shows this web UI in a frame</li>
 * </ul>
 */
public class IfsIdpProperties {

    private final Properties m_properties = new Properties();
    private String m_metadataXml = "";

    public void load(File a_file) throws IOException {
        try (InputStream in = new FileInputStream(a_file)) {
            m_properties.load(in);
        }
        File metadata = new File(m_properties.getProperty("idp.metadata", "idp.xml"));
        if (!metadata.isAbsolute()) {
            metadata = new File(a_file.getParentFile(), metadata.getPath());
        }
        m_metadataXml = FileUtils.readFileToString(metadata, "UTF-8");
    }

    public String getMetadataXml() {
        return m_metadataXml;
    }

    public String getLastActivityCookieName() {
        return m_properties.getProperty("idp.lastactivity.cookie.name", "");
    }

    public String getLastActivityDomainName() {
        return m_properties.getProperty("idp.lastactivity.cookie.domain", "");
    }

    public String getMinglePortalUrl() {
        return m_properties.getProperty("portal.url", "");
    }
}
