/*
 * Writes the fedlet configuration for SAML single sign-on into a directory. Each XML or properties
 * file is first copied from a classpath template and then edited with values from an IfsContext.
 * Two factories pick the template set, one under ce and one under onprem, both resolved relative
 * to this class's package. build runs the full sequence, in which idp.xml must be in place before
 * the IDP entity ID is read and reused for idp-extended.xml and fedlet.cot. getSpMetaData
 * regenerates sp.xml alone, and the nested PropertiesFile loads a properties file, changes keys
 * and stores it back.
 */
package com.branerix.gwtui.server.ifs;

import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.config.XmlDoc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;

/**
 * Creates or updates the IFS (fedlet) configuration files in a configuration directory from
 * bundled templates.
 */
public final class IfsConfigurationBuilder {

    /**
     * Names of the files written into the configuration directory; the template-based ones also
     * name the resource copied from the chosen subdirectory.
     */
    private static final String FILE_IDP = "idp.xml";
    private static final String FILE_IDP_EXTENDED = "idp-extended.xml";
    private static final String FILE_SP = "sp.xml";
    private static final String FILE_SP_EXTENDED = "sp-extended.xml";
    private static final String FILE_FEDLET_COT = "fedlet.cot";
    private static final String FILE_FEDERATION_CONFIG = "FederationConfig.properties";
    private static final String FILE_KEYPASS = ".keypass";
    private static final String FILE_STOREPASS = ".storepass";

    private final File m_configurationDir;
    private final PrintWriter m_report;
    /**
     * Relative resource prefix, ./ce/ or ./onprem/, which createFromTemplate joins to a file name;
     * Class.getResource resolves such a relative name against this class's package.
     */
    private final String m_subdir;


//--------------------------------------------------------------------------
// constructor
//--------------------------------------------------------------------------


    public static IfsConfigurationBuilder getInstanceForCE(File m_configPath, PrintWriter printWriter) {
        // Uses the templates bundled under the ce subdirectory; the PrintWriter receives the
        // success line printed by build.
        IfsConfigurationBuilder instance = new IfsConfigurationBuilder(m_configPath, printWriter, "./ce/");
        return instance;
    }

    /**
     * Same as getInstanceForCE, but with the onprem template set.
     */
    public static IfsConfigurationBuilder getInstanceForOnPrem(File m_configPath, PrintWriter printWriter) {
        IfsConfigurationBuilder instance = new IfsConfigurationBuilder(m_configPath, printWriter, "./onprem/");
        return instance;
    }

    /**
     * Private, so instances come only from the two factories, which fix the template subdirectory.
     */
    private IfsConfigurationBuilder(File configurationDir, PrintWriter report, String subdir) {
        m_configurationDir = configurationDir;
        m_report = report;

        m_subdir = subdir;
    }


//--------------------------------------------------------------------------
// Public methods
//--------------------------------------------------------------------------


    public void build(IfsContext context) throws ConfigurationException {
        // Creates the directory tree when it is absent; a failed mkdirs stops the build before any
        // file is written.
        if (!m_configurationDir.exists() && !m_configurationDir.mkdirs()) {
            throw new ConfigurationException("Failure to create directory " + m_configurationDir.getAbsolutePath());
        }

        // With empty IDP content the idp.xml already in the directory is kept, and the next step
        // reads the entity ID from it.
        if (!context.getIdpContent().isEmpty()) writeStringToFile(FILE_IDP, context.getIdpContent());
        // Read back from the file rather than taken from the context, so the value in the stored
        // IDP metadata always wins.
        String entityId = getEntityIdFromIdp();
        updateIdpExtended(entityId);

        // sp.xml and sp-extended.xml both take the relying party ID as the SP entity ID and the
        // application URL as the base for their endpoint paths.
        updateSp(context.getRelyingPartyID(), context.getApplicationUrl(), context.getSpCertificate());
        updateSpExtended(context.getRelyingPartyID(), context.getApplicationUrl(), context.getKeystoreAlias());
        updateFedletCot(entityId, context.getRelyingPartyID());

        // Maps the numeric level to a level name: 1 gives warning, 2 gives message, and any other
        // value, such as 0 or 5, gives error.
        String debugLevel;
        switch (context.getDebugLevel()) {
            case 1:
                debugLevel = "warning";
                break;
            case 2:
                debugLevel = "message";
                break;
            default:
                debugLevel = "error";
                break;
        }

        updateFederationConfig(context.getKeystorePath(), context.getKeystoreAlias(), debugLevel);

        // Both files receive the same keystore password.
        writeStringToFile(FILE_KEYPASS, context.getKeystorePassword());
        writeStringToFile(FILE_STOREPASS, context.getKeystorePassword());

        // Printed only when every step above has completed without an exception.
        m_report.println("\nIFS configuration created/updated successfully");
    }

