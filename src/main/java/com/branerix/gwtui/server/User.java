package com.branerix.gwtui.server;

import org.owasp.esapi.reference.DefaultUser;

/**
 * A user of the web UI: the name the user logged in with, the password and, in multi-tenant
 * mode, the tenant. The name doubles as the user principal name (UPN).
 */
public class User {

    private final String m_name;
    private String m_password;
    private String m_tenant = "";
    private org.owasp.esapi.User m_currentUser;

    public User(String a_name) {
        m_name = a_name;
    }

    public String getName() {
        return m_name;
    }

    public String getPassword() {
        return m_password;
    }

    public void setPassword(String a_password) {
        m_password = a_password;
    }

    /**
     * @return the tenant, or "" when no tenant is used (never null).
     */
    public String getTenant() {
        return m_tenant;
    }

    public void setTenant(String a_tenant) {
        m_tenant = a_tenant != null ? a_tenant : "";
    }

    public String getUpn() {
        return m_name;
    }

    public String getDisplayName() {
        return m_tenant.isEmpty() ? m_name : m_tenant + "\\" + m_name;
    }

    /**
     * @return the ESAPI user that the security log lines of this user's requests name.
     */
    public synchronized org.owasp.esapi.User getCurrentUser() {
        if (m_currentUser == null) {
            m_currentUser = new DefaultUser(getDisplayName());
        }
        return m_currentUser;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
