package com.branerix.install.tomcat;

import at.jta.Key;
import at.jta.RegistryErrorException;
import at.jta.Regor;

import com.branerix.install.actions.FindExistingIUs;
import com.branerix.install.actions.SilentAction;
import com.branerix.install.base.BaseEditPanel;
import com.branerix.install.base.BaseTextPanel;
import com.branerix.install.utils.ChoiceDialog;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.InstallerUtils;
import com.branerix.install.utils.LogFile;

import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Panel for the Tomcat web server ports and, on Windows, the service names.
 *
 */
public class WebServerPortsPanel extends BaseEditPanel {

	private static final long serialVersionUID = 58L;

	// tf[] texts array positions
	private static final int HTTP = 0;
	private static final int AJP = 1;
	private static final int SHUTDOWN = 2;
	private static final int SERVICENAME = 3;
	private static final int SERVICEDISPNAME = 4;

	protected String [] m_labels = null;
	protected String [] m_tomcatDirs = null;
	protected String [] m_texts = new String [5];

    public boolean skip() {
    	boolean shouldSkip = false;

    	// m_tomcatDirs must be set before getTexts(), because checkDispName scans the other Tomcat
    	// directories through it. getLabels() must run before checkValue, which uses m_labels for
    	// error titles.
    	m_tomcatDirs = InstallerUtils.getInstalldirsFromReg(m_support).split(",");

    	// Get the Tomcat IU.
        InstallableUnit thisIU = m_support.getCurrentIU();
        InstallableUnit existingInstance = FindExistingIUs.getExistingIU( m_support, thisIU.getKey());
    	String	installType = m_support.substitute("BI_CHOSENINSTALLSET");

        m_texts = getTexts();
        getLabels();

    	// If any can't be skipped, won't be skipped
        // if tomcat already installed and Tomcat is updated silently
        if (existingInstance != null)
        	shouldSkip = true;
    	// if the install type is not custom then we may skip
    	else if (!installType.equals("Custom")) {
    		shouldSkip = true;

    		// Validate the ports
    		for(int i = 0; i <= SHUTDOWN; i++)
    			if (!checkValue(i, m_texts[i])) {
    				shouldSkip = false;
    				break;
    			}

    		// Validate the service name and service display name
    		if (shouldSkip) {
    			shouldSkip = checkServiceNames(SERVICENAME);
    		}
    	}

    	// Write the user properties
    	if (shouldSkip)
    		writeData();

        return shouldSkip;
    }



    public boolean setupUI() throws Exception {
    	return super.setupUI();
   }

    public boolean okToContinue() {
    	// Sized to the number of fields. On non-Windows systems the service-name slots stay null,
    	// and writeData reads them only on Windows.
    	m_texts = new String[m_tf.length];

    	int i;
    	for(i = 0; i <= SHUTDOWN; ++i) {
    		// Ports are validated in field order, and focus goes to the first rejected field.
    		if (checkValue(i)) {
	    		m_texts[i] = m_tf[i].getText().trim();
    		} else {
    			m_tf[i].requestFocus();
    			return false;
    		}
    	}

    	// On Windows we also have to check the Tomcat service names
    	if (GeneralUtils.isWindows()) {
	    	// i continues from SERVICENAME, so this copies only the two service-name fields.
	    	for(; i <= SERVICEDISPNAME; ++i) {
	    		m_texts[i] = m_tf[i].getText().trim();
	    	}

            if (! checkServiceNames(SERVICENAME))
            	return false;
    	}

		writeData();

    	return true;
    }

