/*
 * Runs LnUiConfig.main with command-line arguments against a temporary folder and checks the
 * files, settings and log lines that each command leaves behind. A log4j appender attached before
 * each test captures LnUiConfig's output as "LEVEL message" lines, so failures that main only logs
 * can still be asserted. After each test the appender is detached, any IfsServices started by
 * configureIfs is stopped, and both the temp folder and the property files main writes to the
 * working directory are deleted. configureIfs must run before commands that contact the IFS
 * services, because it writes their URL into the configuration.
 */
package com.branerix.gwtui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.gwtui.server.AuthenticationType;
import com.branerix.gwtui.server.config.Environment;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.ifs.IfsServices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each command of the LnUiConfig tool, through main, on a temporary configuration folder; the IFS
 * services are the stand-in's.
 */
public class LnUiConfigTest {

    /**
     * These files land in the process's working directory, not in m_dir; cleanUp deletes them by
     * name so no test sees another's output.
     */
    private static final String[] WORKING_DIR_FILES = {"provision.properties", "lnui-ionapi.properties", "sp.properties"};

    /**
     * JUnit makes a new instance for every test method, so each test gets its own folder and log
     * buffer.
     */
    private final File m_dir = createDir();
    private final File m_config = new File(m_dir, "webuiProperties.xml");
    private final StringWriter m_log = new StringWriter();
    /**
     * The "%p %m%n" layout yields lines like "ERROR Missing command line option -dir", the exact
     * form the assertions search for.
     */
    private final WriterAppender m_appender = new WriterAppender(new PatternLayout("%p %m%n"), m_log);
    private final Logger m_logger = Logger.getLogger(LnUiConfig.class);
    private IfsServices m_services;

    @Before
    public void listen() {
        m_logger.addAppender(m_appender);
        // Forces INFO so the version message is captured whatever level the logger would otherwise
        // inherit.
        m_logger.setLevel(Level.INFO);
    }

    @After
    public void cleanUp() {
        m_logger.removeAppender(m_appender);
        // Setting null makes the logger inherit its level from its parent again.
        m_logger.setLevel(null);
        if (m_services != null) {
            m_services.stop();
        }
        FileUtils.deleteQuietly(m_dir);
        for (String name : WORKING_DIR_FILES) {
            FileUtils.deleteQuietly(new File(name));
        }
    }

    @Test
    public void mtinitMtprovAndMtionapiConfigureAMultiTenantCloud() throws Exception {
        // -mtinit creates webuiProperties.xml and webuiLogConfig.xml in the folder given by -dir.
        main("-mtinit", "-dir", m_dir.getPath(), "-lnhost", "ln.example.com", "-lnport", "7151", "-bse", "/bse",
                "-logicalid", "lid1", "-farmtenant", "farm");
        WebuiProperties properties = new WebuiProperties(m_config);
        Environment landlord = properties.getNamedEnvironment("landlord");
        // The landlord environment takes host, port and bse from the arguments, with activation
        // baanlogin_ssl.
        assertEquals("ln.example.com:7151 baanlogin_ssl /bse", landlord.getHost() + ":" + landlord.getPort() + " "
                + landlord.getActivation() + " " + landlord.getBse());
        assertEquals("landlord", properties.getLogicalIdAccessor().getByName("lid1").getEnvironment());
        assertTrue(properties.isCloudEnabled());
        assertEquals("farm", properties.getFarmTenant());
        // -mtinit sets a generated admin password; the test checks only its length.
        assertEquals(44, properties.getPassword("general/adminpassword").length());
        assertTrue(new File(m_dir, "webuiLogConfig.xml").isFile());

        // -mtprov derives its URLs from the application URL, which -mtinit does not set; the
        // trailing slash given here is absent from the url written to provision.properties.
        properties.getLoginSettings().setApplicationUrl("https://ln.example.com/webui/");
        properties.save();
        main("-mtprov", "-config", m_config.getPath(), "-lnuser", "lord");
        properties = new WebuiProperties(m_config);
        String key = properties.getProvisioningApiSettings().getConsumerKey();
        String secret = properties.getProvisioningApiSettings().getConsumerSecret();
        assertEquals("lord", properties.getNamedEnvironment("landlord").getUserName());
        // The first provisioning sets revision 1 and assigns the ln user to the landlord
        // environment.
        assertEquals(1, properties.getProvisioningApiSettings().getRevision());
        Properties provision = load("provision.properties");
        assertEquals("https://ln.example.com/webui webui https://ln.example.com lid1 farm " + key + " " + secret,
                provision.getProperty("url") + " " + provision.getProperty("webAppContext") + " "
                + provision.getProperty("webAppUrl") + " " + provision.getProperty("logicalid") + " "
                + provision.getProperty("farmTenant") + " " + provision.getProperty("consumerKey") + " "
                + provision.getProperty("secretKey"));
        // -force makes a new secret for the same key.
        main("-mtprov", "-config", m_config.getPath(), "-lnuser", "lord", "-force");
        // After -force the consumer key is unchanged and only the secret differs.
        properties = new WebuiProperties(m_config);
        assertEquals(key, properties.getProvisioningApiSettings().getConsumerKey());
        assertNotEquals(secret, properties.getProvisioningApiSettings().getConsumerSecret());

        // -mtionapi writes lnui-ionapi.properties with the host URL and the client service key,
        // and turns clientservice/enabled on.
        main("-mtionapi", "-config", m_config.getPath());
        properties = new WebuiProperties(m_config);
        Properties ionapi = load("lnui-ionapi.properties");
        assertEquals("https://ln.example.com webui " + properties.getClientServiceSettings().getConsumerKey(),
                ionapi.getProperty("url") + " " + ionapi.getProperty("context") + " " + ionapi.getProperty("consumerKey"));
        assertTrue(properties.getConfig().getBoolean("clientservice/enabled"));
    }

