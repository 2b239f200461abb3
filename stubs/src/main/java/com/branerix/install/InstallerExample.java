// The installer framework's start, as one short example (stand-in for the installer that loads the
// web UI's install actions and panels). In a temporary folder it shows the web server ports panel
// and the password panel (without a display they are still built and run their checks; a refused
// panel is asked again), then installs the web UI that the build made (target/webui) with the Tomcat
// action into an earlier install of Tomcat and Webtop, or, with the argument JBoss, with the JBoss
// action into an earlier install of JBoss, and uninstalls it unless told to keep it. Questions are
// answered on standard input (see ChoiceDialog); the install log goes to standard error.
package com.branerix.install;

import com.branerix.install.actions.AdapterAction;
import com.branerix.install.base.BaseTextPanel;
import com.branerix.install.lnui.InstallLNUIWithJBossAction;
import com.branerix.install.lnui.InstallLNUIWithTomcatAction;
import com.branerix.install.lnui.LNUIProperties;
import com.branerix.install.lnui.PasswordPanel;
import com.branerix.install.lnui.SummaryAction;
import com.branerix.install.tomcat.WebServerPortsPanel;
import com.branerix.install.utils.ChoiceDialog;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.InstallerUtils;

import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

public class InstallerExample
{
    /** The installer's data: the web UI unit's payload, and earlier installs: "earlier" (Tomcat, Webtop), "earlier-jboss". */
    public static final String DATA = System.getProperty("install.data", "src/main/install");

    /** The web application that the build makes (mvn compile), which the installer installs. */
    public static final String WEBAPP = System.getProperty("install.webapp", "target/webui");

    public static final InstallableUnit WEBUI = new InstallableUnit("WebUI", "WebUI", "10.7", "1", "Web UI 10.7", "");

    public static final InstallableUnit TOMCAT = new InstallableUnit("Tomcat", "Tomcat", "9.0.98", "0",
            "Apache Tomcat 9.0.98", "");

    public static void main(String[] args) throws Exception
    {
        install(Files.createTempDirectory("webui-install").toFile(), args.length > 0 && args[0].equalsIgnoreCase("JBoss"));
    }