    /**
     * Saves the ports and service names as variables and as silent properties.
     */
    protected void writeData() {
    	Hashtable<String, String> hashtable = new Hashtable<String, String>();
		// Each value is set as an installer variable and also collected under the same key for the
		// silent properties file.
		m_support.setVariable("TC_U_HTTP_PORT", m_texts[HTTP]);
		hashtable.put( "TC_U_HTTP_PORT", m_texts[HTTP]);

		m_support.setVariable("TC_U_AJP_PORT", m_texts[AJP]);
		hashtable.put( "TC_U_AJP_PORT", m_texts[AJP]);

		m_support.setVariable("TC_U_SHUTDOWN_PORT", m_texts[SHUTDOWN]);
		hashtable.put( "TC_U_SHUTDOWN_PORT", m_texts[SHUTDOWN]);

    	// The service names are written only on Windows, which is the only case where their fields
    	// exist.
    	if (GeneralUtils.isWindows()) {
    		m_support.setVariable( "TC_SERVICE_NAME", m_texts[SERVICENAME]);
    		hashtable.put( "TC_SERVICE_NAME", m_texts[SERVICENAME]);

    		m_support.setVariable( "TC_SERVICE_DISPLAYNAME", m_texts[SERVICEDISPNAME]);
    		hashtable.put( "TC_SERVICE_DISPLAYNAME", m_texts[SERVICEDISPNAME]);
    	}

    	SilentAction.writeSilentProperties(m_support, hashtable);
    }

    public boolean okToGoPrevious() {
        return true;
    }

    public String getTitle() {
		return InstallerUtils.getLabel(m_support, "L_WEBSERVERPORTS_TITLE");
    }

    protected String[] getTexts() {
    	InstallableUnit iu;

    	/*
    	 * Get info about Tomcat in case of update.
    	 */
    	if ( ( iu = FindExistingIUs.getExistingIUs().containsValue( "Key", "Tomcat")) != null) {
    		String	baseDir		= m_support.substitute( "BI_USER_INSTALL_DIR");
            String	curTcDir	= m_support.substitute( "TC_TOMCATVERSION");
            String	licenseDir	= baseDir + File.separator + curTcDir;
    		String	existingDir = "";

            // A version with fewer than three dot parts gets the build appended: version "8.5"
            // with build "23" gives "apache-tomcat-8.5.23", while "8.5.23" is used as is.
            if( iu.getVersion().split("\\.").length < 3) {
            	existingDir = "apache-tomcat-" + iu.getVersion() + "." + iu.getBuild();
            } else {
            	existingDir = "apache-tomcat-" + iu.getVersion();
            }

            String serverXmlFile = GeneralUtils.fixFileName(licenseDir + "/conf/server.xml");

            // If the installed Tomcat directory name differs from the current version's, the ports
            // are read from the existing directory's server.xml.
            if( !curTcDir.equals(existingDir)) {
            	serverXmlFile = GeneralUtils.fixFileName(baseDir + "/" + existingDir + "/conf/server.xml");
            }

        	m_texts[HTTP] = InstallTomcatAction.getPortNumber( serverXmlFile, "TC_HTTP_PORT");
        	m_texts[AJP] = InstallTomcatAction.getPortNumber( serverXmlFile, "TC_AJP_PORT");
        	m_texts[SHUTDOWN] = InstallTomcatAction.getPortNumber( serverXmlFile, "TC_SHUTDOWN_PORT");

        	if (GeneralUtils.isWindows()) {
        		try {
	        		String tomcatDir = baseDir + File.separator + existingDir;
	        		String serviceNames[] = InstallTomcatAction.getServiceNames( m_support, tomcatDir);

	        		// Element 0 is the service name. The display name is optional, and without it
	        		// the default display name is used after making it unique.
	        		m_texts[SERVICENAME] = serviceNames[0];

	        		if (serviceNames.length > 1)
	        			m_texts[SERVICEDISPNAME] = serviceNames[1];
	        		else {
	        			m_texts[SERVICEDISPNAME] = m_support.substitute("TC_SERVICE_DISPLAYNAME");
	        			// Make sure the default service display name is unique
	        			checkDispName( m_texts[SERVICEDISPNAME], 0);
	        		}

	        	} catch(Exception ex) {
	        		// An error occurred while trying to read the service names from
	        		// installTomcatService.bat
	        		String error = InstallerUtils.getLabel(m_support, "ERROR");
	            	// On failure the message is shown and the service-name texts keep whatever
	            	// they held before.
	            	String msg = InstallerUtils.getLabel1(m_support, "E_SERVICE_NAME", iu.getDir() + "\\bin\\installTomcatService.bat");
	            	InstallerUtils.ShowMessage(m_support, error, msg);
	        	}
        	}
        } else {
        	m_texts[HTTP]= m_support.substitute("TC_U_HTTP_PORT");
        	m_texts[AJP] = m_support.substitute("TC_U_AJP_PORT");
        	m_texts[SHUTDOWN] = m_support.substitute("TC_U_SHUTDOWN_PORT");

        	if (GeneralUtils.isWindows()) {
        		m_texts[SERVICENAME] = m_support.substitute("TC_SERVICE_NAME");
        		m_texts[SERVICEDISPNAME] = m_support.substitute("TC_SERVICE_DISPLAYNAME");
            }
        }

    	return m_texts;
    }

