// The installer framework's start, as one short example (stand-in for the installer that loads the
// web UI's install actions and panels). In a temporary folder it shows the web server ports panel
// and the password panel (without a display they are still built and run their checks), then
// installs the web UI with the Tomcat action into an earlier install of Tomcat and Webtop, and
// uninstalls it. Questions are answered on standard input (see ChoiceDialog); the install log goes
// to standard error.
package com.branerix.install;

import com.branerix.install.base.BaseTextPanel;
import com.branerix.install.lnui.InstallLNUIWithTomcatAction;
import com.branerix.install.lnui.LNUIProperties;
import com.branerix.install.lnui.PasswordPanel;
import com.branerix.install.lnui.SummaryAction;
import com.branerix.install.tomcat.WebServerPortsPanel;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.InstallerUtils;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

public class InstallerExample
{
    /** The installer's data: the web UI unit's payload, and in "earlier" an earlier install. */
    public static final String DATA = System.getProperty("install.data", "005_branerix/src/main/install");

    public static final InstallableUnit WEBUI = new InstallableUnit("WebUI", "WebUI", "10.7", "1", "Web UI 10.7", "");

    public static final InstallableUnit TOMCAT = new InstallableUnit("Tomcat", "Tomcat", "9.0.98", "0",
            "Apache Tomcat 9.0.98", "");

    public static void main(String[] args) throws Exception
    {
        InstallerSupport s = prepare(Files.createTempDirectory("webui-install").toFile());
        String install = s.substitute("INSTALLER_USER_INSTALL_DIR");

        // The registry lists another install folder, DATA/earlier, whose Tomcat uses port 8080.
        File reg = new File(new File(install).getParentFile(), "registry.reg");
        Files.write(reg.toPath(), ("[HKEY_LOCAL_MACHINE\\" + InstallerUtils.INSTALLER_KEY + "]\n\"InstallDirs\"=\""
                + new File(DATA, "earlier").getAbsolutePath().replace("\\", "\\\\") + "\"\n")
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty("regor.file", reg.getPath());
        s.setCurrentIU(TOMCAT);
        s.setVariable("TC_U_HTTP_PORT", "8080");
        showPanel(s, new WebServerPortsPanel());
        s.setVariable("TC_U_HTTP_PORT", String.valueOf(freePort()));
        showPanel(s, new WebServerPortsPanel());

        layOutEarlierInstall(s);
        System.out.println("Earlier install in " + install + ": " + Arrays.toString(new File(install).list()));
        s.setCurrentIU(WEBUI);
        for (String[] pw : new String[][] { { "abc", "abc" }, { "secret1", "secret2" }, { "", "" } })
        {
            s.setVariable("LNUI_U_PASSWORD", pw[0], false);
            s.setVariable("LNUI_U_PASSWORD_VERIFY", pw[1], false);
            showPanel(s, new PasswordPanel());
        }
        SummaryAction summary = new SummaryAction();
        summary.setSupport(s);
        System.out.println("Summary of " + summary.getKey() + ": " + summary.getSummaryText("#000000"));

        System.out.println("Install: " + new InstallLNUIWithTomcatAction().install(s));
        print(install);
        print(s.substitute("USER_SHORTCUTS"));
        for (String f : new String[] { "/WebUI/config/webui.xml", "/WebUI/config/webuiProperties.xml" })
            System.out.println(f + ":\n" + new String(Files.readAllBytes(new File(install + f).toPath())));
        System.out.println("Uninstall: " + new InstallLNUIWithTomcatAction().uninstall(s));
        print(s.substitute("USER_SHORTCUTS"));
        print(install + "/WebUI");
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

    /** Copies DATA/earlier into the install folder, substituting the variables in its files. */
    public static void layOutEarlierInstall(InstallerSupport s) throws IOException
    {
        Path from = new File(DATA, "earlier").toPath();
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

    /** The wizard's turn of one panel: skip it, or build it and check its answers. */
    private static void showPanel(InstallerSupport s, BaseTextPanel panel) throws Exception
    {
        panel.setSupport(s);
        boolean ok = panel.skip();
        if (ok)
            System.out.println(panel.getTitle() + ": skipped");
        else
        {
            panel.setupUI();
            if (GraphicsEnvironment.isHeadless())
                ok = panel.okToContinue();
            else
                while (!ok && JOptionPane.showConfirmDialog(null, panel, panel.getTitle(),
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
                    ok = panel.okToContinue();
            System.out.println(panel.getTitle() + ": " + (ok ? "accepted" : "refused"));
        }
    }

    private static int freePort() throws IOException
    {
        try (ServerSocket free = new ServerSocket(0))
        {
            return free.getLocalPort();
        }
    }

    private static void print(String dir) throws IOException
    {
        System.out.println(dir + ":");
        if (!new File(dir).exists())
            return;
        try (Stream<Path> files = Files.walk(new File(dir).toPath()))
        {
            files.filter(Files::isRegularFile).forEach(f -> System.out.println("  " + f));
        }
    }
}
