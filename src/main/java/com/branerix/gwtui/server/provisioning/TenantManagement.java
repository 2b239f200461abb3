package com.branerix.gwtui.server.provisioning;

import com.branerix.gwtui.server.user.UserProfiles;
import com.branerix.gwtui.server.util.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the user profiles in step with the provisioned tenants: when the backend has removed a
 * tenant ({@code .../tenants/<tenant>/delete}), the tenant's user profiles are removed too.
 */
public class TenantManagement implements OperationCallback {

    private static final Pattern DELETE_TENANT = Pattern.compile("/provision(/.*)?/tenants/([^/]+)/delete");

    private final UserProfiles m_userProfiles;

    public TenantManagement(UserProfiles a_userProfiles) {
        m_userProfiles = a_userProfiles;
    }

    @Override
    public void afterSuccess(String a_uri) {
        Matcher matcher = DELETE_TENANT.matcher(a_uri);
        if (matcher.matches() && TextUtils.isTenantValid(matcher.group(2))) {
            m_userProfiles.deleteTenant(matcher.group(2));
        }
    }
}
