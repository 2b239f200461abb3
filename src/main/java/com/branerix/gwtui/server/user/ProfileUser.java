package com.branerix.gwtui.server.user;

import java.io.File;

/**
 * A user whose profiles lie in the users folder: under the user name, or in multi-tenant mode
 * under the tenant and then the user name (GUID).
 */
public class ProfileUser {

    private final String m_name;
    private final String m_tenant;

    public ProfileUser(String a_name) {
        this(a_name, "");
    }

    public ProfileUser(String a_name, String a_tenant) {
        m_name = a_name;
        m_tenant = a_tenant;
    }

    public String getName() {
        return m_name;
    }

    public String getTenant() {
        return m_tenant;
    }

    /** @return the user's folder relative to the users folder. */
    public String getPath() {
        return m_tenant.isEmpty() ? m_name : m_tenant + File.separator + m_name;
    }
}