    /**
     * If the display name already exists in the registry
     * we will make it unique.
     * @throws Exception
     */
	protected void checkDispName(String dispName, int exp) throws Exception {
		int i = 0;
		boolean displayNameExist = false;
		boolean displayNameExistInOtherTomcat = false;

		if (m_texts.length > 1) {
			displayNameExist = checkServiceDispNameInReg( m_texts[SERVICEDISPNAME], exp);

			if (!displayNameExist)
				displayNameExistInOtherTomcat = checkServiceNameInOtherTomcats( m_texts[SERVICEDISPNAME], 1);  // 1: BI_DISPLAYNAME

			if (displayNameExist || displayNameExistInOtherTomcat) {
				// Each retry appends the next number to the name passed in, so the suffixes build
				// up: "X" becomes "X 1", then "X 1 2", then "X 1 2 3", until neither check finds
				// the name.
				m_texts[SERVICEDISPNAME] = dispName + " " + ++exp;
				checkDispName(m_texts[SERVICEDISPNAME], exp);
			}
		}
	}

    /**
     * @return String [] of field labels
     */
    protected String[] getLabels() {
		// Three port fields, plus the two service-name fields on Windows. m_labels uses the same
		// index constants as m_texts.
		int size = 3;

		if (GeneralUtils.isWindows())
			size = 5;

		m_labels = new String[size];
		String[] headers= new String[size];
		String fc = BaseTextPanel.getDefaultFontColor();

		headers[HTTP] = getLabelHtml( "L_WEBSERVERPORTS_HTTP_PORT", fc, InstallerUtils.NORMAL);
		m_labels[HTTP] = InstallerUtils.getLabel(m_support, "L_WEBSERVERPORTS_HTTP_PORT");

		headers[AJP] = getLabelHtml( "L_WEBSERVERPORTS_AJP_PORT", fc, InstallerUtils.NORMAL);
		m_labels[AJP] = InstallerUtils.getLabel(m_support, "L_WEBSERVERPORTS_AJP_PORT");

		headers[SHUTDOWN] = getLabelHtml("L_WEBSERVERPORTS_SHUTDOWN_PORT",fc, InstallerUtils.NORMAL);
		m_labels[SHUTDOWN] = InstallerUtils.getLabel(m_support, "L_WEBSERVERPORTS_SHUTDOWN_PORT");

		if (GeneralUtils.isWindows()) {
			headers[SERVICENAME] = getLabelHtml( "L_WEBSERVERPORTS_SERVICE_NAME", fc, InstallerUtils.NORMAL);
			m_labels[SERVICENAME] = InstallerUtils.getLabel(m_support, "L_WEBSERVERPORTS_SERVICE_NAME");

			headers[SERVICEDISPNAME] = getLabelHtml("L_WEBSERVERPORTS_SERVICE_DISPLAY_NAME", fc, InstallerUtils.NORMAL);
			m_labels[SERVICEDISPNAME] = InstallerUtils.getLabel(m_support, "L_WEBSERVERPORTS_SERVICE_DISPLAY_NAME");
		}

		return headers;
    }