    /**
     * Creates or updates the SP file from the context and returns it.
     *
     * @param context
     * 			the IFS context
     * @return the IFS SP file
     * @throws ConfigurationException
     * 			Throws a configuration exception
     */
    public IfsSpFile getSpMetaData(IfsContext context) throws ConfigurationException {
        // Only sp.xml is regenerated; the other files in the directory are left as they are before
        // IfsSpFile reads it.
        updateSp(context.getRelyingPartyID(), context.getApplicationUrl(), context.getSpCertificate());

        return new IfsSpFile(m_configurationDir);
    }


//--------------------------------------------------------------------------
// Private methods
//--------------------------------------------------------------------------


    /**
     * Get the IDP entity ID from the IDP file.
     *
     * @return the entity ID
     */
    private String getEntityIdFromIdp() throws ConfigurationException {
        // Parses the written idp.xml and takes the entityID attribute of its root
        // EntityDescriptor.
        XmlDoc idp = XmlDoc.parseFrom(new File(m_configurationDir, FILE_IDP));
        return idp.getAttribute("/EntityDescriptor/@entityID");
    }

    private void updateIdpExtended(String entityId) throws ConfigurationException {
        File idpExtendedFile = new File(m_configurationDir, FILE_IDP_EXTENDED);
        // copyURLToFile overwrites the destination, so each update starts from the template and
        // earlier edits to the file are lost.
        createFromTemplate(idpExtendedFile, FILE_IDP_EXTENDED);

        XmlDoc idpExtendedXml = XmlDoc.parseFrom(idpExtendedFile);
        // /EntityConfig/@entityID : EntityID of the IDP
        idpExtendedXml.setAttribute("/EntityConfig/@entityID", entityId);
        idpExtendedXml.save();
    }

