/*
 * Holds a local port open, sets it as Tomcat's HTTP port, and answers No when WebServerPortsPanel
 * asks whether to use it anyway, so the panel must refuse to continue.
 */
package com.branerix.install.tomcat;

import static org.junit.Assert.assertFalse;

import com.branerix.install.InstallerExample;
import com.branerix.install.InstallerSupport;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebServerPortsPanelTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void refusesAPortInUse() throws Exception
    {
        InstallerSupport support = InstallerExample.prepare(m_tmp.getRoot());
        support.setCurrentIU(InstallerExample.TOMCAT);
        InputStream in = System.in;
        // Port 0 picks a free port; the socket keeps it in use until the try block ends.
        try (ServerSocket busy = new ServerSocket(0))
        {
            support.setVariable("TC_U_HTTP_PORT", String.valueOf(busy.getLocalPort()));
            // Asked whether to use the port anyway, the user answers No.
            System.setIn(new ByteArrayInputStream("2\n".getBytes()));
            WebServerPortsPanel panel = new WebServerPortsPanel();
            panel.setSupport(support);
            assertFalse(panel.skip());
            panel.setupUI();
            // The "2" on stdin is the No answer, so okToContinue returns false.
            assertFalse(panel.okToContinue());
        }
        finally
        {
            System.setIn(in);
        }
    }
}