    /**
     * @param i int indicates the current panel field number
     * @return boolean is this input field a password?
     */
    protected boolean isPasswordField(int i) {
        return false;
    }

    /**
     * @return String [] of button text
     */
    protected String[] getButtonTexts() {
    	return new String[5];
	}

    /**
     * @return String default text for the input field
     */
    protected String getDefaultText(int textIndex) {
		return "";
	}
    @Deprecated
    protected String getButtonText() {
    	return null;
    }

    /**
     * @return String of the text to display at top panel.
     */
	protected String getTopPanelText() {
		return getHeaderHtml("L_WEBSERVERPORTS_HEADER", BaseTextPanel.getDefaultFontColor(), InstallerUtils.LARGE);
	}

	/**
	 * @return String with the text for the bottom panel
	 */
	protected String getBottomPanelText() {
		return "";
	}

	/**
	 * Does nothing.
	 */
	protected void setFocus() {
	}

	/**
	 * Check the port
	 * @param index
	 */
	protected boolean checkValue(int index) {
		// Only the port fields are validated here, and the service-name fields always pass.
		if(index < SERVICENAME)
			return checkValue(index, m_tf[index].getText().trim());

		return true;
	}

	/**
	 * Check the port
	 * @param int i Index
	 * @param String portNumber port number
	 */
	protected boolean checkValue(int i, String portNumber) {
		String question_title = m_labels[i];

		try {
			// Need to validate that numbers were entered.
			Integer port = new Integer(portNumber);

			// simply return true if the port number is 0
			if(port == 0) {
				return true;
			}

			// check if the port number is within the range 1025 - 65535
			if(port < 1025 || port > 65535) {
				this.showError("E_PORT_RANGE", question_title);
				return false;
			}

			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			boolean portIsUsed = GeneralUtils.checkPort(port);
			boolean portInUse = checkPortInOtherTomcats(portNumber);
			setCursor(Cursor.getDefaultCursor());

			// Continue silently only when both checks pass: GeneralUtils.checkPort returns true
			// and no other Tomcat's server.xml uses this port. Otherwise the user is asked, and
			// answering "no" rejects the value.
			if (portIsUsed && portInUse) {
				return true;
			} else {
		        String message = InstallerUtils.getLabel1(m_support, "E_PORT_ERROR", portNumber);

		        ChoiceDialog choice = new ChoiceDialog();
		    	String yes = InstallerUtils.getLabel(m_support, "L_YES");
		    	String no = InstallerUtils.getLabel(m_support, "L_NO");
		        Vector<String> choices = new Vector<String>();
		        choices.add( yes);
		        choices.add( no);
		        // The last two characters of the label are dropped to form the dialog title, in
		        // the same way as showError does.
		        question_title = question_title.substring(0, question_title.length() - 2);

		        choice.create( question_title, message, choices);
		        if (choice.getAnswer().equals(no))
		        	return false;
		        else
		        	return true;
			}

		} catch (IOException e) { // an I/O exception has occurred
			this.showError("E_SOCKET_ERROR", question_title);
			return false;
        } catch (SecurityException e) {	// when the java.net.SocketPermission is disabled
        	this.showError("E_PORT_NOT_ALLOWED", question_title);
        	return false;
		} catch (NumberFormatException e) {
			this.showError("E_PORT_RANGE", question_title);
			return false;
		} catch(IllegalArgumentException e) {
			return false;
		}

	}

	protected void showError(String errorNumber, String labelName, String ... parameters) {
		String title = labelName.substring(0, labelName.length() - 2);
		String msg = InstallerUtils.getLabeln(m_support, errorNumber, parameters);
		InstallerUtils.ShowMessage(m_support, title, msg);
	}