    /**
     * Each endpoint is the base URL plus a fixed path. A base URL ending in /app gives
     * /app/servlet/fedletSloRedirect for both redirect logout attributes, /app/fedletSloPOST for
     * POST logout and /app/servlet/consumeSAMLToken for both assertion consumer bindings.
     */
    private void updateSp(String relyingPartyID, String baseUrl, String certificate) throws ConfigurationException {
        File spFile = new File(m_configurationDir, FILE_SP);
        createFromTemplate(spFile, FILE_SP);

        XmlDoc spXml = XmlDoc.parseFrom(spFile);
        // /EntityDescriptor/@entityID : App-Level EntityID of the SP.
        spXml.setAttribute("/EntityDescriptor/@entityID", relyingPartyID);
        // /EntityDescriptor/SPSSODescriptor/SingleLogoutService@Binding=urn:oasis:names:tc:
        // SAML:2.0:bindings:HTTP-Redirect"/@Location :
        spXml.setAttribute(
                "/EntityDescriptor/SPSSODescriptor/SingleLogoutService[@Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect']/@Location",
                baseUrl + "/servlet/fedletSloRedirect");
        // /EntityDescriptor/SPSSODescriptor/SingleLogoutService@Binding=urn:oasis:names:tc:
        // SAML:2.0:bindings:HTTP-Redirect"/@ResponseLocation :
        spXml.setAttribute("/EntityDescriptor/SPSSODescriptor/SingleLogoutService[@Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect']/@ResponseLocation",
                baseUrl + "/servlet/fedletSloRedirect");
        // /EntityDescriptor/SPSSODescriptor/SingleLogoutService@Binding=urn:oasis:names:tc:
        // SAML:2.0:bindings:HTTP-POST"/@Location :
        spXml.setAttribute("/EntityDescriptor/SPSSODescriptor/SingleLogoutService[@Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST']/@Location",
                baseUrl + "/fedletSloPOST");
        // /EntityDescriptor/SPSSODescriptor/SingleLogoutService@Binding=urn:oasis:names:tc:
        // SAML:2.0:bindings:HTTP-POST"/@ResponseLocation :
        spXml.setAttribute("/EntityDescriptor/SPSSODescriptor/SingleLogoutService[@Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST']/@ResponseLocation",
                baseUrl + "/fedletSloPOST");
        // /EntityDescriptor/SPSSODescriptor/SingleLogoutService@Binding=urn:oasis:names:tc:
        // SAML:2.0:bindings:SOAP"/@Location :
        spXml.setAttribute("/EntityDescriptor/SPSSODescriptor/SingleLogoutService[@Binding='urn:oasis:names:tc:SAML:2.0:bindings:SOAP']/@Location",
                baseUrl + "/servlet/fedletSloSoap");
        // /EntityDescriptor/SPSSODescriptor/AssertionConsumerService@Binding=urn:oasis:names:
        // tc:SAML:2.0:bindings:HTTP-POST"/@Location
        spXml.setAttribute("/EntityDescriptor/SPSSODescriptor/AssertionConsumerService[@Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST']/@Location",
                baseUrl + "/servlet/consumeSAMLToken");
        // /EntityDescriptor/SPSSODescriptor/AssertionConsumerService@Binding=urn:oasis:names:
        // tc:SAML:2.0:bindings:HTTP-Artifact"/@Location
        spXml.setAttribute("/EntityDescriptor/SPSSODescriptor/AssertionConsumerService[@Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact']/@Location",
                baseUrl + "/servlet/consumeSAMLToken");

        // An empty certificate leaves the key descriptors from the template untouched; otherwise
        // the same certificate is written for both signing and encryption.
        if (!certificate.isEmpty()) {
            updateKeyDescriptor(spXml, "signing", certificate, false);
            updateKeyDescriptor(spXml, "encryption", certificate, true);
        }

        spXml.save();
    }

    private void updateKeyDescriptor(XmlDoc doc, String usage, String certificate, boolean doEncryptionMethod)
            throws ConfigurationException
    {
        // Selects the KeyDescriptor whose use attribute equals usage, e.g.
        // KeyDescriptor[@use='signing'].
        String path = "/EntityDescriptor/SPSSODescriptor/KeyDescriptor[@use='" + usage + "']";
        Element keyDescriptor = doc.getElementNode(path);
        // A template without this descriptor fails with an unchecked IllegalStateException, not a
        // ConfigurationException.
        if (keyDescriptor == null) {
            throw new IllegalStateException("Not found: " + path);
        }
        Element certificateNode = doc.getElementNode(path + "/KeyInfo/X509Data/X509Certificate");
        // Replaces the whole text of the X509Certificate element with the given certificate
        // string.
        certificateNode.setTextContent(certificate);
    }

    private void updateSpExtended(String relyingPartyID, String baseUrl, String keystoreAlias) throws ConfigurationException {
        File spExtendedFile = new File(m_configurationDir, FILE_SP_EXTENDED);
        createFromTemplate(spExtendedFile, FILE_SP_EXTENDED);

        XmlDoc spExtendedXml = XmlDoc.parseFrom(spExtendedFile);
        // /EntityConfig/@entityID : App-Level EntityID of the SP.
        spExtendedXml.setAttribute("/EntityConfig/@entityID", relyingPartyID);
        // The one keystore alias serves as both the signing and the encryption certificate alias.
        spExtendedXml.setElement("/EntityConfig/SPSSOConfig/Attribute[@name='signingCertAlias']/Value", keystoreAlias);
        spExtendedXml.setElement(
                "/EntityConfig/SPSSOConfig/Attribute[@name='encryptionCertAlias']/Value",
                keystoreAlias);
        spExtendedXml.setElement("/EntityConfig/SPSSOConfig/Attribute[@name='appLogoutUrl']/Value", baseUrl
                + "/fedletSloPOST");

        spExtendedXml.save();
    }

