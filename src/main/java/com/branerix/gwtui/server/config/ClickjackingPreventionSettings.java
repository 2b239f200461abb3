package com.branerix.gwtui.server.config;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * The clickjacking section of webuiProperties.xml: the URL (such as a portal's) that may show the
 * web UI in a frame, and whether it may.
 */
public class ClickjackingPreventionSettings {

    private static final String KEY_URL = "clickjacking/url";
    private static final String KEY_ALLOW = "clickjacking/allow";

    private final HierarchicalConfiguration m_config;

    public ClickjackingPreventionSettings(HierarchicalConfiguration a_config) {
        m_config = a_config;
    }

    public void setClickJackingPrevention(String a_url, boolean a_allow) {
        m_config.setProperty(KEY_URL, a_url);
        m_config.setProperty(KEY_ALLOW, a_allow);
    }
}
