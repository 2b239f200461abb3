package com.branerix.gwtui.server.config;

import com.branerix.gwtui.server.ConfigurationException;

import java.io.File;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.tree.xpath.XPathExpressionEngine;

/**
 * Settings kept in an XML file, read through XPath-style keys such as "login/https.port". A file
 * that does not exist (or a null file) gives empty settings, which save() creates. The revision
 * counts the saves, so that a save over a newer copy can be refused.
 */
public class BaseProperties {

    private static final String KEY_REVISION = "revision";

    private final XMLConfiguration m_config;

    public BaseProperties(File a_file, String a_rootElement) throws ConfigurationException {
        m_config = new XMLConfiguration();
        m_config.setDelimiterParsingDisabled(true);
        m_config.setAttributeSplittingDisabled(true);
        m_config.setRootElementName(a_rootElement);
        if (a_file != null && a_file.exists()) {
            try {
                m_config.load(a_file);
            } catch (org.apache.commons.configuration.ConfigurationException e) {
                throw new ConfigurationException("Failed to read " + a_file, e);
            }
        }
        m_config.setExpressionEngine(new XPathExpressionEngine());
    }

    public HierarchicalConfiguration getConfig() {
        return m_config;
    }

    public int getRevision() {
        return m_config.getInt(KEY_REVISION, 0);
    }

    public void setRevision(int a_revision) {
        m_config.setProperty(KEY_REVISION, a_revision);
    }

    /**
     * Writes the settings to a_file, creating its folder if needed.
     */
    public void save(File a_file) throws ConfigurationException {
        File folder = a_file.getAbsoluteFile().getParentFile();
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            throw new ConfigurationException("Failed to create folder " + folder);
        }
        try {
            m_config.save(a_file);
        } catch (org.apache.commons.configuration.ConfigurationException e) {
            throw new ConfigurationException("Failed to save " + a_file, e);
        }
    }

    /**
     * Adds a new a_node element (with one a_child holding a_value) below the single a_parent
     * element, which is created first if it is missing.
     */
    protected HierarchicalConfiguration addNode(String a_parent, String a_node, String a_child, String a_value) {
        if (m_config.getMaxIndex(a_parent) < 0) {
            m_config.addProperty(a_parent + "/" + a_node + "/" + a_child, a_value);
        } else {
            m_config.addProperty(a_parent + " " + a_node + "/" + a_child, a_value);
        }
        return m_config.configurationAt(a_parent + "/" + a_node + "[last()]");
    }
}
