/*
 * Checks InstallLNUIWithTomcatAction against the example installer setup with an earlier install
 * and the password "secret7". One test checks the Tomcat context file, the encrypted admin
 * password, the backup of the earlier Webtop and the removal of its files; the other checks that
 * uninstall removes the shortcuts and the context file that install created.
 */
package com.branerix.install.lnui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.erpln.util.encryption.PasswordEncryption;
import com.branerix.install.InstallerExample;
import com.branerix.install.InstallerSupport;
import com.branerix.install.utils.InstallerXML;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InstallLNUIWithTomcatActionTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private InstallerSupport m_support;

    private String m_dir;

    @Before
    public void setUp() throws Exception
    {
        m_support = InstallerExample.prepare(m_tmp.getRoot());
        InstallerExample.layOutEarlierInstall(m_support, "earlier");
        // The password the install encrypts into webuiProperties.xml.
        m_support.setVariable("LNUI_U_PASSWORD", "secret7", false);
        m_dir = m_support.substitute("INSTALLER_USER_INSTALL_DIR");
    }

    private static Element read(String file) throws Exception
    {
        Document doc = new InstallerXML().readDocument(file);
        return doc.getDocumentElement();
    }

    @Test
    public void installWritesTheConfigurationAndBacksUpWebtop() throws Exception
    {
        m_support.setVariable("INSTALLER_PAYLOAD_DIR", InstallerExample.layOutPayload(m_tmp.newFolder("payload"), false).getPath());
        assertTrue(new InstallLNUIWithTomcatAction().install(m_support));

        // The context's docBase is the installed web folder, and its first Parameter points at
        // WebUI/config.
        Element context = read(m_dir + "/apache-tomcat-9.0.98/conf/Catalina/localhost/webui.xml");
        assertEquals(m_dir + "/WebUI/web", context.getAttribute("docBase"));
        assertTrue(new File(m_dir, "WebUI/web/WEB-INF/web.xml").exists());
        Element param = (Element) context.getElementsByTagName("Parameter").item(0);
        assertEquals(m_dir + "/WebUI/config", param.getAttribute("value"));

        Element props = read(m_dir + "/WebUI/config/webuiProperties.xml");
        String password = props.getElementsByTagName("adminpassword").item(0).getTextContent();
        // The stored password differs from the entered one but decrypts back to it.
        assertNotEquals("secret7", password);
        // As the server reads it back
        assertEquals("secret7", PasswordEncryption.getDecryptionPassword(password));
        // The earlier Webtop is moved to this backup folder, and webtopconfig points at its
        // config.
        String backup = m_dir + "/Backups/Webtop_8.5_3_10.7_1";
        assertEquals(backup + "/config", props.getElementsByTagName("webtopconfig").item(0).getTextContent());

        assertTrue(new File(backup, "config/webtop.xml").exists());
        assertFalse(new File(m_dir, "Webtop").exists());
        // After install, the Webtop folder and the config template are both gone.
        assertFalse(new File(m_dir, "WebUI/config/webui.tpl").exists());
    }

    @Test
    public void uninstallRemovesTheShortcuts() throws Exception
    {
        // No payload dir is set in this test; install still succeeds and creates the shortcuts.
        assertTrue(new InstallLNUIWithTomcatAction().install(m_support));
        File shortcuts = new File(m_support.substitute("USER_SHORTCUTS"));
        // Install creates three shortcuts, and uninstall leaves the folder empty.
        assertEquals(3, shortcuts.list().length);

        assertTrue(new InstallLNUIWithTomcatAction().uninstall(m_support));
        assertEquals(0, shortcuts.list().length);
        assertFalse(new File(m_dir, "apache-tomcat-9.0.98/conf/Catalina/localhost/webui.xml").exists());
    }
}
