package com.branerix.gwtui.server.provisioning;

import com.branerix.gwtui.server.user.UserProfiles;

/**
 * Keeps the user profiles in step with the provisioned tenants. Minimal form, so that
 * ProvisioningService compiles.
 */
public class TenantManagement implements OperationCallback {

    private final UserProfiles m_userProfiles;

    public TenantManagement(UserProfiles a_userProfiles) {
        m_userProfiles = a_userProfiles;
    }

    @Override
    public void afterSuccess(String a_uri) {
    }
}
