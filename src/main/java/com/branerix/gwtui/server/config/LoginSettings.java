/*
 * Reads and writes login settings in a HierarchicalConfiguration that the caller supplies. Every
 * setter writes straight into that object and nothing is cached here. Plain settings are keyed
 * lookups with fixed fallbacks. Per-user editing permissions are stored as repeated user nodes
 * under the userprofiles node, each holding a name and an editing flag. The add, update, delete
 * and list operations all find a user by scanning those nodes with 1-based indexed keys through
 * one private lookup, which returns an empty string when the name is absent.
 */
package com.branerix.gwtui.server.config;

import com.branerix.gwtui.server.AuthenticationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.lang.StringUtils;

public class LoginSettings 
{
    /**
     * Keys use XPath-style syntax: '/' separates nodes, '[n]' picks the n-th sibling counting from
     * 1, and '[last()]' picks the final one. The key strings depend on the configuration
     * evaluating them that way.
     */
    private static final String KEY_HTTPS_PORT = "login/https.port";
    private static final String KEY_AUTHENTICATION_TYPE = "login/authtype";
    private static final String KEY_DEFAULT_ENVIRONMENT = "login/defenv";

    private static final String KEY_IFS_WS = "login/ifs.ws";
    private static final String KEY_IFS_RPID = "login/ifs.rpid";
    private static final String KEY_IFS_APPL_NAME = "login/ifs.applname";
    private static final String KEY_IFS_APPL_DESC = "login/ifs.appldesc";
    private static final String KEY_IFS_APPL_URL = "login/ifs.appurl";
    private static final String KEY_IFS_COOKIE_NAME = "login/ifs.cookie.name";
    private static final String KEY_IFS_COOKIE_DOMAIN = "login/ifs.cookie.domain";
    
    private static final String KEY_USERPROFILES = "login/userprofiles";
    private static final String KEY_USERPROFILES_USER = KEY_USERPROFILES + "/user";
    /**
     * Differs from the key above only in its separator before the last node; the append branch of
     * setUserProfilePermission chooses between the two forms.
     */
    private static final String KEY_USERPROFILES_ADDITIONAL_USER = KEY_USERPROFILES + " user";

    /**
     * Property suffixes appended to a single indexed user key such as login/userprofiles/user[2].
     */
    private static final String KEY_NAME_PROPERTY = "/name";
    private static final String KEY_USERPROFILE_EDITING_ALLOWED_PROPERTY = "/userprofile.editing.allowed";
    private static final String KEY_ALL_USERPROFILES_EDITING_PROHIBITED = KEY_USERPROFILES + "/all.editing.prohibited";


    /**
     * Shared with the caller, so every getter reads it live and every setter changes it for all
     * other holders.
     */
    private final HierarchicalConfiguration m_config;


    public LoginSettings(final HierarchicalConfiguration config) 
    {
        m_config = config;
    }

    public int getHttpsPort() 
    {
        // Falls back to 8445 only when the key is missing.
        return m_config.getInt(KEY_HTTPS_PORT, 8445);
    }

    public void setHttpsPort(final int httpsPort) 
    {
        m_config.setProperty(KEY_HTTPS_PORT, httpsPort);
    }
    
    public AuthenticationType getAuthenticationType() 
    {
        // The stored text must match an AuthenticationType constant name exactly, otherwise
        // valueOf throws IllegalArgumentException; a missing key yields SSO_ADFS. The setter
        // stores name() so the two round-trip.
        return AuthenticationType.valueOf(m_config.getString(KEY_AUTHENTICATION_TYPE, AuthenticationType.SSO_ADFS.name()));
    }
    
    public void setAuthenticationType(final AuthenticationType authType) 
    {
        m_config.setProperty(KEY_AUTHENTICATION_TYPE, authType.name());
    }

    public String getDefaultEnvironment() 
    {
        return m_config.getString(KEY_DEFAULT_ENVIRONMENT, "");
    }
    
