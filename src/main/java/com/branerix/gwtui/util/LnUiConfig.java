/*
 * Command-line tool that creates or updates the web UI's configuration files: SAML fedlet metadata
 * and keys, attribute/provisioning service settings, multi-tenant cloud setup and a Tomcat context
 * file. main parses the options, builds one LnUiConfig holding the parsed command line and working
 * directories, and runs only the first command flag it finds. Each handleCmd method resolves its
 * input files and the configuration directory, stores that directory in m_configDir (and
 * m_fedletConfDir for fedlet work), then calls private helpers that read, change and save
 * webuiProperties.xml or write property files. Helpers that build paths from these two fields
 * depend on them having been set first in the same command run. Most configuration save errors are
 * logged rather than thrown, while missing options or files raise exceptions that main logs.
 */
package com.branerix.gwtui.util;

import com.branerix.gwtui.server.AuthenticationType;
import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.admin.session.IfsAttributeService;
import com.branerix.gwtui.server.config.AttributeServiceSettings;
import com.branerix.gwtui.server.config.ClientServiceSettings;
import com.branerix.gwtui.server.config.Environment;
import com.branerix.gwtui.server.config.LogicalId;
import com.branerix.gwtui.server.config.LogicalIdAccessor;
import com.branerix.gwtui.server.config.LoginSettings;
import com.branerix.gwtui.server.config.ProvisioningApiSettings;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.ifs.AttrServiceFactory;
import com.branerix.gwtui.server.ifs.AttrServiceProperties;
import com.branerix.gwtui.server.ifs.HasAttrServiceConfig;
import com.branerix.gwtui.server.ifs.IfsConfigurationBuilder;
import com.branerix.gwtui.server.ifs.IfsContext;
import com.branerix.gwtui.server.ifs.IfsIdpProperties;
import com.branerix.gwtui.server.ifs.IfsSpFile;
import com.branerix.gwtui.server.ifs.IfsSpProperties;
import com.branerix.gwtui.server.ifs.IfsWsConsumer;
import com.branerix.gwtui.server.ifs.SamlXmlSigningKeystore;
import com.branerix.gwtui.server.ifs.WebserviceException;
import com.branerix.gwtui.server.log.Log4jPath;
import com.branerix.gwtui.server.log.Log4jXmlDoc;
import com.branerix.gwtui.server.log.LogConfigurator;
import com.branerix.gwtui.server.util.CookieProperties;
import com.branerix.gwtui.server.util.HostUtil;
import com.branerix.gwtui.server.util.TaskRunner;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.KeyGenerator;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;

/**
 * Utilities for managing LN UI configuration
 */
public class LnUiConfig
{

    /**
     * When given together with a command flag, this option makes that command print its own usage
     * text and return without doing any work.
     */
    private static final String OPT_HELP = "help";

    // Command options
    private static final String CMD_FEDLET = "fedlet";
    /**
     * Command flags take no argument; when several are given, main runs only the first one in its
     * fixed dispatch order.
     */
    private static final String CMD_ATTRSVC = "attr";
    private static final String CMD_VERSION = "version";
    private static final String CMD_MTINIT = "mtinit";
    private static final String CMD_MTPROV = "mtprov";
    private static final String CMD_MTIONAPI = "mtionapi";
    private static final String CMD_CONTEXT = "context";

    // Other options
    private static final String OPT_DIR = "dir";
    /**
     * Used both as a required file option and, via getOptionDescription, as the key for help text,
     * so each name here must also be registered in main's Options.
     */
    private static final String OPT_CONFIG_XML = "config";
    private static final String OPT_LNUI_PROPS = "props";
    private static final String OPT_IDP_PROPS = "idp";
    private static final String OPT_ATTR_PROPS = "service";
    private static final String OPT_MTCLOUD = "mtcloud";
    private static final String OPT_FARMTENANT = "farmtenant";
    private static final String OPT_LNHOST = "lnhost";
    private static final String OPT_LNPORT = "lnport";
    private static final String OPT_LNUSER = "lnuser";
    private static final String OPT_BSE = "bse";
    private static final String OPT_LOGICALID = "logicalid";
    private static final String OPT_FORCE = "force";
    private static final String OPT_DOCBASE = "docbase";
    private static final String OPT_CONFIGPATH = "configpath";
    private static final String OPT_PARENTS = "parents";
    private static final String OPT_TOKENSVC = "tokenservice";
    private static final String OPT_FILEOUT = "fileout";

    /**
     * The value of this option is replaced by asterisks when main writes the command line to the
     * debug log.
     */
    private static final String OPT_USER = "user";
    private static final String OPT_PASS = "pass";
    private static final String OPT_TENANT = "tenant";

    /**
     * Name of the environment and logical ID binding shared by mtinit, mtprov and
     * createCSPProperties; mtprov fails unless mtinit (or an earlier edit) has already created an
     * environment with this name.
     */
    private static final String MT_ENVIRONMENT_NAME = "landlord";

    //------------------------------------------------------------------------

    private File m_configDir;
    /**
     * Directory "fedlet/conf" under the chosen configuration directory; null until
     * setFedletConfigFrom runs, and used by the fedlet helpers and createSpProperties to place
     * metadata and keystores.
     */
    private File m_fedletConfDir;

    /**
     * True when -mtcloud was given; the fedlet path then uses the CE configuration builder, and
     * the config-service path refuses to run.
     */
    private final boolean m_mtCloud;
    private final File m_currentDir;
    /**
     * Directory from -dir, or null when the option is absent; getConfigDir skips null entries, so
     * a missing -dir falls through to the next candidate directory.
     */
    private final File m_passedDir;
    private final Options m_options;
    /**
     * Parsed command line; each handler reads its own options from here rather than receiving them
     * as parameters.
     */
    private final CommandLine m_cmdLine;

    //------------------------------------------------------------------------

    private static final Logger LOG;
    /**
     * Runs once when the class loads, before LOG is created or anything in this class logs, so
     * every run of the tool starts its debug output in a fresh rolled-over file.
     */
    static
    {
        // start a new debug log file for each run
        final Logger rootLogger = Logger.getRootLogger();
        // Rolls over only when the root logger has an appender named "debug" and it is a
        // RollingFileAppender; any other setup is left unchanged.
        if (rootLogger != null) {
            final Appender appender = rootLogger.getAppender("debug");
            if (appender instanceof RollingFileAppender) {
                ((RollingFileAppender)appender).rollOver();
            }
        }
        // Obtained after the rollover so that the first message of this run lands in the new file.
        LOG = Logger.getLogger(LnUiConfig.class);
    }

    //------------------------------------------------------------------------
    // Implementation
    //------------------------------------------------------------------------

    private void setConfigDir(File configDir)
    {
        // Must be called before updateConfigFromProperties or getProvServiceVersion, because they
        // build the webuiProperties.xml path from this field.
        m_configDir = configDir;
    }

    /**
     * Collects text written by service and builder classes through a PrintWriter and sends it to
     * the logger line by line only when close is called, so nothing is logged before then.
     */
    private static class LoggingWriter implements Closeable
    {
        private final Logger m_logger;
        /**
         * In-memory buffer; everything printed is kept until close, so output grows with the
         * volume written during one operation.
         */
        private final Writer m_writer = new StringWriter();
        private final PrintWriter m_printWriter = new PrintWriter(m_writer);

        LoggingWriter(Logger logger)
        {
            m_logger = logger;
        }

        /**
         * Callers hand this PrintWriter to other components; writing to it after close has no
         * effect on the log.
         */
        public PrintWriter getPrintWriter()
        {
            return m_printWriter;
        }

        @Override
        public void close()
        {
            // Closes the PrintWriter first so any buffered text is flushed into the StringWriter
            // before it is split.
            m_printWriter.close();
            // Splitting on runs of CR and LF turns Windows and Unix line endings, and blank lines
            // between them, into a single break, e.g. "a\r\n\r\nb" gives "a" and "b".
            for (String line : m_writer.toString().split("[\r\n]+")) {
                // A leading line break yields an empty first element from split, which is skipped
                // here so no empty info line is logged.
                if (line.isEmpty()) {
                    continue;
                }
                m_logger.info(line);
            }
        }

    }

    //------------------------------------------------------------------------

