package com.branerix.gwtui.server.util;

import java.util.regex.Pattern;

/**
 * Checks on texts that come from requests.
 */
public class TextUtils {

    private static final Pattern TENANT = Pattern.compile("[A-Za-z0-9_\\-]+");

    /**
     * A tenant id names a folder below the users folder, so only letters, digits, '_' and '-' are
     * allowed.
     */
    public static boolean isTenantValid(String a_tenant) {
        return a_tenant != null && TENANT.matcher(a_tenant).matches();
    }
}
