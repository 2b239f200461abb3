// Stand-in for the installer framework's summary contribution (com.branerix.install.base): the
// summary panel shows each unit's text in the given foreground colour.
package com.branerix.install.base;

import com.branerix.install.InstallerSupport;

public abstract class BaseSummaryAction
{
    protected InstallerSupport m_support;

    public void setSupport(InstallerSupport support)
    {
        m_support = support;
    }

    public abstract String getSummaryText(String fg);

    public abstract String getKey();
}