	protected boolean checkPortInOtherTomcats(String port) {
		String baseDir = m_support.substitute("BI_USER_INSTALL_DIR");

		for(String tomcatDir : m_tomcatDirs) {
			File tcBaseDir = new File(tomcatDir);

			// The current install directory and directories that no longer exist are not scanned.
			if(!tcBaseDir.exists() || tomcatDir.equals(baseDir))
				continue;

			File tcDirs[] = tcBaseDir.listFiles();
			// Only subdirectories named "apache-tomcat-*" that have a conf/server.xml are
			// compared.
			for(File tc : tcDirs) {
				String tcName = tc.getName();

				if(tcName.startsWith("apache-tomcat-")) {
					String serverXmlFile = GeneralUtils.fixFileName(tomcatDir + "/" + tcName + "/conf/server.xml");
			        File	fSxf		 = new File(serverXmlFile);

		            if (fSxf.exists()) {
			        	// Returns false as soon as the port matches the HTTP, AJP or shutdown port
			        	// of another Tomcat, and true if none matches.
			        	if (InstallTomcatAction.getPortNumber(serverXmlFile, "TC_HTTP_PORT").equals(port))
			        		return false;
			        	if (InstallTomcatAction.getPortNumber(serverXmlFile, "TC_AJP_PORT").equals(port))
			        		return false;
			        	if (InstallTomcatAction.getPortNumber(serverXmlFile, "TC_SHUTDOWN_PORT").equals(port))
			        		return false;
		            }
				}
			}
		}

		return true;
	}

	protected boolean checkServiceNameInReg(String serviceName) {
		if (!GeneralUtils.isWindows())
			return false;

		boolean found = false;
		Regor regor = null;
		Key key = null;

		try {
			regor = new Regor();
			// Only the names of the service subkeys are compared. Any registry error is logged and
			// treated as "not found".
			key = regor.openKey( Regor.HKEY_LOCAL_MACHINE, "SYSTEM\\CurrentControlSet\\services\\");

			if ( key != null) {
				List<String> keyList = regor.listKeys( key);
				for (int i = 0; i < keyList.size(); i++) {
					if (keyList.get(i).equals( serviceName)) {
						found = true;
						break;
					}
				}
			}
		} catch( Exception e) {
			// It's OK if can't enumerate the "SYSTEM\\CurrentControlSet\\services\\" path.
			LogFile.Log( e.getMessage(), 20, e.getStackTrace());
		} finally {
			if ( key != null)
				try {
					regor.closeKey( key);
				} catch( RegistryErrorException ex) {
				}
		}

		return found;
	}

	protected boolean checkServiceDispNameInReg(String serviceDispName, int exp) {
		if (!GeneralUtils.isWindows())
			return false;

		boolean found = false;
		Regor regor = null;
		Key regorKey = null;
		Key svcRegorKey = null;

		try {
			regor = new Regor();
			String keyPath = "SYSTEM\\CurrentControlSet\\services\\";
			regorKey = regor.openKey( Regor.HKEY_LOCAL_MACHINE, keyPath);

			if ( regorKey != null) {
				List<String> keyList = regor.listKeys( regorKey);

				for (int i = 0; i < keyList.size(); i++) {
					String key = keyList.get(i);
					// Each service subkey is closed before the next one is opened. On a match the
					// loop breaks with the key still open, and the finally block closes it.
					svcRegorKey = regor.openKey( Regor.HKEY_LOCAL_MACHINE, keyPath + "\\" + key);

					if ( svcRegorKey != null) {
						byte[] values = regor.readValue( svcRegorKey, "DisplayName");

						// Services without a DisplayName value are skipped.
						if ((values == null) || (values.length == 0)) {
							regor.closeKey( svcRegorKey);
							svcRegorKey = null;
							continue;
						}
						String displayName = Regor.parseValue(values);

						if ((displayName != null) && displayName.equals(serviceDispName)) {
							found = true;
							break;
						}
						regor.closeKey( svcRegorKey);
						svcRegorKey = null;
					}
				}
			}
		} catch( Exception e) {
			// It's OK if can't enumerate the "SYSTEM\\CurrentControlSet\\services\\" path.
			LogFile.Log( e.getMessage(), 20, e.getStackTrace());
		} finally {
			try
			{
				if ( svcRegorKey!=null)
					regor.closeKey( svcRegorKey);
				if ( regorKey != null)
					regor.closeKey( regorKey);
			} catch( Exception e) {
			}
		}

		return found;

	}

