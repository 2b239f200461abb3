package com.branerix.gwtui.server;

import com.branerix.gwtui.server.config.GenericDeploymentSettings;
import com.branerix.gwtui.server.config.WebuiProperties;

import java.io.File;

import org.apache.commons.io.FileUtils;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.authenticator.DigestAuthenticator;
import org.apache.catalina.manager.ManagerServlet;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.HostConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Starts the web application in an embedded Tomcat on 127.0.0.1: the webapp folder (web.xml, help,
 * static files) at the root context, its classes from the class path, and the configuration
 * folder passed as the context parameter ConfigPath, with the GWT modules that the build compiles
 * (target/gwt/war). Beside it, Tomcat's Manager (its text interface, /manager/text/*, with Digest
 * authentication) for the login name and manager password of the configuration's deployment
 * settings, which the workbench deployer uses.
 *
 * <pre>WebuiServer [port [webapp folder [configuration folder]]]</pre>
 * The defaults are 8080, src/main/webapp and target/config, a copy of config made at the
 * first start.
 */
public class WebuiServer {

    /** Where the build's GWT compile writes the modules' JavaScript (mvn process-classes). */
    private static final File COMPILED_MODULES = new File("target/gwt/war");

    private final Tomcat m_tomcat = new Tomcat();
    private final Context m_context;

    /**
     * @param a_port the HTTP port, or 0 for a free one
     */
    public WebuiServer(int a_port, File a_webappDir, File a_configDir, File a_baseDir) throws ConfigurationException {
        m_tomcat.setBaseDir(a_baseDir.getAbsolutePath());
        // Tomcat's own classes are loaded by this class's loader (not the system one when a
        // build tool starts it).
        m_tomcat.getServer().setParentClassLoader(WebuiServer.class.getClassLoader());
        m_tomcat.setHostname("127.0.0.1");
        m_tomcat.getConnector().setPort(a_port);
        m_tomcat.getConnector().setProperty("address", "127.0.0.1");
        m_tomcat.setAddDefaultWebXmlToWebapp(false);
        m_context = m_tomcat.addWebapp("", a_webappDir.getAbsolutePath());
        m_context.addParameter("ConfigPath", a_configDir.getAbsolutePath());
        // Beside the webapp folder: the JavaScript of the GWT modules that the build compiles (the example).
        if (COMPILED_MODULES.isDirectory()) {
            WebResourceRoot resources = new StandardRoot(m_context);
            resources.addPostResources(new DirResourceSet(resources, "/", COMPILED_MODULES.getAbsolutePath(), "/"));
            m_context.setResources(resources);
        }
        // The classes come from the class path: no jar of it holds web fragments or container
        // initializers of this application.
        StandardJarScanner scanner = new StandardJarScanner();
        scanner.setScanClassPath(false);
        m_context.setJarScanner(scanner);
        m_context.setContainerSciFilter(".*");
        Tomcat.addServlet(m_context, "default", new DefaultServlet());
        m_context.addServletMappingDecoded("/", "default");
        Tomcat.addDefaultMimeTypeMappings(m_context);

        // The Manager deploys through the host's deployer.
        m_tomcat.getHost().addLifecycleListener(new HostConfig());
        GenericDeploymentSettings deployment = new WebuiProperties(new File(a_configDir, "webuiProperties.xml")).getGenericDeploymentSettings();
        m_tomcat.addUser(deployment.getLoginName(), deployment.getManagerPassword());
        m_tomcat.addRole(deployment.getLoginName(), "manager-script");
        Context manager = m_tomcat.addContext("/manager", null);
        ManagerServlet managerServlet = new ManagerServlet();
        managerServlet.setWrapper(Tomcat.addServlet(manager, "manager", managerServlet));
        manager.addServletMappingDecoded("/text/*", "manager");
        SecurityConstraint constraint = new SecurityConstraint();
        constraint.addAuthRole("manager-script");
        SecurityCollection collection = new SecurityCollection();
        collection.addPattern("/text/*");
        constraint.addCollection(collection);
        manager.addConstraint(constraint);
        manager.setLoginConfig(new LoginConfig("DIGEST", "Tomcat Manager Application", null, null));
        manager.getPipeline().addValve(new DigestAuthenticator());
        // The contexts added from here on, those that the Manager deploys, get what a standalone Tomcat gives every
        // web application from its conf/web.xml: the default and JSP servlets, welcome files and MIME types.
        m_tomcat.getHost().addContainerListener(event -> {
            if (Container.ADD_CHILD_EVENT.equals(event.getType())) {
                ((Context) event.getData()).addLifecycleListener(new Tomcat.DefaultWebXmlListener());
            }
        });
    }

    public void start() throws LifecycleException {
        m_tomcat.start();
    }

    public void stop() throws LifecycleException {
        m_tomcat.stop();
        m_tomcat.destroy();
    }

    /** @return the port the server listens on */
    public int getPort() {
        return m_tomcat.getConnector().getLocalPort();
    }

    public Tomcat getTomcat() {
        return m_tomcat;
    }

    public static void main(String[] a_args) throws Exception {
        int port = a_args.length > 0 ? Integer.parseInt(a_args[0]) : 8080;
        File webapp = new File(a_args.length > 1 ? a_args[1] : "src/main/webapp");
        File config = new File(a_args.length > 2 ? a_args[2] : "target/config");
        if (a_args.length <= 2 && !config.exists()) {
            // The server writes into its configuration folder: it runs on a copy of the shipped one.
            FileUtils.copyDirectory(new File("config"), config);
        }
        WebuiServer server = new WebuiServer(port, webapp, config, new File("target/tomcat"));
        server.start();
        System.out.println("webui: http://127.0.0.1:" + server.getPort() + "/servlet/environments");
        server.getTomcat().getServer().await();
    }
}
