/*
 * Wizard panel with two masked fields for the web UI admin password. It is skipped when an
 * installable unit with the current key already exists. Otherwise, continuing requires a password
 * of at least six characters, a matching verify field and, if a "Webtop" unit exists, a "yes" to
 * the upgrade question. Only then is the password stored in the LNUI_U_PASSWORD installer
 * variable, which LNUIUtils later reads and encrypts into webuiProperties.xml. On a first visit
 * the fields are prefilled from the admin password in the Webtop configuration file.
 */
package com.branerix.install.lnui;

import com.branerix.install.actions.FindExistingIUs;
import com.branerix.install.actions.SilentAction;
import com.branerix.install.base.BaseEditPanel;
import com.branerix.install.base.BaseTextPanel;
import com.branerix.install.utils.ChoiceDialog;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.InstallableUnits;
import com.branerix.install.utils.InstallerUtils;
import com.branerix.install.utils.LogFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class PasswordPanel extends BaseEditPanel 
{

	static final long serialVersionUID = 60L;

	/**
	 * Returns true whenever the current key is already installed, so the panel is not shown. This
	 * matches LNUIUtils.postInstall, which only writes webuiProperties.xml when no existing unit
	 * is found.
	 */
	public boolean skip()
    {
        boolean canSkip = false;

        InstallableUnit current = m_support.getCurrentIU();
        InstallableUnit existing = FindExistingIUs.getExistingIU(m_support, current.getKey());
        if (existing != null)
            canSkip = true;

        return canSkip;
    }
    
    public boolean setupUI() throws Exception{
        super.setupUI();
        return true;
    }

    public boolean okToContinue()
    {
        boolean ok = true;

        Hashtable<String, String> silentTable = new Hashtable<String, String>();
        // Both entries are trimmed, so surrounding spaces are neither part of the stored password
        // nor counted toward the length limit.
        String pw1 = ( m_tf[0].getText()).trim();
        String pw2 = ( m_tf[1].getText()).trim();
    
        // The limit applies after trimming; for example, " abc12 " trims to "abc12", which has 5
        // characters and is rejected.
        if ( pw1.length() < 6 )
        {
            String title   = InstallerUtils.getLabel( m_support, "L_ERROR" );
            String message = InstallerUtils.getLabel( m_support, "E_PASSWORD_1" );

            InstallerUtils.ShowMessage( m_support, title, message );
            ok = false;
            return ok;
        }

        // Make sure 2 password fields are the same.
        if ( !pw1.equals( pw2 ) )
        {
            String title   = InstallerUtils.getLabel( m_support, "L_ERROR" );
            String message = InstallerUtils.getLabel( m_support, "E_PASSWORD_2" );

            InstallerUtils.ShowMessage( m_support, title, message );
            ok = false;
            return ok;
        }

    	// The variables and silent properties are written only after the upgrade question is
    	// accepted; answering "no" keeps the user on the panel with nothing stored.
    	ok = checkForUpgrade();

    	if (ok)
    	{    
	        m_support.setVariable("LNUI_U_PASSWORD", pw1, false);
	        m_support.setVariable("LNUI_U_PASSWORD_VERIFY", pw2, false);
			// Only the first password goes into the silent properties table; the verify value is
			// kept only as an installer variable.
			silentTable.put("LNUI_U_PASSWORD", pw1);
	    	SilentAction.writeSilentProperties(m_support, silentTable);
    	}

    	return ok;
    }
    
    /**
     * Returns false only when a Webtop unit exists and the chosen answer equals the localized "no"
     * label; in every other case it returns true.
     */
    private boolean checkForUpgrade()
    {
		boolean returnValue = true;
		
		InstallableUnit current = m_support.getCurrentIU();

        InstallableUnit existingWebtop = FindExistingIUs.getExistingIU(m_support, "Webtop");
        if (existingWebtop != null)
        {
			ChoiceDialog dialog = new ChoiceDialog();
			String title   = InstallerUtils.getLabel( m_support, "L_INFO" );
			String yes   = InstallerUtils.getLabel( m_support, "L_YES" );
			String no   = InstallerUtils.getLabel( m_support, "L_NO" );

			String existing = existingWebtop.getExtendedDesc();
			String currentDesc = current.getExtendedDesc();
	        String message = InstallerUtils.getLabeln(m_support, "M_UPGRADE_FROM_WEBTOP", 
	             new String[] {existing, currentDesc});
			Vector<String> choices = new Vector<String>();
			choices.addElement(yes);
			choices.addElement(no);
			dialog.create( title, message, choices);

			String answer = dialog.getAnswer();
			if (answer.equals(no))
			{
				returnValue = false;
			}
        }

        return returnValue;
    }

    public boolean okToGoPrevious()
    {
        return true;
    }

    public String getTitle()
    {
        return InstallerUtils.getLabel( m_support, "L_PASSWORD_TITLE" );
    }

    protected String[] getTexts()
    {
        // An empty LNUI_U_PASSWORD means nothing has been entered yet, so both fields take the
        // retrieved password and start out matching.
        String pw1 = m_support.substitute("LNUI_U_PASSWORD");
        String pw2 = m_support.substitute("LNUI_U_PASSWORD_VERIFY");
    	if (pw1.equals(""))
    	{
    		pw1 = retrievePassword();
    		pw2 = pw1;
    	}
        String[] texts = new String[2];
        texts[0] = pw1;
        texts[1] = pw2;
        return texts;
    }

    protected boolean isPasswordField(int index)
    {
        return true;
    }

    protected String[] getButtonTexts()
    {
        return new String[2];
    }

    protected String[] getLabels()
    {
        String[] labels = new String[2];
        labels[0] = getLabelHtml( "L_PASSWORD",        BaseTextPanel.getDefaultFontColor(), InstallerUtils.NORMAL );
        labels[1] = getLabelHtml( "L_PASSWORD_VERIFY", BaseTextPanel.getDefaultFontColor(), InstallerUtils.NORMAL );

        return labels;
    }

    protected String getDefaultText(int index)
    {
        if (index == 0)
            return "";
        if (index == 1)
            return "";
        
        return "";
    }

    @Deprecated
    protected String getButtonText()
    {
        return "";
    }

    protected String getTopPanelText()
    {
        return getHeaderHtml( "L_PASSWORD_HEADER", 
        		  BaseTextPanel.getDefaultFontColor(), 
        		  InstallerUtils.LARGE );
    }

    protected String getBottomPanelText()
    {
        return "";
    }

    protected void setFocus()
    {
        // Focus is requested only for an empty first field, so returning with prefilled text
        // leaves the focus unchanged.
        if (m_tf[0].getText().equals("") && !m_tf[0].hasFocus())
            m_tf[0].requestFocus();
    }

    /**
     * Returns "" when no existing units are known, when no Webtop unit is found, or when its
     * webtop.xml is absent.
     */
    private String retrievePassword()
    {
    	String password = "";
    	InstallableUnits existingIUs = FindExistingIUs.getExistingIUs();
        if (existingIUs == null)
        	return "";

        InstallableUnit existing = null;
    	
        existing = (InstallableUnit) existingIUs.containsValue("Key",
                "Webtop");

        if (existing != null)
        {
        	InstallableUnit webtop = (InstallableUnit) existing;
			String parentDirectory = (String)m_support.substitute("INSTALLER_USER_INSTALL_DIR");
			String xmlConfigFile = 
				GeneralUtils.fixFileName(parentDirectory + "/" + webtop.getKey() + "/config/webtop.xml");

			File file = new File(xmlConfigFile);
			if (! file.exists())
				return "";

			String line;
			BufferedReader in = null;
			try {
				in = new BufferedReader (new FileReader(xmlConfigFile));

				line = in.readLine();
				while (line != null)
				{
					// Every line is scanned, so if several lines mention the marker, the last
					// match wins.
					if (line.contains("WebtopAdminPassword"))
					{
						int pos = line.indexOf("value=");
						// Adding 7 skips `value="`; for `name="WebtopAdminPassword"
						// value="abc123"`, pos lands on 'a' and pos2 on the closing quote, which
						// yields "abc123".
						pos += 7;
						int pos2 = line.indexOf("\"", pos);
						password = line.substring(pos, pos2);
					}
					line = in.readLine();
				}
				in.close();
			}
			catch(IOException e)
			{
				// A read failure is only logged; the method returns whatever password was found
				// before the failure.
				LogFile.Log(e.getMessage(), 20, e.getStackTrace());
			}
			finally
			{
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					LogFile.Log("Cannot close " + xmlConfigFile, 30);
				}
			}
       	}

		return password;
   	}
}