    @Test
    public void fedletRegistersTheApplicationWithTheConfigurationServiceOnce() throws Exception {
        // Empty credentials; the configuration service started here is the one -fedlet registers
        // with.
        configureIfs("", "");
        main("-fedlet", "-config", m_config.getPath());
        // The fedlet files are written to fedlet/conf beside the configuration file.
        File conf = new File(m_dir, "fedlet/conf");
        String sp = FileUtils.readFileToString(new File(conf, "sp.xml"), "UTF-8");
        assertTrue(sp, sp.contains("entityID=\"https://ln.example.com/webui\""));
        assertTrue(sp, sp.contains("Location=\"https://ln.example.com/webui/servlet/consumeSAMLToken\""));
        assertTrue(sp, sp.matches("(?s).*<X509Certificate>MII.*"));
        assertTrue(new File(conf, "idp.xml").isFile());
        Properties federation = load(new File(conf, "FederationConfig.properties").getPath());
        // The keystore path written to the federation config is absolute.
        assertEquals(new File(conf, "keystore.jks").getAbsolutePath(), federation.getProperty("com.sun.identity.saml.xmlsig.keystore"));
        assertEquals("lnui", federation.getProperty("com.sun.identity.saml.xmlsig.certalias"));
        WebuiProperties properties = new WebuiProperties(m_config);
        // The cookie name and domain stored in the login settings come from the configuration
        // service's reply.
        assertEquals("LastActivity example.com", properties.getLoginSettings().getIfsCookieName() + " "
                + properties.getLoginSettings().getIfsCookieDomain());

        // A second registration logs an error instead of throwing; the log line names the
        // application with the LN_UI_ prefix.
        main("-fedlet", "-config", m_config.getPath());
        assertTrue(m_log.toString(), m_log.toString().contains("ERROR IFS configuration already present for application: LN_UI_"));
    }

    @Test
    public void fedletFromPropertiesWritesTheCloudConfigurationAndSpProperties() throws Exception {
        // The SP base URL carries port 9443; the assertions below show it in sp.name and in the
        // https port.
        File lnui = write("lnui.properties", "sp.entity.id=urn:sp\nsp.base.url=https://ln.example.com:9443/webui\nsp.sign.requests=false\n");
        write("idp.xml", "<EntityDescriptor entityID=\"urn:idp\"><IDPSSODescriptor/></EntityDescriptor>");
        File idp = write("idp.properties", "idp.metadata=idp.xml\nidp.lastactivity.cookie.name=act\n"
                + "idp.lastactivity.cookie.domain=example.com\nportal.url=https://portal.example.com\n");
        // -idp points at a properties file whose idp.metadata names idp.xml in the same folder.
        main("-fedlet", "-props", lnui.getPath(), "-idp", idp.getPath(), "-dir", m_dir.getPath(), "-mtcloud");

        File conf = new File(m_dir, "fedlet/conf");
        assertTrue(FileUtils.readFileToString(new File(conf, "idp-extended.xml"), "UTF-8").contains("entityID=\"urn:idp\""));
        // The circle of trust lists the IdP first, then the SP.
        assertTrue(load(new File(conf, "fedlet.cot").getPath()).getProperty("sun-fm-trusted-providers").equals("urn:idp, urn:sp"));
        Properties sp = load("sp.properties");
        // sp.name is built as LN_UI_host_port, and sp.certificate is empty, which leaves the
        // trailing space.
        assertEquals("https://ln.example.com:9443/webui/servlet/fslogin urn:sp LN_UI_ln.example.com_9443 ",
                sp.getProperty("sp.login.url") + " " + sp.getProperty("sp.entity.id") + " " + sp.getProperty("sp.name")
                + " " + sp.getProperty("sp.certificate"));
        assertTrue(sp.getProperty("sp.metadata").contains("entityID=\"urn:sp\""));
        WebuiProperties properties = new WebuiProperties(m_config);
        // -fedlet from properties sets SSO_ADFS authentication and takes the https port from the
        // base URL.
        assertEquals(AuthenticationType.SSO_ADFS, properties.getLoginSettings().getAuthenticationType());
        assertEquals(9443, properties.getLoginSettings().getHttpsPort());
        assertEquals("act", properties.getLoginSettings().getIfsCookieName());
        assertTrue(FileUtils.readFileToString(m_config, "UTF-8").contains("https://portal.example.com"));

        // Without -idp the identity provider's metadata that is there stays.
        main("-fedlet", "-props", lnui.getPath(), "-dir", m_dir.getPath());
        assertTrue(FileUtils.readFileToString(new File(conf, "idp.xml"), "UTF-8").contains("urn:idp"));
    }