    /**
     * The wizard and the install into folder/install, with the JBoss action or the Tomcat one; false where a
     * panel still refuses its answers when the input ends: nothing is installed then.
     */
    public static boolean install(File folder, boolean jboss) throws Exception
    {
        InstallerSupport s = prepare(folder);
        String install = s.substitute("INSTALLER_USER_INSTALL_DIR");
        String[] password = { "", "" };
        if (jboss)
        {
            // The Tomcat panels are not the JBoss install's; there is no Webtop to take a password from.
            s.setVariable("INSTALLER_CHOSEN_INSTALL_FEATURE_LIST", "lnui,jboss");
            s.setVariable(LNUIProperties.WEBSERVER, "JBoss");
            s.setVariable("JB_U_HTTP_PORT", "8080");
            password = new String[] { "secret1", "secret1" };
        }
        else
        {
            // The registry lists another install folder, DATA/earlier, whose Tomcat uses port 8080.
            File reg = new File(new File(install).getParentFile(), "registry.reg");
            Files.write(reg.toPath(), ("[HKEY_LOCAL_MACHINE\\" + InstallerUtils.INSTALLER_KEY + "]\n\"InstallDirs\"=\""
                    + new File(DATA, "earlier").getAbsolutePath().replace("\\", "\\\\") + "\"\n")
                    .getBytes(StandardCharsets.UTF_8));
            System.setProperty("regor.file", reg.getPath());
            s.setCurrentIU(TOMCAT);
            if (!showPanel(s, new WebServerPortsPanel(), new String[] { "TC_U_HTTP_PORT" }, new String[] { "8080" },
                    new String[] { String.valueOf(freePort()) }))
                return false;
        }

        layOutEarlierInstall(s, jboss ? "earlier-jboss" : "earlier");
        System.out.println("Earlier install in " + install + ": " + Arrays.toString(new File(install).list()));
        s.setCurrentIU(WEBUI);
        if (!showPanel(s, new PasswordPanel(), new String[] { "LNUI_U_PASSWORD", "LNUI_U_PASSWORD_VERIFY" },
                new String[] { "abc", "abc" }, new String[] { "secret1", "secret2" }, password))
            return false;
        SummaryAction summary = new SummaryAction();
        summary.setSupport(s);
        System.out.println("Summary of " + summary.getKey() + ": " + summary.getSummaryText("#000000"));

        File payload = layOutPayload(new File(folder, "payload"), jboss);
        s.setVariable("INSTALLER_PAYLOAD_DIR", payload.getPath());
        AdapterAction action = jboss ? new InstallLNUIWithJBossAction() : new InstallLNUIWithTomcatAction();
        System.out.println("Install: " + action.install(s));
        FileUtils.deleteDirectory(payload);
        print(install);
        print(s.substitute("USER_SHORTCUTS"));
        for (String f : new String[] { jboss ? "/WebUI/web/webui.war/configuration.properties" : "/WebUI/config/webui.xml",
                "/WebUI/config/webuiProperties.xml" })
            System.out.println(f + ":\n" + new String(Files.readAllBytes(new File(install + f).toPath())));
        String yes = InstallerUtils.getLabel(s, "L_YES"), no = InstallerUtils.getLabel(s, "L_NO");
        ChoiceDialog uninstall = new ChoiceDialog();
        uninstall.create(InstallerUtils.getLabel(s, "L_INFO"), "Uninstall it now?", new Vector<String>(Arrays.asList(yes, no)));
        if (uninstall.getAnswer().equals(no))
        {
            System.out.println("Kept; start it with: mvn -B -q compile exec:java -Dexec.args=\"PORT " + install + "/WebUI/web"
                    + (jboss ? "/webui.war" : "") + " " + install + "/WebUI/config\"");
            return true;
        }
        System.out.println("Uninstall: " + action.uninstall(s));
        print(s.substitute("USER_SHORTCUTS"));
        print(install + "/WebUI");
        return true;
    }

    /** The variables of an install into folder/install, with the web UI as the current unit. */
    public static InstallerSupport prepare(File folder)
    {
        InstallerSupport s = new InstallerSupport();
        s.setVariable("INSTALLER_USER_INSTALL_DIR", new File(folder, "install").getPath());
        s.setVariable("BI_USER_INSTALL_DIR", "$INSTALLER_USER_INSTALL_DIR$");
        s.setVariable("INSTALLER_PAYLOAD_DIR", new File(DATA).getAbsolutePath());
        s.setVariable("USER_SHORTCUTS", new File(folder, "shortcuts").getPath());
        s.setVariable("INSTALLER_PRODUCT_VERSION_NUMBER", "10.7");
        s.setVariable("INSTALLER_PRODUCT_BUILD_NUMBER", "1");
        s.setVariable("INSTALLER_CHOSEN_INSTALL_FEATURE_LIST", "lnui,tomcat");
        s.setVariable("BI_CHOSENINSTALLSET", "Custom");
        s.setVariable("TC_TOMCATVERSION", "apache-tomcat-9.0.98");
        s.setVariable("TC_U_AJP_PORT", "0");
        s.setVariable("TC_U_SHUTDOWN_PORT", "0");
        Properties settings = new Properties();
        settings.setProperty("config_dir", "$INSTALLER_USER_INSTALL_DIR$/WebUI/config");
        settings.setProperty("webserver", "Tomcat");
        new LNUIProperties().apply(s, settings);
        s.setVariable("LNUI_U_CONFIG_DIR", "$LNUI_CONFIG_DIR$");
        s.setCurrentIU(WEBUI);
        return s;
    }