    public void setDefaultEnvironment(final String environmentName) 
    {
        m_config.setProperty(KEY_DEFAULT_ENVIRONMENT, environmentName);
    }

    public String getIfsWebService() 
    {
        // Unlike the other getters, a value that is present but empty or whitespace-only is
        // treated like a missing one and replaced by the fixed built-in address.
        String webService = m_config.getString(KEY_IFS_WS);
        if(StringUtils.isBlank(webService)) {
            webService = "http://hostname.domain.com:9680/IFSServices/ConfigurationService.svc";
        }
        return webService;
    }
    
    public void setIfsWebService(final String webservice) 
    {
        m_config.setProperty(KEY_IFS_WS, webservice);
    }

    public String getIfsRelyingPartyId() 
    {
        return m_config.getString(KEY_IFS_RPID, "");
    }
    
    public void setIfsRelyingPartyId(final String rpid) 
    {
        m_config.setProperty(KEY_IFS_RPID, rpid);
    }

    public String getIfsApplicationName() 
    {
        return m_config.getString(KEY_IFS_APPL_NAME, "");
    }

    public void setIfsApplicationName(final String applName) 
    {
        m_config.setProperty(KEY_IFS_APPL_NAME, applName);
    }

    public String getIfsApplicationDescription() 
    {
        return m_config.getString(KEY_IFS_APPL_DESC, "");
    }

    public void setIfsApplicationDescription(final String applDescription) 
    {
        m_config.setProperty(KEY_IFS_APPL_DESC, applDescription);
    }

    public String getApplicationUrl() 
    {
        return m_config.getString(KEY_IFS_APPL_URL, "");
    }

    public void setApplicationUrl(final String url) 
    {
        m_config.setProperty(KEY_IFS_APPL_URL, url);
    }
    
    public void setIfsCookieName(final String cookieName) 
    {
        m_config.setProperty(KEY_IFS_COOKIE_NAME, cookieName);
    }

    public String getIfsCookieName() 
    {
        return m_config.getString(KEY_IFS_COOKIE_NAME, "");
    }

    public void setIfsCookieDomain(final String cookieDomain) 
    {
        m_config.setProperty(KEY_IFS_COOKIE_DOMAIN, cookieDomain);
    }

    public String getIfsCookieDomain() 
    {
        return m_config.getString(KEY_IFS_COOKIE_DOMAIN, "");
    }
    
    /**
     * Global flag stored under the userprofiles node itself, false when absent. Writing it makes
     * the userprofiles node exist, which steers the append branch in setUserProfilePermission.
     */
    public boolean isUserProfileEditingProhibited() {
        return m_config.getBoolean(KEY_ALL_USERPROFILES_EDITING_PROHIBITED, false);
    }
    
    public void setUserProfilesEditingProhibited(boolean a_prohibited) {
        m_config.setProperty(KEY_ALL_USERPROFILES_EDITING_PROHIBITED, a_prohibited);
    }
    
    /**
     * Updates the flag in place when a user node with the same name exists, otherwise appends a
     * new node. Example: with no userprofiles node, adding 'anna' creates user[1]; adding 'ben'
     * afterwards takes the ' user' path and becomes user[2].
     */
    public void setUserProfilePermission(UserProfilePermission a_userProfilePermisson) {
        final boolean commandEditAllowed = a_userProfilePermisson.isUserProfileEditingAllowed();
        if (containsUserProfilePermisson(a_userProfilePermisson)) {
            m_config.setProperty(getUserprofileUserkey(a_userProfilePermisson) + KEY_USERPROFILE_EDITING_ALLOWED_PROPERTY, commandEditAllowed);
        } else {
            // the " user" key form appends a new user node below an already existing userprofiles node
            if (m_config.getKeys(KEY_USERPROFILES).hasNext()) {
                m_config.addProperty(KEY_USERPROFILES_ADDITIONAL_USER + KEY_NAME_PROPERTY, a_userProfilePermisson.getUserName());
            } else {
                m_config.addProperty(KEY_USERPROFILES_USER + KEY_NAME_PROPERTY, a_userProfilePermisson.getUserName());
            }
            // Must run after the name is added: [last()] then targets the node just created, so
            // the flag lands on the new user and not on an older one.
            m_config.addProperty(KEY_USERPROFILES_USER + "[last()]" + KEY_USERPROFILE_EDITING_ALLOWED_PROPERTY, commandEditAllowed);
        }
    }
    