    private void updateFedletCot(String entityID, String relyingPartyID) throws ConfigurationException {
        File fedletCotFile = new File(m_configurationDir, FILE_FEDLET_COT);
        createFromTemplate(fedletCotFile, FILE_FEDLET_COT);

        PropertiesFile fedletCotProperties = PropertiesFile.loadFrom(fedletCotFile);
        // Trusted providers are the IDP and this SP as a comma-separated pair, e.g. idp-id, rp-id.
        fedletCotProperties.setProperty("sun-fm-trusted-providers", entityID + ", " + relyingPartyID);
        fedletCotProperties.save();
    }


    private void updateFederationConfig(String keystorePath, String keystoreAlias, String debugLevel) throws ConfigurationException {
        File federationConfigPropertiesFile = new File(m_configurationDir, FILE_FEDERATION_CONFIG);
        createFromTemplate(federationConfigPropertiesFile, FILE_FEDERATION_CONFIG);

        PropertiesFile federationConfigProperties = PropertiesFile.loadFrom(federationConfigPropertiesFile);

        // The debug level comes from the mapping in build; the keystore path and alias feed the
        // XML signature settings.
        federationConfigProperties.setProperty("com.iplanet.services.debug.level", debugLevel);
        federationConfigProperties.setProperty("com.sun.identity.saml.xmlsig.keystore", keystorePath);
        federationConfigProperties.setProperty("com.sun.identity.saml.xmlsig.certalias", keystoreAlias);

        federationConfigProperties.save();
    }

    private void writeStringToFile(String filename, String data) throws ConfigurationException {
        try {
            // Overwrites any existing file; this overload encodes with the platform default
            // charset.
            FileUtils.writeStringToFile(new File(m_configurationDir, filename), data);
        } catch (IOException e) {
            // IO errors are wrapped in ConfigurationException, as in the other helpers.
            throw new ConfigurationException(e);
        }
    }

    private void createFromTemplate(File destination, String filename) throws ConfigurationException {
        try {
            // A path without a leading slash is looked up relative to this class's package, under
            // ce or onprem.
            URL resourceUrl = getClass().getResource(m_subdir + filename);
            FileUtils.copyURLToFile(resourceUrl, destination);
        } catch (IOException e) {
            throw new ConfigurationException(e);
        }
    }

    /** Facilitates Java properties file manipulation. */
    private static class PropertiesFile {

//--------------------------------------------------------------------------
// attributes
//--------------------------------------------------------------------------

        private final File m_file;
        /**
         * Holds the loaded key-value pairs; setProperty changes only memory until save writes
         * them.
         */
        private final Properties m_properties;


//--------------------------------------------------------------------------
// public constructor
//--------------------------------------------------------------------------


        /**
         * Loads the specified file.
         *
         * @param propsFile
         *            a properties file
         * @return an object reference to the loaded file
         * @throws ConfigurationException
         *             if a processing error occurs
         */
        public static PropertiesFile loadFrom(File propsFile) throws ConfigurationException {
            // Loading happens in the constructor, so a missing or unreadable file fails here with
            // a ConfigurationException.
            return new PropertiesFile(propsFile);
        }


//--------------------------------------------------------------------------
// public method
//--------------------------------------------------------------------------


        /** Saves this properties file. */
        public void save() throws ConfigurationException {
            // Rewrites the whole file: Properties.store emits a timestamp comment and its own key
            // order, so comments and ordering from the template are not kept.
            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(m_file);
                m_properties.store(stream, null);
            } catch (IOException e) {
                throw new ConfigurationException(e);
            } finally {
                IOUtils.closeQuietly(stream);
            }
        }

        /**
         * Sets the specified property key to the specified value. The value may be an empty string
         * (but not {@code null}, as per {@link Properties#setProperty(String, String)}).
         *
         * @param propertyKey
         *            a NN key
         * @param value
         *            the value to set for <tt>propertyKey</tt>
         */
        public void setProperty(String propertyKey, String value) {
            m_properties.setProperty(propertyKey, value);
        }

        /* *****************************************************************
         * constructor
         * *****************************************************************/

        private PropertiesFile(File file) throws ConfigurationException {
            // Reads the file at once; the stream is closed in finally whether or not loading
            // succeeds.
            m_file = file;
            m_properties = new Properties();
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(m_file);
                m_properties.load(stream);
            } catch (IOException e) {
                throw new ConfigurationException(e);
            } finally {
                IOUtils.closeQuietly(stream);
            }
        }
    }
}