    /**
     * Lays out the installer's payload in folder: DATA/WebUI and the web application where the action takes it,
     * WebUI/web for Tomcat, the war WebUI/web/webui.war for JBoss (with configuration.properties, whose ConfigPath
     * the action sets). The provider jar gets the name of its own release, which the JBoss action and module.xml use.
     */
    public static File layOutPayload(File folder, boolean jboss) throws IOException
    {
        File web = new File(folder, jboss ? "WebUI/web/webui.war" : "WebUI/web");
        FileUtils.copyDirectory(new File(DATA, "WebUI"), new File(folder, "WebUI"));
        FileUtils.copyDirectory(new File(WEBAPP), web);
        FileUtils.moveFile(new File(web, "WEB-INF/lib/bcprov-jdk15on-1.47.jar"), new File(web, "WEB-INF/lib/bcprov-jdk15on-147.jar"));
        if (jboss)
            Files.write(new File(web, "configuration.properties").toPath(), "ConfigPath=\n".getBytes(StandardCharsets.UTF_8));
        return folder;
    }

    /** Copies DATA/earlier (or another folder of DATA) into the install folder, substituting the variables in its files. */
    public static void layOutEarlierInstall(InstallerSupport s, String earlier) throws IOException
    {
        Path from = new File(DATA, earlier).toPath();
        Path to = new File(s.substitute("INSTALLER_USER_INSTALL_DIR")).toPath();
        try (Stream<Path> files = Files.walk(from))
        {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
            {
                String text = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
                Path t = to.resolve(from.relativize(f).toString());
                Files.createDirectories(t.getParent());
                Files.write(t, (text.contains("$") ? s.substitute(text) : text).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * The wizard's turn of one panel: skip it, or build it and check its answers, asking it again while it refuses
     * them. Each time the next of the answers goes into the variables (the last one again when they run out; with a
     * display, the user edits them). False where it still refuses when the input ends, or its dialog is cancelled.
     */
    private static boolean showPanel(InstallerSupport s, BaseTextPanel panel, String[] variables, String[]... answers)
            throws Exception
    {
        panel.setSupport(s);
        for (int turn = 0;; turn++)
        {
            for (int i = 0; i < variables.length; i++)
                s.setVariable(variables[i], answers[Math.min(turn, answers.length - 1)][i], false);
            if (panel.skip())
            {
                System.out.println(panel.getTitle() + ": skipped");
                return true;
            }
            panel.setupUI();
            boolean headless = GraphicsEnvironment.isHeadless();
            boolean cancelled = !headless && JOptionPane.showConfirmDialog(null, panel, panel.getTitle(),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION;
            boolean ok = !cancelled && panel.okToContinue();
            System.out.println(panel.getTitle() + ": " + (ok ? "accepted" : "refused"));
            if (ok)
                return true;
            if (cancelled || headless && turn >= answers.length - 1 && inputEnded())
            {
                System.out.println("Nothing installed: " + panel.getTitle() + " was not accepted.");
                return false;
            }
        }
    }

    /** Whether standard input, where the questions are answered, has ended; what is left of it stays to be read. */
    private static boolean inputEnded() throws IOException
    {
        if (!System.in.markSupported())
            System.setIn(new BufferedInputStream(System.in));
        System.in.mark(1);
        boolean ended = System.in.read() < 0;
        System.in.reset();
        return ended;
    }

    private static int freePort() throws IOException
    {
        try (ServerSocket free = new ServerSocket(0))
        {
            return free.getLocalPort();
        }
    }

    /** Lists the files in dir; those in the classes and libraries of a web application are counted. */
    private static void print(String dir) throws IOException
    {
        System.out.println(dir + ":");
        if (!new File(dir).exists())
            return;
        Map<String, Integer> listed = new LinkedHashMap<String, Integer>();
        try (Stream<Path> files = Files.walk(new File(dir).toPath()))
        {
            files.filter(Files::isRegularFile).map(Path::toString)
                    .forEach(f -> listed.merge(f.replaceFirst("(WEB-INF\\W(classes|lib)\\W).*", "$1"), 1, Integer::sum));
        }
        listed.forEach((f, n) -> System.out.println("  " + f + (f.endsWith(File.separator) ? " (" + n + " files)" : "")));
    }
}