    private static class FedletProperties
    {
        /**
         * Values filled by read from the SP properties file; they stay null (and false) until read
         * has completed.
         */
        private String m_spEntID;
        private String m_spBaseURL;
        private boolean m_spSignRequests;

        public void read(File file) throws IOException
        {
            final Properties properties = new Properties();
            // The reader is closed by try-with-resources even if load fails; an IOException from
            // opening or loading propagates to the caller.
            try (FileReader reader = new FileReader(file)) {
                properties.load(reader);
            }
            m_spEntID = getProperty(properties, "sp.entity.id");
            m_spBaseURL = getProperty(properties, "sp.base.url");
            // Boolean.valueOf yields true only for "true" in any letter case; any other value,
            // such as "yes" or "1", turns request signing off.
            m_spSignRequests = Boolean.valueOf(getProperty(properties, "sp.sign.requests"));
        }

        private static String getProperty(Properties properties, String name)
        {
            // Every key read through here is mandatory: a missing key aborts read with
            // IllegalArgumentException, while an empty value is accepted as-is.
            final String value = properties.getProperty(name);
            if (value == null) {
                throw new IllegalArgumentException("Property not found: " + name);

            }
            return value;
        }

        public String getSpEntID()
        {
            return m_spEntID;
        }

        public String getSpBaseURL()
        {
            return m_spBaseURL;
        }

        public boolean isSpSignRequests()
        {
            return m_spSignRequests;
        }

    }

    //------------------------------------------------------------------------

    /** updates Fedlet from LN UI configuration */
    private IfsContext updateFedletFromConfigService(File config, boolean force)
        throws WebserviceException, IOException, ConfigurationException,
        CertificateEncodingException
    {
        // Fails before touching any file when -mtcloud was given.
        if (m_mtCloud) {
            throw new IllegalStateException("Not supported for Multi-Tenant Cloud");
        }

        // Reads the given configuration XML; its login settings supply the application name,
        // description, HTTPS port and the web service URL used below.
        final WebuiProperties webuiProperties = new WebuiProperties(config);
        final LoginSettings loginSettings = webuiProperties.getLoginSettings();
        // Creates or reuses the signing key pair in m_fedletConfDir, so setFedletConfigFrom must
        // have run before this; force makes createKeyPair generate a new pair.
        final IfsContext ifsContext = createFedletContext(loginSettings,
            new SamlXmlSigningKeystore(m_fedletConfDir), force);

        // Get IFS fedlet configuration from the IFS configuration service
        // and update local files. The collected output is logged when done.
        final LoggingWriter loggingWriter = new LoggingWriter(LOG);
        // The finally block ensures the collected consumer and builder output is logged even when
        // the web service call or build throws.
        try {
            final IfsWsConsumer consumer = new IfsWsConsumer(
                loginSettings.getIfsWebService(),
                loggingWriter.getPrintWriter());

            // When an application of this name is already registered, nothing is registered or
            // written locally; only errors are logged and the context is still returned to the
            // caller.
            if (consumer.isApplicationPresent(ifsContext.getName())) {
                LOG.error("IFS configuration already present for application: "
                    + ifsContext.getName());
                LOG.error("You must first remove this application in the IFS Administration or Xi Platform Manager");
            } else {
                // Registers the context with the web service first; the local fedlet files are
                // built only after execute returns without throwing.
                consumer.execute(ifsContext);
                LOG.info("Updating IFS configuration in directory " + m_fedletConfDir);
                // This path always uses the on-premises builder, matching the multi-tenant check
                // at the top of the method.
                IfsConfigurationBuilder.getInstanceForOnPrem(m_fedletConfDir,
                    loggingWriter.getPrintWriter()).build(ifsContext);
            }
        } finally {
            loggingWriter.close();
        }

        // Returned in both branches so the caller can copy the cookie settings it carries into the
        // configuration file.
        return ifsContext;
    }

    //------------------------------------------------------------------------

    /** retrieves the endpoint URL of the IFS Provisioning Service into the properties */
    private void updatePropertiesFromConfigService(File config, final AttrServiceProperties properties)
        throws ConfigurationException, IOException
    {
        // Only the login settings' web service URL is taken from the configuration; the endpoint
        // itself is looked up through the task.
        final WebuiProperties webuiProperties = new WebuiProperties(config);
        final String ifsWebService = webuiProperties.getLoginSettings().getIfsWebService();
        final IfsAttributeService.IfsGetEndpointTask task = new IfsAttributeService.IfsGetEndpointTask(ifsWebService);
        // The callback stores the endpoint in properties only on success; failure is detected by
        // the hasError check after runNow returns.
        task.runNow(new TaskRunner.Callback()
        {
            public void onSuccess()
            {
                LOG.info("Retrieved endpoint URL of IFS Provisioning Service");
                properties.setEditableEndpoint(task.getProvSvcEndpointURL());
            }
        });
        // Turns a task failure into an IOException so handleCmdAttr stops before saving an
        // incomplete configuration.
        if (task.hasError()) {
            throw new IOException(task.getError());
        }
    }

    //------------------------------------------------------------------------

    /** updates Fedlet from the SP and IDP properties */
    private IfsContext updateFedletFromProperties(FedletProperties fedletProperties,
        IfsIdpProperties idpProperties, boolean force)
        throws IOException, ConfigurationException, CertificateEncodingException
    {
        // Builds the context from the SP properties file rather than the configuration XML,
        // reusing or forcing the key pair in m_fedletConfDir.
        final IfsContext ifsContext = createFedletContext(fedletProperties,
            new SamlXmlSigningKeystore(m_fedletConfDir), force);

        // IDP metadata is optional; without an IDP properties file the builder receives a context
        // with no IDP content.
        if (idpProperties != null) {
            ifsContext.setIdpContent(idpProperties.getMetadataXml());
        }

        final LoggingWriter loggingWriter = new LoggingWriter(LOG);
        try {
            LOG.info("Updating IFS configuration in directory " + m_fedletConfDir);
            final IfsConfigurationBuilder builder;
            // The builder variant follows -mtcloud: CE for multi-tenant cloud, on-premises
            // otherwise; both write into m_fedletConfDir.
            if (m_mtCloud) {
                builder = IfsConfigurationBuilder.getInstanceForCE(m_fedletConfDir,
                    loggingWriter.getPrintWriter());
            } else {
                builder = IfsConfigurationBuilder.getInstanceForOnPrem(m_fedletConfDir,
                    loggingWriter.getPrintWriter());
            }
            // Build output goes to the LoggingWriter and is logged as a block when the finally
            // clause closes it.
            builder.build(ifsContext);
        } finally {
            loggingWriter.close();
        }

        return ifsContext;
    }

    //------------------------------------------------------------------------

    private void createSpProperties(File targetDir, FedletProperties fedletProperties,
        IfsContext ifsContext)
    {
        // Writes sp.properties into targetDir (the current directory when called from
        // handleCmdFedlet); any IOException is logged, not thrown, so the command still finishes.
        final IfsSpProperties spProperties = new IfsSpProperties();
        final File file = new File(targetDir, "sp.properties");
        try {
            spProperties.setLoginUrl(fedletProperties.getSpBaseURL() + "/servlet/fslogin");
            spProperties.setLogoutUrl(fedletProperties.getSpBaseURL() + "/fedletSloPOST");
            spProperties.setEntityId(fedletProperties.getSpEntID());
            spProperties.setName(getNameFromUrl(fedletProperties.getSpBaseURL()));
            // The certificate is empty when the SP properties disable request signing, because
            // createFedletContext cleared it.
            spProperties.setCertificate(ifsContext.getSpCertificate());
            // Points to the SP metadata file inside m_fedletConfDir, which the builder has just
            // written.
            spProperties.setMetadata(new IfsSpFile(m_fedletConfDir).getFile());
            spProperties.persist(file);
            LOG.info("SP properties saved to " + file.getAbsolutePath());
        } catch (IOException ex) {
            LOG.error("Error saving SP properties to file " + file.getAbsolutePath(), ex);
        }
    }

    //------------------------------------------------------------------------

