package com.branerix.install.lnui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.install.InstallerExample;
import com.branerix.install.InstallerSupport;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.InstallerUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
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
        File jboss = m_tmp.newFolder("install", "jboss");
        new InstallableUnit("JBoss", "JBoss", "7.1", "0", "JBoss 7.1", "").write(jboss);
        // The payload: the web UI's data and its war, with the provider jar and ConfigPath unset.
        String war = m_tmp.getRoot() + "/payload/WebUI/web/webui.war";
        InstallerUtils.copyAllFilesAndFolders(support, InstallerExample.DATA + "/WebUI", m_tmp.getRoot() + "/payload/WebUI", true);
        GeneralUtils.copyFile(new File(BouncyCastleProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
                war + "/WEB-INF/lib/bcprov-jdk15on-147.jar", true);
        Files.write(new File(war, "configuration.properties").toPath(), "ConfigPath=\n".getBytes());
        support.setVariable("INSTALLER_PAYLOAD_DIR", m_tmp.getRoot() + "/payload");

        assertTrue(new InstallLNUIWithJBossAction().install(support));

        Properties props = new Properties();
        props.load(Files.newBufferedReader(new File(support.substitute("INSTALLER_USER_INSTALL_DIR"),
                "WebUI/web/webui.war/configuration.properties").toPath()));
        assertEquals(support.substitute("LNUI_U_CONFIG_DIR"), props.getProperty("ConfigPath"));
        File module = new File(jboss, "modules/org/bouncycastle/main");
        assertTrue(new File(module, "module.xml").exists());
        assertEquals(new File(war, "WEB-INF/lib/bcprov-jdk15on-147.jar").length(),
                new File(module, "bcprov-jdk15on-147.jar").length());
    }
}
