package com.branerix.gwtui.server.config;

import com.branerix.erpln.util.encryption.PasswordEncryption;
import com.branerix.gwtui.server.AuthenticationType;
import com.branerix.gwtui.server.ConfigurationException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * The settings of the web UI, kept in webuiProperties.xml (root element "webui"): general values
 * (general/...), the login, provisioning, deployment, attribute service, client service,
 * clickjacking and help sections, the backend environments (environments/environment) and the
 * logical ids (logicalids/logicalid). Each section object reads and writes this one file's
 * settings, which save() stores.
 */
public class WebuiProperties extends BaseProperties {
    private static final Logger LOG = ESAPI.getLogger(WebuiProperties.class);

    static final String ENVIRONMENTS = "environments";
    static final String ENVIRONMENT = "environment";
    private static final String KEY_CLOUD = "general/cloud";
    private static final String KEY_FARM_TENANT = "general/farmtenant";

    private final File m_file;

    public WebuiProperties(File a_file) throws ConfigurationException {
        super(a_file, "webui");
        m_file = a_file;
    }

    /**
     * Saves to the file the properties were read from.
     */
    public void save() throws ConfigurationException {
        save(m_file);
    }

    public boolean isCloudEnabled() {
        return getConfig().getBoolean(KEY_CLOUD, false);
    }

    public void setCloudEnabled(boolean a_enabled) {
        getConfig().setProperty(KEY_CLOUD, a_enabled);
    }

    public String getFarmTenant() {
        return getConfig().getString(KEY_FARM_TENANT, "");
    }

    public void setFarmTenant(String a_tenant) {
        getConfig().setProperty(KEY_FARM_TENANT, a_tenant);
    }

    /**
     * @return the value of a key such as "general/webserviceenabled", or null if it is not set.
     */
    public String getValue(String a_key) {
        return getConfig().getString(a_key);
    }

    public void setValue(String a_key, String a_value) {
        getConfig().setProperty(a_key, a_value);
    }

    /**
     * @return the plain text of the password stored encrypted under a_key, or null if none is set
     *         or it cannot be decrypted.
     */
    public String getPassword(String a_key) {
        return decrypt(getConfig().getString(a_key));
    }

    /**
     * Stores a_password encrypted under a_key.
     */
    public void setPassword(String a_key, String a_password) {
        getConfig().setProperty(a_key, encrypt(a_password));
    }

    public LoginSettings getLoginSettings() {
        return new LoginSettings(getConfig());
    }

    public AuthenticationType getAuthenticationType() {
        return getLoginSettings().getAuthenticationType();
    }

    public ProvisioningApiSettings getProvisioningApiSettings() {
        return new ProvisioningApiSettings(getConfig());
    }

    public GenericDeploymentSettings getGenericDeploymentSettings() {
        return new GenericDeploymentSettings(getConfig());
    }

    public AttributeServiceSettings getAttrServiceSettings() {
        return new AttributeServiceSettings(getConfig());
    }

    public ClientServiceSettings getClientServiceSettings() {
        return new ClientServiceSettings(getConfig());
    }

    public ClickjackingPreventionSettings getClickjackingPreventionSettings() {
        return new ClickjackingPreventionSettings(getConfig());
    }

    public HelpSettings getHelpSettings() {
        return new HelpSettings(getConfig());
    }

    public LogicalIdAccessor getLogicalIdAccessor() {
        return new LogicalIdAccessor(this);
    }

    /**
     * @return the environment of that name, or null if there is none.
     */
    public Environment getNamedEnvironment(String a_name) {
        for (Environment environment : getEnvironments()) {
            if (environment.getName().equals(a_name)) {
                return environment;
            }
        }
        return null;
    }

    /**
     * @return the environments, ordered by name.
     */
    public List<Environment> getOrderedEnvironments() {
        List<Environment> environments = getEnvironments();
        Collections.sort(environments, new Comparator<Environment>() {
            @Override
            public int compare(Environment a_left, Environment a_right) {
                return a_left.getName().compareToIgnoreCase(a_right.getName());
            }
        });
        return environments;
    }

    /**
     * Adds an environment of that name, with no other settings yet.
     */
    public Environment createEnvironment(String a_name) {
        return new Environment(addNode(ENVIRONMENTS, ENVIRONMENT, "name", a_name));
    }

    private List<Environment> getEnvironments() {
        List<Environment> environments = new ArrayList<Environment>();
        for (HierarchicalConfiguration node : getConfig().configurationsAt(ENVIRONMENTS + "/" + ENVIRONMENT)) {
            environments.add(new Environment(node));
        }
        return environments;
    }

    static String encrypt(String a_password) {
        if (a_password == null) {
            return null;
        }
        try {
            return PasswordEncryption.getEncryptionPassword(a_password);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to encrypt a password", e);
        }
    }

    static String decrypt(String a_stored) {
        if (a_stored == null || a_stored.isEmpty()) {
            return null;
        }
        try {
            return PasswordEncryption.getDecryptionPassword(a_stored);
        } catch (Exception e) {
            LOG.error(Logger.SECURITY_FAILURE, "A stored password cannot be decrypted", e);
            return null;
        }
    }
}