    private void updateConfigFromContext(File config, IfsContext ifsContext)
    {
        // Only contexts carrying a user activity cookie change the configuration; otherwise the
        // file is left untouched.
        final CookieProperties lastActivityCookie = ifsContext.getUserActivityCookie();
        if (lastActivityCookie == null) {
            return;
        }

        try {
            final WebuiProperties webuiProperties = new WebuiProperties(config);
            final LoginSettings loginSettings = webuiProperties.getLoginSettings();
            // Copies the cookie name and domain into the login settings, then saves the whole
            // configuration back to the same file it was read from.
            loginSettings.setIfsCookieName(lastActivityCookie.getName());
            loginSettings.setIfsCookieDomain(lastActivityCookie.getDomain());
            webuiProperties.save(config);
            LOG.info("Updated for IFS SSO: " + config.getAbsolutePath());
        } catch (ConfigurationException e) {
            LOG.error("Error saving configuration to file " + config.getAbsolutePath(), e);
        }
    }

    //------------------------------------------------------------------------

    /** updates 'webuiProperties.xml' file */
    private void updateConfigFromProperties(FedletProperties fedletProperties,
        IfsIdpProperties idpProperties)
    {
        // Path is derived from m_configDir, so setConfigDir must have run; the file is read,
        // changed and written back in place.
        final File ifsProps = new File(m_configDir, "webuiProperties.xml");
        try {
            final WebuiProperties webuiProperties = new WebuiProperties(ifsProps);
            final LoginSettings loginSettings = webuiProperties.getLoginSettings();
            // Switches the login mode to SSO_ADFS and points the application URL at the SP base
            // URL from the properties file.
            loginSettings.setAuthenticationType(AuthenticationType.SSO_ADFS);
            loginSettings.setApplicationUrl(fedletProperties.getSpBaseURL());
            loginSettings.setHttpsPort(getHttpsFromUrl(fedletProperties.getSpBaseURL()));

            // Cookie and clickjacking settings are taken from the IDP properties only when that
            // file was given; otherwise their existing values are kept.
            if (idpProperties != null) {
                loginSettings.setIfsCookieName(idpProperties.getLastActivityCookieName());
                loginSettings.setIfsCookieDomain(idpProperties.getLastActivityDomainName());
                // Enables clickjacking prevention with the portal URL from the IDP properties.
                webuiProperties.getClickjackingPreventionSettings().setClickJackingPrevention(
                    idpProperties.getMinglePortalUrl(), true);
            }

            webuiProperties.save(ifsProps);
            LOG.info("Updated for IFS SSO: " + ifsProps.getAbsolutePath());
        } catch (ConfigurationException e) {
            LOG.error("Error saving configuration to file " + ifsProps.getAbsolutePath(), e);
        }
    }

    /** gets IFS Provisioning service version */
    private void getProvServiceVersion(final String username, final String password,
        final String tenantId)
    {
        // Reads webuiProperties.xml from m_configDir, so handleCmdVersion sets that directory
        // first; this method only logs the version or an error and never throws.
        final File ifsProps = new File(m_configDir, "webuiProperties.xml");
        try {
            // A non-blank tenant ID selects the multi-tenant client variant of the factory; an
            // empty value, which getOptionValue returns when -tenant is absent, selects the other.
            final AttrServiceFactory asfactory = AttrServiceFactory.getInstance(
                StringUtils.isNotBlank(tenantId));
            final WebuiProperties webuiProperties = new WebuiProperties(ifsProps);
            final AttributeServiceSettings storedConfig = webuiProperties.getAttrServiceSettings();
            // Stored settings are used as-is except for user and password, which the command-line
            // values override when they are not blank.
            final HasAttrServiceConfig currentConfig = getCurrentConfiguration(
                storedConfig, username, password);
            // The tenant ID is passed through even when empty.
            final String version = asfactory.getProvisioningClient(currentConfig).getVersion(tenantId);
            LOG.info("Version of IFS Provisioning Service: " + version);
        } catch (ConfigurationException e) {
            // Configuration and web service failures are logged with their stack traces and the
            // command ends normally.
            LOG.error("Error using configuration file " + ifsProps.getAbsolutePath(), e);
        } catch (WebserviceException e) {
            LOG.error("Error getting web service version", e);
        }
    }

    //------------------------------------------------------------------------

    /** updates 'webuiProperties.xml' file */
    private void updateConfigFromProperties(final HasAttrServiceConfig properties)
    {
        // Overwrites all five attribute service settings, including the password, with the values
        // gathered by handleCmdAttr, then saves the file in place.
        final File ifsProps = new File(m_configDir, "webuiProperties.xml");
        try {
            final WebuiProperties webuiProperties = new WebuiProperties(ifsProps);
            final AttributeServiceSettings attrServiceSettings = webuiProperties.getAttrServiceSettings();
            // Any value that is null or empty in the properties replaces the stored value, so no
            // field keeps its earlier setting.
            attrServiceSettings.setEndpoint(properties.getEndpoint());
            attrServiceSettings.setEditableEndpoint(properties.getEditableEndpoint());
            attrServiceSettings.setClientKeystore(properties.getClientKeystore());
            // The password always comes from the required -pass option, since handleCmdAttr sets
            // it on the properties before calling this.
            attrServiceSettings.setPassword(properties.getPassword());
            attrServiceSettings.setUser(properties.getUser());

            webuiProperties.save(ifsProps);
            LOG.info("Updated for IFS Attribute/Provisioning service: " + ifsProps.getAbsolutePath());
        } catch (ConfigurationException e) {
            LOG.error("Error saving configuration to file " + ifsProps.getAbsolutePath(), e);
        }
    }

    //------------------------------------------------------------------------

    public static void main(String[] args)
    {
        // define the command line options
        final Options options = new Options();
        // Every option name used by the handlers and help texts must be registered here;
        // getOptionDescription would fail for a name missing from this set.
        options.addOption(OPT_HELP, false, "show this help");
        options.addOption(CMD_FEDLET, false, "Create/update fedlet metadata and configuration for IFS SSO");
        options.addOption(CMD_ATTRSVC, false, "Create/update configuration for IFS Attribute/Provisioning Service");
        options.addOption(CMD_VERSION, false, "Show version of IFS Provisioning Service");
        options.addOption(CMD_MTINIT, false, "Create/update initial configuration for a Multi-Tenant Cloud deployment");
        options.addOption(CMD_MTPROV, false, "Configure Multi-Tenant provisioning service");
        options.addOption(CMD_MTIONAPI, false, "Configure ION-API Endpoint");
        options.addOption(CMD_CONTEXT, false, "Create/update Tomcat context file");
        options.addOption(OPT_DIR, true, "affected configuration directory");
        options.addOption(OPT_CONFIG_XML, true, "LN UI configuration XML file");
        options.addOption(OPT_LNUI_PROPS, true, "LN UI properties file to process");
        options.addOption(OPT_IDP_PROPS, true, "IDP properties file to process");
        options.addOption(OPT_ATTR_PROPS, true, "IFS Attribute/Provisioning Service properties file");
        options.addOption(OPT_MTCLOUD, false, "generate for Multi-Tenant Cloud");
        options.addOption(OPT_USER, true, "IFS user");
        options.addOption(OPT_PASS, true, "password");
        options.addOption(OPT_TENANT, true, "Tenant ID");
        options.addOption(OPT_LNHOST, true, "DNS hostname of the ELB for the LN backend");
        options.addOption(OPT_LNPORT, true, "TCP/IP port number on the ELB for the LN backend");
        options.addOption(OPT_LNUSER, true, "LN Landlord user");
        options.addOption(OPT_BSE, true, "The LN landlord BSE path");
        options.addOption(OPT_LOGICALID, true, "The Logical ID of the LN UI application inside Ming.le");
        options.addOption(OPT_FARMTENANT, true, "Farm Tenant ID");
        options.addOption(OPT_FORCE, false, "Force generation of a new secret value or keypair");
        options.addOption(OPT_DOCBASE, true, "Web Application installation directory");
        options.addOption(OPT_CONFIGPATH, true, "Web Application configuration directory");
        options.addOption(OPT_PARENTS, true, "Workbench IFrame ancestor URL(s)");
        options.addOption(OPT_TOKENSVC, true, "ES Token Service base URL");
        options.addOption(OPT_FILEOUT, true, "Context XML output file path");

        try {
            final CommandLineParser parser = new DefaultParser();
            // Unknown options or a missing option argument make parse throw, which the catch at
            // the bottom logs as an error.
            final CommandLine line = parser.parse(options, args);

            // With no arguments at all the general usage text is printed instead of running a
            // command.
            if (args.length == 0) {
                printUsage(options);
                return;
            }

            // log all parameters
            final StringBuilder cmdLine = new StringBuilder();
            // Rebuilds the command line for the debug log; only options with an argument show a
            // value, and the -pass value is written as asterisks.
            for (Option option : line.getOptions()) {
                cmdLine.append(" -").append(option.getOpt());
                if (option.hasArg()) {
                    cmdLine.append(" ").append(OPT_PASS.equals(option.getOpt()) ? "********" : option.getValue());
                }
            }
            LOG.debug("Command line: " + cmdLine.toString());

            // Absolute, normalized working directory, e.g. "/opt/app/." becomes "/opt/app"; used
            // as the last fallback configuration directory and as the output location for
            // sp.properties.
            final File currentDir = new File(Paths.get(".").toAbsolutePath().normalize().toString());
            final File targetDir;
            // Without -dir the target stays null, and getConfigDir then skips it in favour of
            // later candidates.
            if (line.hasOption(OPT_DIR)) {
                targetDir = new File(line.getOptionValue(OPT_DIR));
            } else {
                targetDir = null;
            }

            // One instance serves exactly one command; the if/else chain runs the first command
            // flag found in this order: fedlet, attr, version, mtinit, mtprov, mtionapi, context.
            final LnUiConfig program = new LnUiConfig(currentDir, targetDir, options, line);
            // run the requested command
            if (line.hasOption(CMD_FEDLET)) {
                // Handler exceptions propagate to the catch below rather than stopping the JVM
                // with a stack trace.
                program.handleCmdFedlet();
            } else if (line.hasOption(CMD_ATTRSVC)) {
                program.handleCmdAttr();
            } else if (line.hasOption(CMD_VERSION)) {
                program.handleCmdVersion();
            } else if (line.hasOption(CMD_MTINIT)) {
                program.handleCmdMTInit();
            } else if (line.hasOption(CMD_MTPROV)) {
                program.handleCmdMTProv();
            } else if (line.hasOption(CMD_MTIONAPI)) {
                program.handleCmdMTIonApi();
            } else if (line.hasOption(CMD_CONTEXT)) {
                program.handleCmdContext();
            } else {
                // Reached when arguments were given but none of them is a command flag.
                printUsage(options);
            }
        } catch (Exception ex) {
            // The full stack trace goes to the debug log, while only the message is shown at error
            // level, and the program then ends normally.
            LOG.debug(ex.getMessage(), ex);
            LOG.error(ex.getMessage());
        }
    }

