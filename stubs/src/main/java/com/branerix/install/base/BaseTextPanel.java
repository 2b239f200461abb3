// Stand-in for the installer framework's wizard panel (com.branerix.install.base): a Swing panel
// with a header and a footer text; the wizard asks it whether to skip it and whether its answers
// let the install go on.
package com.branerix.install.base;

import com.branerix.install.InstallerSupport;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallerUtils;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class BaseTextPanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    protected InstallerSupport m_support;

    public void setSupport(InstallerSupport support)
    {
        m_support = support;
    }

    public static String getDefaultFontColor()
    {
        return "#000000";
    }

    protected String getLabelHtml(String key, String color, int size)
    {
        return "<html>" + GeneralUtils.getHTMLText(InstallerUtils.getLabel(m_support, key), color,
                InstallerUtils.GENFONTFACE, size, false, false, false) + "</html>";
    }

    protected String getHeaderHtml(String key, String color, int size)
    {
        return "<html>" + GeneralUtils.getHTMLText(InstallerUtils.getLabel(m_support, key), color,
                InstallerUtils.GENFONTFACE, size, true, false, false) + "</html>";
    }

    /** Builds the panel: the header on top, the footer below. */
    public boolean setupUI() throws Exception
    {
        removeAll();
        setLayout(new BorderLayout());
        add(new JLabel(getTopPanelText()), BorderLayout.NORTH);
        add(new JLabel(getBottomPanelText()), BorderLayout.SOUTH);
        return true;
    }

    public abstract String getTitle();

    public abstract boolean skip();

    public abstract boolean okToContinue();

    public abstract boolean okToGoPrevious();

    protected abstract String getTopPanelText();

    protected abstract String getBottomPanelText();
}
