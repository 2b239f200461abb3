// Stand-in for the installer framework's JBoss adapter (com.branerix.install.jboss): installs a web
// unit for the JBoss unit named by getSelectedDependency(); the HTTP port is JB_U_HTTP_PORT.
// Deploying into the running JBoss is left to JBoss.
package com.branerix.install.jboss;

import com.branerix.install.InstallerSupport;
import com.branerix.install.actions.AdapterAction;

public abstract class JBossAdapterAction extends AdapterAction
{
    /** The number of files of the unit's earlier install; 0 for a first install. */
    protected int m_orgNumInstalledFiles = 0;

    protected String m_ExternJBossDir = "";

    protected String m_iuDestDir = "";

    protected String m_warDir = "";

    protected void init(InstallerSupport support) throws Exception
    {
        super.init(support);
        m_orgNumInstalledFiles = m_InstalledFiles.size();
        m_HTTP_PortNo = support.substitute("JB_U_HTTP_PORT");
        m_ExternJBossDir = getDependencyDir();
        m_iuDestDir = getUnitDir();
        m_warDir = getWebDir();
    }
}