    /**
     * Two modes: with -config the fedlet is registered through the web service named in that XML
     * and the cookie settings are copied back; otherwise the SP properties file (with an optional
     * IDP file) drives a local build, updates webuiProperties.xml and writes sp.properties.
     */
    public void handleCmdFedlet()
        throws IOException, WebserviceException, ConfigurationException, CertificateEncodingException
    {
        // The help check comes first so that -help works without any of the command's required
        // options.
        if (m_cmdLine.hasOption(OPT_HELP)) {
            System.out.println("lnuiconfig -" + CMD_FEDLET + " [OPTION]...\n\n" + getOptionDescription(m_options, CMD_FEDLET) + "\n\n"
                + "Options:\n\n"
                + " -" + OPT_CONFIG_XML + " < file>    " + getOptionDescription(m_options, OPT_CONFIG_XML) + "\n"
                + " -" + OPT_LNUI_PROPS + " < file>     " + getOptionDescription(m_options, OPT_LNUI_PROPS) + "\n"
                + " -" + OPT_IDP_PROPS + " < file>       " + getOptionDescription(m_options, OPT_IDP_PROPS) + "\n"
                + " -" + OPT_DIR + " <directory>  " + getOptionDescription(m_options, OPT_DIR) + "\n"
                + " -" + OPT_MTCLOUD + "          " + getOptionDescription(m_options, OPT_MTCLOUD) + "\n"
                + " [-" + OPT_FORCE + ">]         " + getOptionDescription(m_options, OPT_FORCE) + "\n");
            return;
        }
        // Passed down to key pair creation; without it an existing key pair in the fedlet
        // directory is reused.
        final boolean force = m_cmdLine.hasOption(OPT_FORCE);

        final File configDir;
        // Presence of -config alone decides the mode; -props and -idp are ignored in this branch.
        if (m_cmdLine.hasOption(OPT_CONFIG_XML)) {
            // using an existing configuration XML file
            final File config = getFile(m_cmdLine, OPT_CONFIG_XML);
            // Candidate directories are tried in order: -dir, then the config file's folder, then
            // the working directory; the first non-null one must exist, and fedlet/conf is not
            // required.
            final File m_targetDir = getConfigDir(false, m_passedDir, config.getParentFile(), m_currentDir);
            setConfigDir(m_targetDir);
            // Sets m_fedletConfDir, which the key pair and the builder in
            // updateFedletFromConfigService depend on.
            setFedletConfigFrom(m_targetDir);
            // The returned context is passed on even when registration was skipped because the
            // application already existed.
            final IfsContext ifsContext = updateFedletFromConfigService(config, force);
            // Writes back only when the context carries a user activity cookie.
            updateConfigFromContext(config, ifsContext);
        } else {
            // using properties files
            final FedletProperties fedletProperties = new FedletProperties();
            // -props is required in this mode; a missing option or file throws before any
            // directory is chosen.
            fedletProperties.read(getFile(m_cmdLine, OPT_LNUI_PROPS));
            final IfsIdpProperties idpProperties;
            // With an IDP file the fedlet/conf directory does not need to exist yet; without one,
            // getConfigDir is called with required=true and insists on an existing fedlet/conf.
            if (m_cmdLine.hasOption(OPT_IDP_PROPS)) {
                idpProperties = new IfsIdpProperties();
                idpProperties.load(getFile(m_cmdLine, OPT_IDP_PROPS));
                // Candidates are -dir, then the working directory, e.g. no -dir and working
                // directory "/opt/app" gives "/opt/app".
                configDir = getConfigDir(false, m_passedDir, m_currentDir);
            } else {
                idpProperties = null;
                configDir = getConfigDir(true, m_passedDir, m_currentDir);
            }

            // Both directory fields must be set before the three steps below, which all read them.
            setConfigDir(configDir);
            setFedletConfigFrom(configDir);
            // Fedlet files are built first because createSpProperties uses the certificate and
            // metadata this step produces.
            final IfsContext ifsContext = updateFedletFromProperties(fedletProperties, idpProperties, force);
            // Writes into webuiProperties.xml inside the chosen configuration directory.
            updateConfigFromProperties(fedletProperties, idpProperties);
            // sp.properties always goes to the working directory, not the configuration directory.
            createSpProperties(m_currentDir, fedletProperties, ifsContext);
        }
    }

    /**
     * Fills AttrServiceProperties either from a properties file or from the web service plus
     * -user, always adds the required -pass, and saves them into webuiProperties.xml next to the
     * -config file.
     */
    public void handleCmdAttr()
        throws IOException, ConfigurationException
    {
        if (m_cmdLine.hasOption(OPT_HELP)) {
            System.out.println("lnuiconfig -" + CMD_ATTRSVC + " [OPTION]...\n\n" + getOptionDescription(m_options, CMD_ATTRSVC) + "\n\n"
                + "Options:\n\n"
                + " -" + OPT_CONFIG_XML + " < file>   " + getOptionDescription(m_options, OPT_CONFIG_XML) + "\n"
                + " -" + OPT_ATTR_PROPS + " < file>  " + getOptionDescription(m_options, OPT_ATTR_PROPS) + "\n"
                + " -" + OPT_PASS + " <password> " + getOptionDescription(m_options, OPT_PASS) + "\n"
                + " -" + OPT_USER + " <username> " + getOptionDescription(m_options, OPT_USER) + "\n");
            return;
        }

        // -config is required; its parent folder later becomes the configuration directory.
        final File config = getFile(m_cmdLine, OPT_CONFIG_XML);
        final AttrServiceProperties properties = new AttrServiceProperties();
        // With -service the endpoint and user come from that file; -user is not read in this case.
        if (m_cmdLine.hasOption(OPT_ATTR_PROPS)) {
            properties.load(getFile(m_cmdLine, OPT_ATTR_PROPS));
        } else {
            // Fetches the endpoint over the network, throwing IOException on failure, before the
            // required -user is checked.
            updatePropertiesFromConfigService(config, properties);
            // required=true, so a missing -user throws after the endpoint lookup has already run.
            properties.setUser(getOptionValue(m_cmdLine, OPT_USER, true));
        }
        // Required in both modes and always overrides any password loaded from the properties
        // file.
        properties.setPassword(getOptionValue(m_cmdLine, OPT_PASS, true));
        // The config file's folder always exists, so the working directory is only a fallback that
        // is never reached here.
        setConfigDir(getConfigDir(false, config.getParentFile(), m_currentDir));
        // Saves to webuiProperties.xml in that folder, which is the -config file itself only when
        // it carries that name.
        updateConfigFromProperties(properties);
    }

