/*
 * Runs InstallLNUIWithJBossAction.install over the example installer setup, with an earlier JBoss
 * install and a payload whose war leaves ConfigPath unset. It then checks that the installed war's
 * configuration.properties sets ConfigPath to the LNUI_U_CONFIG_DIR value, and that the provider
 * jar from the war was placed in a JBoss module folder next to a module.xml.
 */
package com.branerix.install.lnui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.install.InstallerExample;
import com.branerix.install.InstallerSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallLNUIWithJBossActionTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void installSetsConfigPathAndAddsTheBouncyCastleModule() throws Exception
    {
        InstallerSupport support = InstallerExample.prepare(m_tmp.getRoot());
        InstallerExample.layOutEarlierInstall(support, "earlier-jboss");
        // The JBoss folder comes from the earlier install laid out above, under the user install
        // dir.
        File jboss = new File(support.substitute("INSTALLER_USER_INSTALL_DIR"), "jboss-as-7.1.1");
        // The example's payload: the web UI's data and the war that the build made, with ConfigPath unset.
        File payload = InstallerExample.layOutPayload(m_tmp.newFolder("payload"), true);
        File war = new File(payload, "WebUI/web/webui.war");
        support.setVariable("INSTALLER_PAYLOAD_DIR", payload.getPath());

        assertTrue(new InstallLNUIWithJBossAction().install(support));

        Properties props = new Properties();
        // The installed war is a directory, so configuration.properties is read as a plain file
        // inside it.
        props.load(Files.newBufferedReader(new File(support.substitute("INSTALLER_USER_INSTALL_DIR"),
                "WebUI/web/webui.war/configuration.properties").toPath()));
        assertEquals(support.substitute("LNUI_U_CONFIG_DIR"), props.getProperty("ConfigPath"));
        File module = new File(jboss, "modules/org/bouncycastle/main");
        assertTrue(new File(module, "module.xml").exists());
        // The jar's length is compared with the payload's copy as evidence that the same file was
        // copied.
        assertEquals(new File(war, "WEB-INF/lib/bcprov-jdk15on-147.jar").length(),
                new File(module, "bcprov-jdk15on-147.jar").length());
    }
}
