/*
 * Fills the password variables and runs PasswordPanel's setupUI and okToContinue to check which
 * entries it accepts. A second test feeds console answers through System.in to a whole example
 * install and checks that nothing is installed when the input runs out before a refused panel is
 * accepted, and that an added answer completes it.
 */
package com.branerix.install.lnui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.install.InstallerExample;
import com.branerix.install.InstallerSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PasswordPanelTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * Runs the panel once; it must not skip, and okToContinue's result is returned.
     */
    private boolean enter(InstallerSupport support, String password, String verify) throws Exception
    {
        support.setVariable("LNUI_U_PASSWORD", password, false);
        support.setVariable("LNUI_U_PASSWORD_VERIFY", verify, false);
        PasswordPanel panel = new PasswordPanel();
        panel.setSupport(support);
        assertFalse(panel.skip());
        panel.setupUI();
        return panel.okToContinue();
    }

    @Test
    public void refusesAShortOrUnconfirmedPassword() throws Exception
    {
        InstallerSupport support = InstallerExample.prepare(m_tmp.getRoot());
        // A five-character password is refused even when confirmed, and a mismatch is refused.
        assertFalse(enter(support, "abc12", "abc12"));
        assertFalse(enter(support, "secret7", "secret8"));
        // Surrounding spaces are trimmed before comparison, and the trimmed value is stored.
        assertTrue(enter(support, " secret7", "secret7 "));
        assertEquals("secret7", support.substitute("LNUI_U_PASSWORD"));
    }

    @Test
    public void theInstallerAsksARefusedPanelAgainAndInstallsNothingWhenTheInputEnds() throws Exception
    {
        InputStream in = System.in;
        try
        {
            // Port 8080 refused, then the upgrade from Webtop: the input ends before it is accepted.
            System.setIn(new ByteArrayInputStream("2\n2\n".getBytes()));
            // Install returns false; the earlier Webtop stays in place and no WebUI folder is
            // created.
            assertFalse(InstallerExample.install(m_tmp.newFolder("refused"), false));
            assertTrue(new File(m_tmp.getRoot(), "refused/install/Webtop/config/webtop.xml").exists());
            assertFalse(new File(m_tmp.getRoot(), "refused/install/WebUI").exists());

            // The extra "1" accepts the prompt that the shorter input left unanswered.
            System.setIn(new ByteArrayInputStream("2\n2\n1\n".getBytes()));
            assertTrue(InstallerExample.install(m_tmp.newFolder("again"), false));
        }
        finally
        {
            // Restores the real stdin for later tests.
            System.setIn(in);
        }
    }
}