    /**
     * Looks up and logs the provisioning service version; -user, -pass and -tenant are optional
     * and arrive as empty strings when absent.
     */
    public void handleCmdVersion()
        throws IOException
    {
        if (m_cmdLine.hasOption(OPT_HELP)) {
            System.out.println("lnuiconfig -" + CMD_VERSION + " [OPTION]...\n\n"
                + getOptionDescription(m_options, CMD_VERSION) + "\n\n"
                + "Options:\n\n"
                + " -" + OPT_CONFIG_XML + " < file>   " + getOptionDescription(m_options, OPT_CONFIG_XML) + "\n"
                + " -" + OPT_TENANT + " <tenant> " + getOptionDescription(m_options, OPT_TENANT) + " (multi-tenant cloud only)\n"
                + " -" + OPT_USER + " <username> " + getOptionDescription(m_options, OPT_USER) + " (on-prem only)\n"
                + " -" + OPT_PASS + " <password> " + getOptionDescription(m_options, OPT_PASS) + " (on-prem only)\n");
            return;
        }

        final File config = getFile(m_cmdLine, OPT_CONFIG_XML);
        // Empty strings are treated as blank by getCurrentConfiguration, so the stored user and
        // password are used instead.
        final String username = getOptionValue(m_cmdLine, OPT_USER, false);
        final String password = getOptionValue(m_cmdLine, OPT_PASS, false);
        final String tenantId = getOptionValue(m_cmdLine, OPT_TENANT, false);
        // Must precede getProvServiceVersion, which reads webuiProperties.xml from m_configDir.
        setConfigDir(getConfigDir(false, config.getParentFile(), m_currentDir));
        getProvServiceVersion(username, password, tenantId);
    }

    /**
     * Prepares a directory for a multi-tenant cloud deployment: creates log4j files, creates or
     * updates the landlord environment and its logical ID, enables cloud mode and stores a newly
     * generated admin password in webuiProperties.xml.
     */
    public void handleCmdMTInit()
        throws IOException, NoSuchAlgorithmException
    {
        if (m_cmdLine.hasOption(OPT_HELP)) {
            System.out.println("lnuiconfig -" + CMD_MTINIT + " [OPTION]...\n\n"
                + getOptionDescription(m_options, CMD_MTINIT) + "\n\n"
                + "Options:\n\n"
                + " -" + OPT_DIR + " <directory>          " + getOptionDescription(m_options, OPT_DIR) + "\n"
                + " -" + OPT_LNHOST + " <elb-ln-hostname> " + getOptionDescription(m_options, OPT_LNHOST) + "\n"
                + " [-" + OPT_LNPORT + " <elb-ln-port>]   " + getOptionDescription(m_options, OPT_LNPORT) + "\n"
                + " -" + OPT_BSE + " <bse>                " + getOptionDescription(m_options, OPT_BSE) + "\n"
                + " -" + OPT_LOGICALID + " <logicalId>    " + getOptionDescription(m_options, OPT_LOGICALID) + "\n"
                + " [-" + OPT_FARMTENANT + " <farmTenant>]" + getOptionDescription(m_options, OPT_FARMTENANT) + "\n");
            return;
        }

        // This command needs an explicit -dir; unlike other commands it has no fallback to the
        // working directory.
        if (m_passedDir == null) {
            throw new IllegalArgumentException("Missing command line option -" + OPT_DIR);
        }
        // Creates the directory including missing parents; an existing directory is accepted.
        FileUtils.forceMkdir(m_passedDir);

        // Default port when -lnport is absent; an empty option value leaves it unchanged.
        int lnport = 7150;
        final String lnhost = getOptionValue(m_cmdLine, OPT_LNHOST, true);
        final String lnportOpt = getOptionValue(m_cmdLine, OPT_LNPORT, false);
        // getOptionValue returns "" for an absent optional option, so isEmpty here means "not
        // given".
        if (!lnportOpt.isEmpty()) {
            try {
                lnport = Integer.parseInt(lnportOpt);
            } catch (NumberFormatException ex) {
                // A non-numeric value such as "abc" aborts the command before any file is written.
                throw new IllegalArgumentException("lnport option must have a numerical value");
            }
        }

        final String bse = getOptionValue(m_cmdLine, OPT_BSE, true);
        final String logicalId = getOptionValue(m_cmdLine, OPT_LOGICALID, true);
        final String farmTenant = getOptionValue(m_cmdLine, OPT_FARMTENANT, false);

        final File target = new File(m_passedDir, "webuiProperties.xml");
        try {
            // the log4j.xml file
            final File m_log4jFile = new LogConfigurator(m_passedDir).createFiles();
            final Log4jXmlDoc log4jXmlDoc = new Log4jXmlDoc(m_log4jFile);
            // The log directory is given as the unexpanded placeholder text, which is written to
            // the file as-is.
            log4jXmlDoc.setLogDirectory(Log4jPath.createDirectory("${catalina.base}/logs"));
            log4jXmlDoc.saveInformation();
            LOG.info("Created: " + m_log4jFile.getAbsolutePath());

            // the webuiProperties.xml
            final WebuiProperties webuiProperties = new WebuiProperties(target);
            // Reuses the landlord environment when it already exists, so rerunning the command
            // updates it instead of adding a duplicate.
            Environment environment = webuiProperties.getNamedEnvironment(MT_ENVIRONMENT_NAME);
            if (environment == null) {
                environment = webuiProperties.createEnvironment(MT_ENVIRONMENT_NAME);
            }
            environment.setHost(lnhost);
            environment.setPort(lnport);
            environment.setActivation("baanlogin_ssl");
            environment.setBse(bse);
            environment.setSysmess(true);
            // All remaining environment fields are overwritten on every run, including an empty
            // command string.
            environment.setSysmessPoll(300);
            environment.setBshell("bshell");
            environment.setCommand("");

            final LogicalIdAccessor logicalIdAccessor = webuiProperties.getLogicalIdAccessor();

            // we only support one landlord logical ID
            LogicalId landlordLogicalId = logicalIdAccessor.getByName(logicalId);
            // When the requested logical ID already exists it is kept and simply rebound; other
            // IDs bound to the landlord environment are deleted only when a new ID has to be
            // created.
            if (landlordLogicalId == null) {
                final List<LogicalId> logicalIds = logicalIdAccessor.getAll();
                for (LogicalId rec : logicalIds) {
                    if (MT_ENVIRONMENT_NAME.equals(rec.getEnvironment())) {
                        logicalIdAccessor.delete(rec.getName());
                    }
                }
                landlordLogicalId = logicalIdAccessor.create(logicalId);
            }
            // Binding is set in both branches, so an existing ID that pointed elsewhere is moved
            // to the landlord environment.
            landlordLogicalId.setEnvironment(MT_ENVIRONMENT_NAME);

            // Cloud mode is switched on unconditionally; the farm tenant is written only when
            // -farmtenant has a non-empty value, otherwise the stored value is kept.
            webuiProperties.setCloudEnabled(true);
            if (!StringUtils.isEmpty(farmTenant)) {
                webuiProperties.setFarmTenant(farmTenant);
            }

            // create a random password
            webuiProperties.setPassword("general/adminpassword", generateOAuth1Secret());

            // A new admin password is generated on every run, so rerunning mtinit replaces the
            // previous one.
            webuiProperties.save(target);
            LOG.info("Initialized for multi-tenant cloud: " + target.getAbsolutePath());
        } catch (ConfigurationException e) {
            LOG.error("Error saving configuration to file " + target.getAbsolutePath(), e);
        }
    }

