package com.branerix.gwtui.server.config;

/**
 * Whether a user may edit user profiles.
 */
public class UserProfilePermission {

    /** Stands for a user without an entry. */
    public static final UserProfilePermission EMPTY_IMMUTABLE_INSTANCE = new UserProfilePermission("", false);

    private final String m_userName;
    private final boolean m_userProfileEditingAllowed;

    public UserProfilePermission(String a_userName, boolean a_userProfileEditingAllowed) {
        m_userName = a_userName;
        m_userProfileEditingAllowed = a_userProfileEditingAllowed;
    }

    public String getUserName() {
        return m_userName;
    }

    public boolean isUserProfileEditingAllowed() {
        return m_userProfileEditingAllowed;
    }
}