    /**
     * Removes the whole node (name and flag) of the first user whose name matches, or returns
     * false when there is none. Users after it move down one index.
     */
    public boolean deleteUserProfilePermission(UserProfilePermission a_userProfilePermisson) {
        if (containsUserProfilePermisson(a_userProfilePermisson)) {
            m_config.clearTree(getUserprofileUserkey(a_userProfilePermisson));
            return true;
        }
        return false;
    }
    
    public List<UserProfilePermission> getUserProfilePermissions() {
        if (hasAtLeastOneUserProfilePermissonUser()) {
            List<UserProfilePermission> userProfilePermissons = new ArrayList<UserProfilePermission>();
            // getMaxIndex is 0-based while the XPath keys are 1-based, hence i+1. With three users
            // maxIndex is 2 and the keys run from user[1] to user[3].
            int maxIndex = m_config.getMaxIndex(KEY_USERPROFILES_USER);

            for (int i = 0; i <= maxIndex; i++)
            {
                String userKey = KEY_USERPROFILES_USER + "[" + (i+1) + "]";
                String name = m_config.getString(userKey + KEY_NAME_PROPERTY);
                // No default is given, so a user node without the flag makes getBoolean throw
                // NoSuchElementException; setUserProfilePermission always writes both properties.
                boolean commandEditAllowed = m_config.getBoolean(userKey + KEY_USERPROFILE_EDITING_ALLOWED_PROPERTY);
                userProfilePermissons.add(new UserProfilePermission(name, commandEditAllowed));
            }
            // A snapshot of the nodes at call time; callers cannot modify it, and later
            // configuration changes do not alter it.
            return Collections.unmodifiableList(userProfilePermissons);
        }
        return Collections.<UserProfilePermission> emptyList();
    }
    
    /**
     * Linear search over a freshly built list. The first name match wins, and an unknown name
     * yields the shared empty instance rather than null.
     */
    public UserProfilePermission getUserProfilePermission(String a_userName) {
        List<UserProfilePermission> userProfilePermissons = getUserProfilePermissions();
        for (UserProfilePermission userProfilePermisson : userProfilePermissons) {
            if (userProfilePermisson.getUserName().equals(a_userName)) {
                return userProfilePermisson;
            }
        }
        return UserProfilePermission.EMPTY_IMMUTABLE_INSTANCE;
    }

    /**
     * Matches by user name only; the argument's editing flag plays no part, and null yields false.
     */
    public boolean containsUserProfilePermisson(UserProfilePermission a_userProfilePermisson) {
        return !"".equals(getUserprofileUserkey(a_userProfilePermisson));
    }
    
    /**
     * Returns the indexed key of the first user node whose name equals the argument, e.g.
     * login/userprofiles/user[2]. Returns an empty string when the argument is null, no user node
     * exists, or no name matches.
     */
    private String getUserprofileUserkey(UserProfilePermission a_userProfilePermisson) {
        if (a_userProfilePermisson != null && hasAtLeastOneUserProfilePermissonUser()) {
            String userName = a_userProfilePermisson.getUserName();
            int maxIndex = m_config.getMaxIndex(KEY_USERPROFILES_USER);
            for (int i = 0; i <= maxIndex; i++)
            {
                String userKey = KEY_USERPROFILES_USER + "[" + (i+1) + "]";
                String name = m_config.getString(userKey + KEY_NAME_PROPERTY);
                if (name.equals(userName)) {
                    return userKey;
                }
            }
        }
        return "";
    }
    
    private boolean hasAtLeastOneUserProfilePermissonUser() {
        return m_config.getKeys(KEY_USERPROFILES_USER).hasNext(); 
    }
}