    /**
     * Configures the provisioning API for the landlord environment, keeps or generates the OAuth1
     * key and secret, writes provision.properties in the working directory and saves the
     * configuration.
     */
    private void handleCmdMTProv()
        throws IOException, NoSuchAlgorithmException
    {
        if (m_cmdLine.hasOption(OPT_HELP)) {
            System.out.println("lnuiconfig -" + CMD_MTPROV + " [OPTION]...\n\n"
                + getOptionDescription(m_options, CMD_MTPROV) + "\n\n"
                + "Options:\n\n"
                + " -" + OPT_CONFIG_XML + " < file>    " + getOptionDescription(m_options, OPT_CONFIG_XML) + "\n"
                + " -" + OPT_LNUSER + " <user>    " + getOptionDescription(m_options, OPT_LNUSER) + "\n"
                + " [-" + OPT_FORCE + ">]         " + getOptionDescription(m_options, OPT_FORCE) + "\n");
            return;
        }

        // Both -config and -lnuser are required and checked before the file is read.
        final File config = getFile(m_cmdLine, OPT_CONFIG_XML);
        // The landlord user is written into the environment created by mtinit.
        final String lnuser = getOptionValue(m_cmdLine, OPT_LNUSER, true);
        try {
            final WebuiProperties webuiProperties = new WebuiProperties(config);
            // mtinit (or an earlier setup) must have created this environment; otherwise the
            // command stops with IOException and nothing is saved.
            final Environment environment = webuiProperties.getNamedEnvironment(MT_ENVIRONMENT_NAME);
            if (environment == null) {
                throw new IOException("Missing mandatory environment: " + MT_ENVIRONMENT_NAME);
            }
            environment.setUserName(lnuser);

            // provisioning service configuration
            final ProvisioningApiSettings provSettings = webuiProperties.getProvisioningApiSettings();

            // using existing values if they are not empty, generate 256 AES symmetric keys
            // encoded as Base64 strings to be used for OAuth1 signing web services
            // by the provisioning service
            // The keys are separated to make sure the consumer key can always be reused
            String consumerKey, consumerSecret;
            // An existing consumer key is always kept; -force never replaces it.
            consumerKey = provSettings.getConsumerKey();
            if (StringUtils.isEmpty(consumerKey)) {
                consumerKey = generateOAuth1Secret();
            }
            consumerSecret = provSettings.getConsumerSecret();
            // The secret is regenerated when empty or when -force was given, so -force rotates the
            // secret while the key stays the same.
            if (StringUtils.isEmpty(consumerSecret) || m_cmdLine.hasOption(OPT_FORCE)) {
                consumerSecret = generateOAuth1Secret();
            }
            provSettings.setConsumerKey(consumerKey);
            provSettings.setConsumerSecret(consumerSecret);
            provSettings.setEnvironment(MT_ENVIRONMENT_NAME);
            // The revision is bumped on every run, even when key and secret are unchanged.
            provSettings.updateRevision();

            // create the provisioning properties file for the CSP
            createCSPProperties(webuiProperties, consumerKey, consumerSecret);

            // Saved only after provision.properties was written; if that step throws, the new key
            // and secret are not stored in the configuration.
            webuiProperties.save(config);
            LOG.info("Configured provisioning service for multi-tenant cloud: " + config.getAbsolutePath());
        } catch (ConfigurationException e) {
            LOG.error("Error saving configuration to file " + config.getAbsolutePath(), e);
        }
    }

    /**
     * Enables the client service in the configuration, keeps or generates its OAuth1 key and
     * secret, writes lnui-ionapi.properties in the working directory and saves the configuration.
     */
    private void handleCmdMTIonApi()
        throws IOException, NoSuchAlgorithmException
    {
        if (m_cmdLine.hasOption(OPT_HELP)) {
            System.out.println("lnuiconfig -" + CMD_MTIONAPI + " [OPTION]...\n\n"
                + getOptionDescription(m_options, CMD_MTIONAPI) + "\n\n"
                + "Options:\n\n"
                + " -" + OPT_CONFIG_XML + " < file>    " + getOptionDescription(m_options, OPT_CONFIG_XML) + "\n"
                + " [-" + OPT_FORCE + ">]         " + getOptionDescription(m_options, OPT_FORCE) + "\n");
            return;
        }

        // Only -config is required; unlike mtprov, no environment has to exist.
        final File config = getFile(m_cmdLine, OPT_CONFIG_XML);
        try {
            final WebuiProperties webuiProperties = new WebuiProperties(config);
            // client service configuration
            final ClientServiceSettings css = webuiProperties.getClientServiceSettings();

            // using existing values if they are not empty, generate 256 AES symmetric keys
            // encoded as Base64 strings to be used for OAuth1 signing web services
            // by the client service.
            // The keys are separated to make sure the consumer key can always be reused
            String consumerKey, consumerSecret;
            consumerKey = css.getConsumerKey();
            if (StringUtils.isEmpty(consumerKey)) {
                consumerKey = generateOAuth1Secret();
            }
            consumerSecret = css.getConsumerSecret();
            // Same rule as mtprov: an empty secret or -force produces a new one, while the
            // consumer key is only generated when empty.
            if (StringUtils.isEmpty(consumerSecret) || m_cmdLine.hasOption(OPT_FORCE)) {
                consumerSecret = generateOAuth1Secret();
            }
            // The client service is enabled on every run.
            css.setEnabled(true);
            css.setConsumerKey(consumerKey);
            css.setConsumerSecret(consumerSecret);

            // create the ION API properties file
            createIONAPIProperties(webuiProperties, consumerKey, consumerSecret);

            // As in mtprov, the configuration is saved only after the properties file was written
            // successfully.
            webuiProperties.save(config);
            LOG.info("Configured IONAPI Endpoint for multi-tenant cloud: " + config.getAbsolutePath());
        } catch (ConfigurationException e) {
            LOG.error("Error saving configuration to file " + config.getAbsolutePath(), e);
        }
    }

    /**
     * Builds a TomcatContext from the command-line values and writes it as formatted XML to the
     * -fileout path.
     */
    private void handleCmdContext()
        throws Exception
    {
        if (m_cmdLine.hasOption(OPT_HELP)) {
            System.out.println("lnuiconfig -" + CMD_CONTEXT + " [OPTION]...\n\n"
                + getOptionDescription(m_options, CMD_CONTEXT) + "\n\n"
                + "Options:\n\n"
                + " -" + OPT_DOCBASE + " <docbase>                      " + getOptionDescription(m_options, OPT_DOCBASE) + "\n"
                + "[-" + OPT_CONFIGPATH + " <configDir>]                " + getOptionDescription(m_options, OPT_CONFIGPATH) + "\n"
                + "[-" + OPT_PARENTS + " \"<main-url> <nested-url>*\"]    " + getOptionDescription(m_options, OPT_PARENTS) + "\n"
                + "[-" + OPT_TOKENSVC + " <http-base-url>]          " + getOptionDescription(m_options, OPT_TOKENSVC) + "\n"
                + " -" + OPT_FILEOUT + " <outputfile>                   " + getOptionDescription(m_options, OPT_FILEOUT) + "\n");
            return;
        }

        // -docbase and -fileout are required; the three optional values are passed on as empty
        // strings when absent.
        final String docBase = getOptionValue(m_cmdLine, OPT_DOCBASE, true);
        final String configPath = getOptionValue(m_cmdLine, OPT_CONFIGPATH, false);
        final String parentURLs = getOptionValue(m_cmdLine, OPT_PARENTS, false);
        final String tokenServiceURL = getOptionValue(m_cmdLine, OPT_TOKENSVC, false);
        final String fileOut = getOptionValue(m_cmdLine, OPT_FILEOUT, true);

        // Empty optional values are handed to the setters unchanged.
        final TomcatContext tcContext = new TomcatContext();
        tcContext.setDocBase(docBase);
        tcContext.setConfigDir(configPath);
        tcContext.setParentURLs(parentURLs);
        tcContext.setTokenServiceURL(tokenServiceURL);

        // JAXB serialises the TomcatContext class; formatted output makes the marshaller indent
        // the written XML.
        final JAXBContext jaxbContext = JAXBContext.newInstance(TomcatContext.class);
        final Marshaller contextMarshaller = jaxbContext.createMarshaller();
        contextMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

        // The output file is created or overwritten; the finally block closes the writer even if
        // marshalling fails.
        final FileWriter writer = new FileWriter(fileOut);
        try {
            contextMarshaller.marshal(tcContext, writer);
        } finally {
            writer.close();
        }
        LOG.info("Tomcat context file created at: " + fileOut);
    }

