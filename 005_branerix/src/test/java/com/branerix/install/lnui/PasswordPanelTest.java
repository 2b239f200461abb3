package com.branerix.install.lnui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.install.InstallerExample;
import com.branerix.install.InstallerSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PasswordPanelTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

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
        assertFalse(enter(support, "abc12", "abc12"));
        assertFalse(enter(support, "secret7", "secret8"));
        assertTrue(enter(support, " secret7", "secret7 "));
        assertEquals("secret7", support.substitute("LNUI_U_PASSWORD"));
    }
}
