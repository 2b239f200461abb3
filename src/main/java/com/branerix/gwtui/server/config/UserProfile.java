/*
 * Holds one user's profile settings for an environment, backed by the configuration that
 * BaseProperties builds from the given file and returns from getConfig. The user and environment
 * are fixed at construction, while the name is a mutable field kept outside the configuration.
 * Text settings go through setOrClear, so blank input removes the key. Client data lives under the
 * clientdata node, with keys limited to letters and digits. copyFrom and cloneComplete copy from
 * another profile by calling its getters and then this profile's setters.
 */
package com.branerix.gwtui.server.config;

import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.User;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class UserProfile extends BaseProperties
{
    private static final String KEY_HIDDEN = "hidden";
    private static final String KEY_ERP = "erp/";
    private static final String KEY_ERP_BSHELL = KEY_ERP + "bshell";
    private static final String KEY_ERP_COMMAND = KEY_ERP + "command";
    private static final String KEY_CLIENT_MODE = KEY_ERP + "mode";
    private static final String KEY_DEM = "dem/";
    private static final String KEY_DEM_DEFMODEL = KEY_DEM + "defaultModel";
    private static final String KEY_DEM_COMPANY = KEY_DEM + "company";
    private static final String KEY_DEM_CM_COMPANY = KEY_DEM + "cm.company";
    private static final String KEY_DEM_USER = KEY_DEM + "user";
    private static final String KEY_DEM_VERSION = KEY_DEM + "version";
    private static final String KEY_DEM_MODEL = KEY_DEM + "model";
    private static final String KEY_DEM_OPT_PHASE = KEY_DEM + "optimization.phase";
    private static final String KEY_DEM_USE_ERP = KEY_DEM + "use.erp.company";
    private static final String KEY_CLIENT_DATA = "clientdata/";
    private static final String KEY_CONNECTION_DELAY = "connectionDelayMs"; 


    private final User m_user;
    private final String m_environment;
    private String m_name;


    public UserProfile(
            final File a_file,
            final User a_user,
            final String a_environment,
            final String a_name)
        throws ConfigurationException
    {
        super(a_file, "profile");
        m_user = a_user;
        m_environment = a_environment;
        m_name = a_name;
    }

    /**
     * Copies the ERP and DEM text settings only; hidden, client data, the two DEM flags, mode and
     * connection delay stay unchanged. Each setter clears on blank, so a setting absent in the
     * source is removed here too.
     */
    public void copyFrom(final UserProfile a_other)
    {
        setBshell(a_other.getBshell());
        setCommand(a_other.getCommand());
        setDemCMCompany(a_other.getDemCMCompany());
        setDemCompany(a_other.getDemCompany());
        setDemModel(a_other.getDemModel());
        setDemOptPhase(a_other.getDemOptPhase());
        setDemVersion(a_other.getDemVersion());
        setDemUser(a_other.getDemUser());
    }

    /**
     * Full copy covering the text settings, the listed client data entries and the two DEM flags.
     * A client entry that is empty or missing in the source keeps this profile's existing value
     * instead of clearing it.
     */
    public void cloneComplete(final UserProfile a_other)
    {
        copyFrom(a_other);

        final String[] clientKeys = new String[] {
                "RunProgramHistory",
                "RecentlyUsedHistory",
                "Favorites",
                "Bookmarks",
                "LandingPageLayout"
        };

        for (String key : clientKeys) {
            final String value = a_other.getClientData(key);
            if (StringUtils.isNotEmpty(value)) {
                setClientData(key, value);
            }
        }

        // The source getters fall back to true when unset there, so afterwards this profile stores
        // an explicit true.
        setDemDefaultModel(a_other.isDemDefaultModel());
        setDemUseErpCompany(a_other.isDemUseErpCompany());
    }

    public void setBshell(final String a_value)
    {
        setOrClear(KEY_ERP_BSHELL, a_value);
    }

    public String getBshell()
    {
        // Returns null when the key is absent or was removed by setOrClear.
        return getConfig().getString(KEY_ERP_BSHELL);
    }

    public void setCommand(final String a_value)
    {
        setOrClear(KEY_ERP_COMMAND, a_value);
    }

    public String getCommand()
    {
        return getConfig().getString(KEY_ERP_COMMAND);
    }

    public void setDemDefaultModel(final boolean a_value)
    {
        getConfig().setProperty(KEY_DEM_DEFMODEL, a_value);
    }

    /**
     * Defaults to true when unset, as isDemUseErpCompany does.
     */
    public boolean isDemDefaultModel()
    {
        return getConfig().getBoolean(KEY_DEM_DEFMODEL, true);
    }

    public void setDemCompany(final String a_value)
    {
        setOrClear(KEY_DEM_COMPANY, a_value);
    }

    public String getDemCompany()
    {
        return getConfig().getString(KEY_DEM_COMPANY);
    }

    public void setDemCMCompany(final String a_value)
    {
        setOrClear(KEY_DEM_CM_COMPANY, a_value);
    }

    public String getDemCMCompany()
    {
        return getConfig().getString(KEY_DEM_CM_COMPANY);
    }

    public void setDemUser(final String a_value)
    {
        setOrClear(KEY_DEM_USER, a_value);
    }

    public String getDemUser()
    {
        return getConfig().getString(KEY_DEM_USER);
    }

    public void setDemVersion(final String a_value)
    {
        setOrClear(KEY_DEM_VERSION, a_value);
    }

    public String getDemVersion()
    {
        return getConfig().getString(KEY_DEM_VERSION);
    }

    public void setDemModel(final String a_value)
    {
        setOrClear(KEY_DEM_MODEL, a_value);
    }

    public String getDemModel()
    {
        return getConfig().getString(KEY_DEM_MODEL);
    }

    public void setDemOptPhase(final String a_value)
    {
        setOrClear(KEY_DEM_OPT_PHASE, a_value);
    }

    public String getDemOptPhase()
    {
        return getConfig().getString(KEY_DEM_OPT_PHASE);
    }

    public void setDemUseErpCompany(final boolean a_value)
    {
        getConfig().setProperty(KEY_DEM_USE_ERP, a_value);
    }

    public boolean isDemUseErpCompany()
    {
        return getConfig().getBoolean(KEY_DEM_USE_ERP, true);
    }

    public User getUser()
    {
        return m_user;
    }

    public String getEnvironment()
    {
        return m_environment;
    }

    public void setName(final String a_name)
    {
        m_name = a_name;
    }

    public String getName()
    {
        return m_name;
    }

    public void setHidden(final boolean hidden)
    {
        getConfig().setProperty(KEY_HIDDEN, hidden);
    }

    public boolean isHidden()
    {
        return getConfig().getBoolean(KEY_HIDDEN, false);
    }

    public int getConnectionDelay()
    {
        // Has no setter here and defaults to 0 when absent.
        return getConfig().getInt(KEY_CONNECTION_DELAY, 0);
    }

    /**
     * A key that fails the check yields null, the same result as a missing entry.
     */
    public String getClientData(final String key)
    {
        if (isValidClientDataKey(key)) {
            return getConfig().getString(KEY_CLIENT_DATA + key);
        }
        return null;
    }

    public void setClientData(final String key, final String data)
    {
        // Invalid keys are ignored without any error.
        if (isValidClientDataKey(key)) {
            getConfig().setProperty(KEY_CLIENT_DATA + key, data);
        }
    }

    public void removeClientData(final String key)
    {
        if (isValidClientDataKey(key)) {
            getConfig().clearProperty(KEY_CLIENT_DATA + key);
        }
    }

    @Override
    public String toString()
    {
        // Example: profile 'main' (env=prod, user=...), where the user part comes from
        // User.toString().
        return "profile '" + m_name + "' (env=" + m_environment + ", user=" + m_user + ')';
    }

    /**
     * Character.isLetterOrDigit accepts any Unicode letter or digit, so keys such as 'a/b' or
     * 'a.b' are rejected and each accepted key names one node directly under clientdata. An empty
     * key has no characters and passes.
     */
    private boolean isValidClientDataKey(final String key)
    {
        for (char c : key.toCharArray()) {
            if (!Character.isLetterOrDigit(c)) {
                return false;
            }
        }
        return true;
    }

    private void setOrClear(final String a_key, final String a_value)
    {
        // Null, empty and whitespace-only values are all blank here. In those cases the key is
        // removed rather than stored, so the getters return null instead of an empty string.
        if (StringUtils.isNotBlank(a_value)) {
            getConfig().setProperty(a_key, a_value);
        } else {
            getConfig().clearProperty(a_key);
        }
    }
    
    public String getClientMode() {
        // Read from erp/mode and falls back to 'default'.
        return getConfig().getString(KEY_CLIENT_MODE, "default");
    }
}