    /**
     * Creates the file 'provision.properties' in the current directory with the
     * properties needed for the LN application deployment. An example of values:
     * <em>
     * apiVersion=v2
     * url=https://csp.example/context
     * method=OAUTH_1_SHA256
     * consumerKey=setupConsumerKey
     * secretKey=setupSecretKey
     * webAppContext=context
     * webAppUrl=https://csp.example
     * logicalid=setupLogicalId
     * </em>
     *
     * @param properties
     * @param consumerKey
     * @param consumerSecret
     */
    private void createCSPProperties(WebuiProperties properties, String consumerKey,
        String consumerSecret)
        throws IOException
    {
        // Requires a non-empty application URL in the login settings, which the fedlet command
        // stores; otherwise no file is written.
        String url = properties.getLoginSettings().getApplicationUrl();
        if (url.isEmpty()) {
            throw new IllegalStateException("Missing ifs.appurl in webuiProperties.xml");
        }
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        int index = url.lastIndexOf('/');
        String undefinedWebAppUrl = "";
        String undefinedContext = "";
        // When the URL contains no slash, lastIndexOf returns -1 and both parts stay empty
        // strings.
        if (index > 0) {
            undefinedWebAppUrl = url.substring(0, index);
            undefinedContext = url.substring(index + 1);
        }

        // LinkedHashMap keeps the insertion order, so the keys appear in the file in the order
        // they are put here.
        final LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("apiVersion", "v2");
        map.put("url", url);
        map.put("method", "OAUTH_1_SHA256");
        map.put("consumerKey", consumerKey);
        map.put("secretKey", consumerSecret);
        map.put("webAppContext", undefinedContext);
        map.put("webAppUrl", undefinedWebAppUrl);

        // Scans every logical ID and keeps the last one bound to the landlord environment.
        String undefinedLandlordLogicalId = null;
        final List<LogicalId> logicalIds = properties.getLogicalIdAccessor().getAll();
        for (LogicalId rec : logicalIds) {
            if (MT_ENVIRONMENT_NAME.equals(rec.getEnvironment())) {
                undefinedLandlordLogicalId = rec.getName();
            }
        }
        // Without a landlord logical ID the method throws before writing, which also stops the
        // caller from saving.
        if (undefinedLandlordLogicalId == null) {
            throw new IllegalStateException("Missing LogicalId in webuiProperties.xml for environment:landlord");
        }
        map.put("logicalid", undefinedLandlordLogicalId);

        // Optional property
        final String farmTenantId = properties.getFarmTenant();
        // farmTenant is written only when non-empty, so the file has no such line otherwise.
        if (StringUtils.isNotEmpty(farmTenantId)) {
            map.put("farmTenant", farmTenantId);
        }

        // Relative path, so the file lands in the process working directory and replaces any
        // earlier file there.
        final File file = new File("provision.properties");
        // Values are written as raw "key=value" lines in UTF-8 without properties escaping.
        final PrintWriter out = new PrintWriter(file, "UTF-8");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            out.println(entry.getKey() + "=" + entry.getValue());
        }
        // out is closed only on this path; PrintWriter does not throw on write errors, it records
        // them internally.
        out.close();