	/**
	 * Check all other Tomcats if a service name is in use on Windows only
	 * @param serviceName Name of the service to check
	 * @param serviceNameType 0: BI_SERVICENAME, 1: BI_DISPLAYNAME
	 * @return true if the service name is in use.
	 * @throws Exception
	 */
	protected boolean checkServiceNameInOtherTomcats(String serviceName, int serviceNameType) throws Exception {
		if (!GeneralUtils.isWindows())
			return false;

		String baseDir = m_support.substitute("BI_USER_INSTALL_DIR");
		File tcBaseDir = null;

		for(String tomcatDir : m_tomcatDirs) {
			tcBaseDir = new File(tomcatDir);

			if(!tcBaseDir.exists() || tomcatDir.equals(baseDir))
				continue;

			File tcDirs[] = tcBaseDir.listFiles();
			for(File tc : tcDirs) {
				String tcName = tc.getName();

				if(tcName.startsWith("apache-tomcat-")) {
					String tomcatDirectory = GeneralUtils.fixFileName( tomcatDir + "/" + tcName);
					String	serviceNames[] = InstallTomcatAction.getServiceNames( m_support, tomcatDirectory);

		        	// serviceNameType indexes the array returned by getServiceNames: 0 for the
		        	// service name, 1 for the display name. Unlike checkPortInOtherTomcats, true
		        	// here means the name is taken.
		        	if (serviceNames.length > serviceNameType && serviceName.equals(serviceNames[serviceNameType]))
		        		return true;
				}
			}
		}

		return false;
	}

	/**
     * Check if the Tomcat service name is unique
     * @param serviceNameIndex int index in the table
     * @return boolean true if the service name is unique
     */
    protected boolean checkServiceNames(int serviceNameIndex) {
    	if (!GeneralUtils.isWindows())
    		return true;

    	int i = serviceNameIndex;
    	try {

	    	// make sure that the service names are not empty
			if(m_texts[SERVICENAME].equals("")) {
				this.showError("E_VALID_NAME", m_labels[SERVICENAME], m_texts[SERVICENAME]);
				return false;
			}

			if(m_texts[SERVICEDISPNAME].equals("")) {
				this.showError("E_VALID_NAME", m_labels[SERVICEDISPNAME], m_texts[SERVICEDISPNAME]);
				return false;
			}

			// check if the service name exists in the registry
			if(checkServiceNameInReg( m_texts[SERVICENAME])) {
				this.showError("E_SERVICE_NAME_EXIST", m_labels[SERVICENAME], m_texts[SERVICENAME]);
				return false;
			}

			// check if the service name is used by any other Tomcat on Windows
			if (!checkServiceNameInOtherTomcats( m_texts[SERVICENAME], 0)) // m_texts[3]: BI_SERVICENAME
				return true;

			this.showError("E_SERVICE_NAME_EXIST", m_labels[SERVICENAME], m_texts[SERVICENAME]);
			return false;

    	} catch (Exception e) {
    		// Any exception from the registry or other-Tomcat checks rejects the names and reports
    		// both of them.
    		this.showError("E_SERVICE_READ_ERROR", InstallerUtils.getLabel(m_support, "L_ERROR"), m_texts[SERVICENAME], m_texts[SERVICEDISPNAME]);
    		return false;
		}
    }
}