    @Test
    public void attrStoresTheServiceSettingsAndVersionAsksTheProvisioningService() throws Exception {
        // These credentials are the ones the services expect; the -version call with "wrong" below
        // relies on it.
        configureIfs("ifs", "pw");
        main("-attr", "-config", m_config.getPath(), "-user", "ifs", "-pass", "pw");
        WebuiProperties properties = new WebuiProperties(m_config);
        // The stored endpoint is the services URL plus ProvisioningService.svc.
        assertEquals(m_services.getUrl() + "ProvisioningService.svc", properties.getAttrServiceSettings().getEditableEndpoint());
        assertEquals("ifs pw", properties.getAttrServiceSettings().getUser() + " " + properties.getAttrServiceSettings().getPassword());

        // Without -user and -pass, -version uses the credentials that -attr stored.
        main("-version", "-config", m_config.getPath());
        assertTrue(m_log.toString(), m_log.toString().contains("INFO Version of IFS Provisioning Service: 1.0"));
        // A refused call is logged as an error, and main returns normally.
        main("-version", "-config", m_config.getPath(), "-user", "ifs", "-pass", "wrong");
        assertTrue(m_log.toString(), m_log.toString().contains("ERROR Error getting web service version"));

        // The service file supplies endpoint and user, and -pass adds the password.
        File service = write("attr.properties", "endpoint=http://127.0.0.1:1/a\nuser=other\n");
        main("-attr", "-config", m_config.getPath(), "-service", service.getPath(), "-pass", "p2");
        properties = new WebuiProperties(m_config);
        assertEquals("http://127.0.0.1:1/a other p2", properties.getAttrServiceSettings().getEndpoint() + " "
                + properties.getAttrServiceSettings().getUser() + " " + properties.getAttrServiceSettings().getPassword());
    }

    @Test
    public void contextWritesTheTomcatContextFile() throws Exception {
        File out = new File(m_dir, "webui.xml");
        // -context writes a Tomcat context file with docBase and the ConfigPath and TokenService
        // parameters to the -fileout path.
        main("-context", "-docbase", "/opt/webui", "-configpath", "/etc/webui", "-tokenservice", "http://127.0.0.1:1/",
                "-fileout", out.getPath());
        String context = FileUtils.readFileToString(out, "UTF-8");
        assertTrue(context, context.contains("<Context docBase=\"/opt/webui\">"));
        assertTrue(context, context.contains("<Parameter name=\"ConfigPath\" override=\"false\" value=\"/etc/webui\"/>"));
        assertTrue(context, context.contains("<Parameter name=\"TokenService\" override=\"false\" value=\"http://127.0.0.1:1/\"/>"));
    }

    @Test
    public void helpPrintsTheUsageAndAMissingOptionIsReported() throws Exception {
        // With no arguments the usage goes to standard output, so it is read through printed()
        // rather than from the log.
        assertTrue(printed().contains("Commands:\n -fedlet   Create/update fedlet metadata"));
        assertTrue(printed("-help").contains("Use \"lnuiconfig -command_name -help\""));
        assertTrue(printed("-mtinit", "-help").startsWith("lnuiconfig -mtinit [OPTION]..."));
        // Each call lacks one required option; the errors appear in call order, one line each, and
        // main does not throw.
        main("-context", "-docbase", "/opt/webui");
        main("-mtinit", "-lnhost", "h");
        assertTrue(m_log.toString(), m_log.toString().contains("ERROR Missing command line option -fileout\nERROR Missing command line option -dir\n"));
    }

    private void configureIfs(String a_user, String a_password) throws Exception {
        // Port 0 is passed; the tests address the services through getUrl.
        m_services = new IfsServices(0, a_user, a_password);
        WebuiProperties properties = new WebuiProperties(m_config);
        properties.getLoginSettings().setIfsWebService(m_services.getUrl() + "ConfigurationService.svc");
        properties.getLoginSettings().setApplicationUrl("https://ln.example.com/webui");
        properties.save();
    }

    private static void main(String... a_args) {
        LnUiConfig.main(a_args);
    }

    /**
     * Swaps System.out for a buffer and restores it in finally, even if main throws; autoflush is
     * on, so every write reaches the buffer.
     */
    private static String printed(String... a_args) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            LnUiConfig.main(a_args);
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    private File write(String a_name, String a_text) throws Exception {
        File file = new File(m_dir, a_name);
        FileUtils.write(file, a_text, "UTF-8");
        return file;
    }

    /**
     * Names without a folder, such as "provision.properties", resolve against the working
     * directory where main writes them.
     */
    private static Properties load(String a_path) throws Exception {
        Properties properties = new Properties();
        properties.load(new java.io.FileInputStream(a_path));
        return properties;
    }

    /**
     * Wraps the checked exception so the folder can be created in a field initializer.
     */
    private static File createDir() {
        try {
            return Files.createTempDirectory("lnuiconfig").toFile();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