        LOG.info("CSP properties file written: " + file.getAbsolutePath());
    }

    /**
     * Creates the file 'lnui-ionapi.properties' in the current directory with
     * the properties needed for the ION API deployment.
     *
     * @param properties
     * @param consumerKey
     * @param consumerSecret
     * @throws IOException
     */
    private void createIONAPIProperties(WebuiProperties properties, String consumerKey, String consumerSecret)
        throws IOException
    {
        // Same URL handling as createCSPProperties: a non-empty application URL is required and
        // one trailing slash is dropped.
        String url = properties.getLoginSettings().getApplicationUrl();
        if (url.isEmpty()) {
            throw new IllegalStateException("Missing ifs.appurl in webuiProperties.xml");
        }
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        int index = url.lastIndexOf('/');
        String baseurl = "";
        String context = "";
        if (index > 0) {
            baseurl = url.substring(0, index);
            context = url.substring(index + 1);
        }

        final LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // Unlike provision.properties, the url entry here holds only the base part before the last
        // slash, not the full application URL.
        map.put("url", baseurl);
        map.put("context", context);
        map.put("authenticationType", "OAUTH1");
        map.put("consumerKey", consumerKey);
        map.put("consumerSecret", consumerSecret);

        // Written to the working directory, overwriting any earlier file with this name.
        final File file = new File("lnui-ionapi.properties");
        final PrintWriter out = new PrintWriter(file, "UTF-8");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            out.println(entry.getKey() + "=" + entry.getValue());
        }
        out.close();

        LOG.info("ION API properties file written: " + file.getAbsolutePath());
    }

    /**
     * Produces a random secret string for OAuth1 keys and the admin password, returning a fresh
     * value on every call.
     */
    private String generateOAuth1Secret()
        throws NoSuchAlgorithmException, IOException
    {
        // Uses an AES key generator only as a source of random bytes; the key itself is never used
        // for encryption.
        KeyGenerator keygen = KeyGenerator.getInstance("AES");
        // 256 bits gives 32 random bytes from getEncoded.
        keygen.init(256);
        byte[] bytes = keygen.generateKey().getEncoded();

        // every generated secret value gets an 'a' appended to the key bytes
        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // Appending one byte gives 33 bytes in total, a multiple of three, so the Base64 text
        // needs no padding.
        byteStream.write(bytes);
        byteStream.write('a');
        // Replaces the Base64 characters '+', '/' and '=' so the result contains only letters,
        // digits, '-', '.' and '~'.
        return Base64.encodeBase64String(byteStream.toByteArray())
            .replace('+', '-')
            .replace('/', '.')
            .replace('=', '~');
    }

    /**
     * Prints each command flag with the description registered in main, followed by the note that
     * -help works per command.
     */
    private static void printUsage(Options options)
    {
        System.out.println("LN UI Configuration Create/Update Tool\n\n"
            + "Commands:\n"
            + " -" + CMD_FEDLET + "   " + getOptionDescription(options, CMD_FEDLET) + "\n"
            + " -" + CMD_ATTRSVC + "     " + getOptionDescription(options, CMD_ATTRSVC) + "\n"
            + " -" + CMD_VERSION + "  " + getOptionDescription(options, CMD_VERSION) + "\n"
            + " -" + CMD_MTINIT + "   " + getOptionDescription(options, CMD_MTINIT) + "\n"
            + " -" + CMD_MTPROV + "   " + getOptionDescription(options, CMD_MTPROV) + "\n"
            + " -" + CMD_MTIONAPI + " " + getOptionDescription(options, CMD_MTIONAPI) + "\n"
            + " -" + CMD_CONTEXT + "  " + getOptionDescription(options, CMD_CONTEXT) + "\n"
            + "\nUse \"lnuiconfig -command_name -help\" for usage of command_name\n");
        System.out.println("Copyright (c) 2016 Vendor. All rights reserved. www.vendor.example");
    }

    /**
     * Extracts the port from an https URL, defaulting to 443 when there is none or it is not a
     * number.
     */
    private static int getHttpsFromUrl(String url)
    {
        // Default used both when the URL has too few parts and when the candidate token is not a
        // number.
        int port = 443;
        final String[] tokens = url.split("[:/]+");
        if (tokens.length > 3) {
            // port number is available
            try {
                port = Integer.parseInt(tokens[2]);
            } catch (NumberFormatException ex) {
                port = 443; // default
            }
        }
        return port;
    }

    /**
     * Creates an IFS application name from a URL.
     *
     * @param url
     * @return the IFS application name
     */
    private static String getNameFromUrl(String url)
    {
        // Builds "LN_UI_" plus the host, plus "_" and the third token when there are more than
        // three tokens.
        final StringBuilder str = new StringBuilder();
        final String[] tokens = url.split("[:/]+");
        str.append("LN_UI_").append(tokens[1]);
        // Continuing the example, the fourth token makes this append "_8443", giving
        // "LN_UI_host_8443".
        if (tokens.length > 3) {
            // port number is available
            str.append("_").append(tokens[2]);
        }
        return str.toString();
    }

    //------------------------------------------------------------------------
    // Utilities
    //------------------------------------------------------------------------

    private static File getFile(CommandLine line, String name)
        throws IOException
    {
        // The option is always required here, so a missing option throws IllegalArgumentException
        // before the file check.
        final String filename = getOptionValue(line, name, true);
        final File configXml = new File(filename);
        // Directories and missing paths are both rejected with the same IOException.
        if (!configXml.exists() || !configXml.isFile()) {
            throw new IOException("File not found: " + filename);
        }
        // Canonical form resolves ".." and symbolic links, so getParentFile later gives the real
        // containing folder.
        final File canonical = configXml.getCanonicalFile();
        LOG.debug("Found file: " + canonical.getAbsolutePath());
        return canonical;
    }

    //------------------------------------------------------------------------

    private static String getOptionValue(CommandLine line, String name, boolean required)
    {
        // Commons CLI returns the option's argument, which for the argument-taking options
        // registered in main is the text after the flag.
        if (line.hasOption(name)) {
            return line.getOptionValue(name);
        }
        if (required) {
            throw new IllegalArgumentException("Missing command line option -" + name);
        }
        // An absent optional option becomes "" rather than null, so callers can call isEmpty or
        // isNotBlank without null checks.
        return "";
    }

    //------------------------------------------------------------------------

    private static String getOptionDescription(Options options, String name)
    {
        // Only names registered in main's Options are passed here; getOption returns null for
        // unknown names.
        return options.getOption(name).getDescription();
    }

    //------------------------------------------------------------------------

    private static File getConfigDir(boolean required, File... dirs)
        throws IOException
    {
        // Examines only the first non-null directory; if it is invalid the method throws instead
        // of trying the next candidate.
        for (File file : dirs) {
            // Null entries stand for options that were not given, such as an absent -dir.
            if (file == null) {
                continue;
            }
            // A non-null candidate must already exist as a directory; it is never created here.
            if (!file.exists() || !file.isDirectory()) {
                throw new IOException("Directory not found or invalid: " + file.getAbsolutePath());
            }

            // check for IFS configuration
            final File ifsConfDir = new File(file, "fedlet/conf");
            // fedlet/conf is checked only when required is true, which happens only in the fedlet
            // command without an IDP properties file.
            if (required && (!ifsConfDir.exists() || !ifsConfDir.isDirectory())) {
                throw new IOException("Directory not found or invalid: " + ifsConfDir.getAbsolutePath());
            }
            // Returns the canonical directory, e.g. "./conf" run from "/opt/app" becomes
            // "/opt/app/conf".
            return file.getCanonicalFile();
        }
        // Reached only when every candidate was null.
        throw new IOException("Directory not found");
    }

    //------------------------------------------------------------------------

    private void setFedletConfigFrom(File configDir)
    {
        // Fedlet files always live in the fixed subfolder fedlet/conf of the configuration
        // directory, whether or not it exists yet.
        m_fedletConfDir = new File(configDir, "fedlet/conf");
    }

    //------------------------------------------------------------------------

    /**
     * Creates the IFS context from the LN UI login settings.
     */
    private IfsContext createFedletContext(LoginSettings settings, SamlXmlSigningKeystore xmlKeystore,
        boolean forceKeypairGeneration)
        throws CertificateEncodingException
    {
        // Builds the registration context from the login settings of the configuration XML,
        // falling back to host-based defaults for name and description.
        final IfsContext ifsContext = new IfsContext();
        ifsContext.setApplicationUrl(settings.getApplicationUrl());

        // An empty configured name is replaced by "LN_UI_" plus the fully qualified local host
        // name and the HTTPS port, e.g. "LN_UI_web01.example.com_8443".
        String ifsAppName = settings.getIfsApplicationName();
        if (ifsAppName.isEmpty()) {
            // Because the default depends on the machine's host name, running the tool on another
            // host produces a different application name.
            ifsAppName = "LN_UI_"
                + HostUtil.getFullyQualifiedHostName(HostUtil.getLocalHostName())
                + "_" + settings.getHttpsPort();
        }
        ifsContext.setName(ifsAppName);

        String ifsAppDesc = settings.getIfsApplicationDescription();
        if (ifsAppDesc.isEmpty()) {
            ifsAppDesc = "LN UI (" + HostUtil.getFullyQualifiedHostName(HostUtil.getLocalHostName())
                + ":" + settings.getHttpsPort() + ")";
        }
        ifsContext.setDescription(ifsAppDesc);

        // With forceKeypairGeneration false an existing key pair is reused; a false return means
        // the keystore could not be created and aborts the command.
        if (!ifsContext.createKeyPair(xmlKeystore, forceKeypairGeneration)) {
            throw new IllegalStateException("Error creating " + xmlKeystore.getPath());
        }
        return ifsContext;
    }

    //------------------------------------------------------------------------

    private IfsContext createFedletContext(FedletProperties fedletProperties,
        SamlXmlSigningKeystore xmlKeystore, boolean forceKeypairGeneration)
        throws CertificateEncodingException, IOException
    {
        // Builds the context from the SP properties: application URL and relying party ID come
        // from the file, the key pair from the fedlet keystore.
        final IfsContext ifsContext = new IfsContext();
        ifsContext.setApplicationUrl(fedletProperties.getSpBaseURL());
        // The relying party ID is the SP entity ID read from the properties file.
        ifsContext.setRelyingPartyID(fedletProperties.getSpEntID());
        // Fails with IOException here, unlike the other overload, which throws
        // IllegalStateException.
        if (!ifsContext.createKeyPair(xmlKeystore, forceKeypairGeneration)) {
            throw new IOException("Error creating " + xmlKeystore.getPath());
        }

        // The key pair is still created, but the certificate is blanked when requests are not
        // signed, so sp.properties later carries an empty certificate.
        if (!fedletProperties.isSpSignRequests()) {
            ifsContext.setSpCertificate("");
        }
        return ifsContext;
    }

    //------------------------------------------------------------------------

    /**
     * Creates a configuration to be used for the Attribute/Provisioning service.
     * It returns the current stored values except for the username and password
     * if these are not blank and used from the caller instead.
     *
     * @param storedConfig
     * @param username
     * @param password
     * @return the current Attribute/Provisioning service configuration
     */
    private static HasAttrServiceConfig getCurrentConfiguration(final AttributeServiceSettings storedConfig,
        final String username, final String password)
    {
        // Returns a live view over the stored settings: endpoint, editable endpoint and keystore
        // are read from storedConfig at each call, not copied.
        return new HasAttrServiceConfig()
        {
            @Override
            public String getEndpoint()
            {
                return storedConfig.getEndpoint();
            }

            @Override
            public String getEditableEndpoint()
            {
                return storedConfig.getEditableEndpoint();
            }

            @Override
            public String getClientKeystore()
            {
                return storedConfig.getClientKeystore();
            }

            @Override
            public String getPassword()
            {
                // A blank password (null, empty or whitespace only) falls back to the stored one;
                // e.g. -pass omitted gives "" and thus the stored password.
                return StringUtils.isNotBlank(password) ? password : storedConfig.getPassword();
            }

            @Override
            public String getUser()
            {
                // Same rule for the user name: only a non-blank command-line value replaces the
                // stored user.
                return StringUtils.isNotBlank(username) ? username : storedConfig.getUser();
            }
        };
    }

    //------------------------------------------------------------------------
    // Construction
    //------------------------------------------------------------------------

    private LnUiConfig(File currentDir, File targetDir, Options options, CommandLine cmdLine)
    {
        // Captures all per-run state from main; m_configDir and m_fedletConfDir stay null until a
        // handler sets them.
        m_mtCloud = cmdLine.hasOption(OPT_MTCLOUD);
        m_currentDir = currentDir;
        m_passedDir = targetDir;
        m_options = options;
        m_cmdLine = cmdLine;
    }
}
