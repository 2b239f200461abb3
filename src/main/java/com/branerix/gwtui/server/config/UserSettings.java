/*
 * Reads and writes one user's settings through the configuration that BaseProperties loads with
 * root element "settings". It holds one default environment for secure login and one for
 * non-secure login, plus a node per environment carrying its name and default profile. Getters
 * fall back to "" when nothing is stored. The setters only change the loaded configuration, and
 * callers such as UserProfiles save the settings afterwards through the config manager.
 */
package com.branerix.gwtui.server.config;

import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.User;

import java.io.File;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * The settings of one user (users/.../settings.xml): the default environment for secure and for
 * non-secure login, and per environment the default profile.
 */
public class UserSettings extends BaseProperties {

    /**
     * Secure and non-secure defaults live under separate keys; the boolean given to
     * getDefaultEnvironment and setDefaultEnvironment picks the key.
     */
    private static final String KEY_SECURE = "defaultenvironment/secure";
    private static final String KEY_NON_SECURE = "defaultenvironment/nonsecure";
    private static final String ENVIRONMENTS = "environments";
    private static final String ENVIRONMENT = "environment";

    private final User m_user;

    public UserSettings(File a_file, User a_user) throws ConfigurationException {
        super(a_file, "settings");
        m_user = a_user;
    }

    public User getUser() {
        return m_user;
    }

    /** @return the default environment, or "" if none is set. */
    public String getDefaultEnvironment(boolean a_secure) {
        return getConfig().getString(a_secure ? KEY_SECURE : KEY_NON_SECURE, "");
    }

    public void setDefaultEnvironment(String a_environment, boolean a_secure) {
        getConfig().setProperty(a_secure ? KEY_SECURE : KEY_NON_SECURE, a_environment);
    }

    /** @return the default profile of the environment, or "" if none is set. */
    public String getDefaultProfile(String a_environment) {
        // An environment without a node, or a node without a defaultprofile value, both give "".
        HierarchicalConfiguration environment = findEnvironment(a_environment);
        return environment != null ? environment.getString("defaultprofile", "") : "";
    }

    public void setDefaultProfile(String a_environment, String a_profile) {
        HierarchicalConfiguration environment = findEnvironment(a_environment);
        // The node is created on first use, through addNode with the environment's name, so that a
        // later getDefaultProfile finds the value stored here.
        if (environment == null) {
            environment = addNode(ENVIRONMENTS, ENVIRONMENT, "name", a_environment);
        }
        environment.setProperty("defaultprofile", a_profile);
    }

    private HierarchicalConfiguration findEnvironment(String a_environment) {
        // The scan compares names with a case-sensitive equals, and the first match wins, so a
        // second node with the same name is never read or written; a null a_environment throws
        // NullPointerException here.
        for (HierarchicalConfiguration node : getConfig().configurationsAt(ENVIRONMENTS + "/" + ENVIRONMENT)) {
            if (a_environment.equals(node.getString("name"))) {
                return node;
            }
        }
        return null;
    }
}
