package com.branerix.gwtui.server.ifs;

import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.config.XmlDoc;

import java.io.File;

/**
 * The service provider metadata file (sp.xml) of the IFS configuration folder.
 */
public class IfsSpFile {

    private final File m_file;

    public IfsSpFile(File a_dir) {
        m_file = new File(a_dir, "sp.xml");
    }

    public File getFile() {
        return m_file;
    }

    /** @return the entity id of the service provider, or "" if the file cannot be read. */
    public String getEntityId() {
        try {
            String entityId = XmlDoc.parseFrom(m_file).getAttribute("/EntityDescriptor/@entityID");
            return entityId != null ? entityId : "";
        } catch (ConfigurationException e) {
            return "";
        }
    }
}
