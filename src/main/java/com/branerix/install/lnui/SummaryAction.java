/*
 * Builds the HTML block that the installer summary shows for the lnui feature, and reports the key
 * of the current install unit. The text stays empty unless the chosen feature list mentions lnui;
 * otherwise it holds a heading, then config directory and web server lines, each styled with the
 * caller's foreground colour.
 */
package com.branerix.install.lnui;

import com.branerix.install.base.BaseSummaryAction;
import com.branerix.install.panels.InstallSummaryPanel;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallerUtils;

public class SummaryAction extends BaseSummaryAction
{

    @Override
    public String getSummaryText(String strForeground)
    {
        String chosenFeatures = m_support.substitute("INSTALLER_CHOSEN_INSTALL_FEATURE_LIST");
        String sMsg = "";

        // This is a substring test, so any chosen feature whose name contains "lnui" also adds
        // this section.
        if (chosenFeatures.contains("lnui"))
        {
            String sLnuiLabel = InstallerUtils.getLabel(m_support, "L_SUM_LNUISETTINGS");
            String sConfigDirLabel = InstallerUtils.getLabel(m_support, "L_CONFIG_DIR");
            String sWebServerLabel = InstallerUtils.getLabel(m_support, "L_SUM_WEBSERVER");

            String sConfigDir = m_support.substitute("LNUI_U_CONFIG_DIR");
            String sWebServer = m_support.substitute("LNUI_U_WEBSERVER");
            // The stored web server value becomes a label key by prefixing "L_", so a value X
            // shows the text of label L_X.
            sWebServer = InstallerUtils.getLabel(m_support, "L_" + sWebServer);

            // The heading passes different boolean flags from the two detail lines below.
            sLnuiLabel = GeneralUtils.getHTMLText(sLnuiLabel, strForeground, InstallerUtils.GENFONTFACE, InstallerUtils.NORMAL, true, false, true);
            sMsg += sLnuiLabel + "<br>";

            String sLine = InstallSummaryPanel.addLine(sConfigDirLabel, sConfigDir);
            sMsg += GeneralUtils.getHTMLText(sLine, strForeground, InstallerUtils.GENFONTFACE, InstallerUtils.NORMAL, false, false, false);

            sLine = InstallSummaryPanel.addLine(sWebServerLabel, sWebServer);
            sMsg += GeneralUtils.getHTMLText(sLine, strForeground, InstallerUtils.GENFONTFACE, InstallerUtils.NORMAL, false, false, false);
        }

        return sMsg;
    }

    @Override
    public String getKey()
    {
        return m_support.getCurrentIU().getKey();
    }
}
