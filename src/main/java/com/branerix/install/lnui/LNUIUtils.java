package com.branerix.install.lnui;

import com.branerix.erpln.util.encryption.PasswordEncryption;
import com.branerix.install.InstallerSupport;
import com.branerix.install.actions.FindExistingIUs;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.InstallableUnits;
import com.branerix.install.utils.InstallerUtils;
import com.branerix.install.utils.InstallerXML;
import com.branerix.install.utils.LogFile;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LNUIUtils {

	/**
	 * Create config file webui.xml from the template file. An existing webui.xml is
	 * backed up with a timestamp suffix first.
	 *
	 * @param InstallerSupport support
	 * @param InstallableUnit current = currently selected IU
	 * @param Vector<String> - configuredFiles to be added to List of config files for restore
	 *
	 * @return a string pointing to the XML configuration file
	 * 
	 * @throws Exception
	 * 
	 */
	protected static String getXMLConfigFileContent(InstallerSupport support, InstallableUnit current, 
												   Vector<String> configuredFiles) 
			 throws Exception
	{
		// substitute for unique tag in webui.xml
		String parentDirectory = (String)support.substitute("INSTALLER_USER_INSTALL_DIR");
		String installedDirectory = 
				GeneralUtils.fixFileName(parentDirectory + "/" + current.getKey());
		String exportedConfigDir = 
				GeneralUtils.fixFileName(installedDirectory + "/config");
		String xmlConfigFile = 
				GeneralUtils.fixFileName(exportedConfigDir + "/"  + "webui.xml");

		String templateFile = 
			GeneralUtils.fixFileName(exportedConfigDir + "/" + current.getName().toLowerCase() + ".tpl");
		
		LogFile.Log("Configuring " + xmlConfigFile, 0);
		
		File file = new File(xmlConfigFile);
		File tplFile = new File(templateFile);
		long lastModified = tplFile.lastModified();
		try {
	    	InstallerXML _x = new InstallerXML();
	    	
			Document xmlDocument = _x.readDocument(templateFile);
	 
			xmlDocument.getDocumentElement().normalize();
	 
			NodeList contextNode = xmlDocument.getElementsByTagName("Context");
	 
			Element contextElement = null;
			for (int idx = 0; idx < contextNode.getLength(); idx++) {
	 
				Node nNode = contextNode.item(idx);
				contextElement  = (Element) nNode;
	 
				NamedNodeMap attributes = nNode.getAttributes();
				Node absPathNode = attributes.getNamedItem("docBase");
				if (absPathNode != null)
					absPathNode.setTextContent(installedDirectory + File.separator + "web");
				
				NodeList parameterNode = contextElement.getElementsByTagName("Parameter");
				 
				Element parameterElement = null;
				for (int idy = 0; idy < parameterNode.getLength(); idy++) {
					Node nyNode = parameterNode.item(idy);
					parameterElement  = (Element) nyNode;
					
					attributes = nyNode.getAttributes();
					Node namedItem = attributes.getNamedItem("name");
					if (namedItem != null) 
					{
						if (namedItem.getNodeValue().equals("ConfigPath"))
						{
							Node valueNode = attributes.getNamedItem("value");
							valueNode.setTextContent(exportedConfigDir);
						}
					}
				}
			}
			
			
			if (file.exists())
			{
				String timeStamp = (new Long(file.lastModified())).toString();
				GeneralUtils.copyFile(xmlConfigFile, xmlConfigFile + "_" + timeStamp, true);
			}

			_x.writeXMLtoFile(xmlConfigFile, _x.createXMLString(4, 65));
			GeneralUtils.addToVectorIfNotExists(configuredFiles, xmlConfigFile);
			LogFile.Log(xmlConfigFile + " created", 0);
	 
		} catch (Exception e) {
			LogFile.Log(e.getMessage(), 
					20);
			throw e;
		}

		file = new File(xmlConfigFile);
		if (lastModified != 0)
			file.setLastModified(lastModified);
		
		return xmlConfigFile;
	}

	/**
	 * Checks whether an upgrade/install-over existing product should take place. If the upgrade should take 
	 * place, the location of the backup directory for the old WebUI product is returned.
	 *
	 * @param InstallerSupport support
	 * @param InstallableUnit current = currently selected IU in the installation process.
	 * @param String productDescription - Folder where the old WebUI product is installed
	 * @param String key - unique string of the old interface found on the machine
	 * 
	 * @return the location of the backup directory for the old WebUI product, or "" if no upgrade
	 */
	protected static String checkBackupAndRemoveWebtop(InstallerSupport support, 
											    InstallableUnit current,
											    String productDescription,
											    String key)
			throws Exception
	{	
		String backupDir = getBackupWebtopDir(support, current, key, productDescription);
		if (backupDir.equals(""))
			return "";
		
		int numFiles = getNumWebtopInstalledFiles(productDescription, key);
		if ((numFiles == 0) || (backupDir.equals("")))
			return "";
		
		return backupDir;
	}
	
	/**
	 * Creates a backup of old WebUI product
	 *
	 * @param InstallerSupport support
	 * @param InstallableUnit current = currently selected IU in the installation process.
	 * @param String productDescription - Folder where the old WebUI product is installed
	 * @param String key - unique string of the old interface found on the machine
	 * @param String backupDir - location of the backup directory
	 * 
	 * @return nothing
	 */
	protected static void createWebtopBackup(InstallerSupport support, 
											 InstallableUnit current,
											 String productDescription,
											 String key,
											 String backupDir)
			throws Exception
	{	

		String srcDir = productDescription + File.separator + key;
		File bFile = new File(backupDir);
		if (bFile.exists())
		{
			support.setProgressStatusText(InstallerUtils.getLabel(support, "L_REMOVE_BACKUP"));
			LogFile.Log("Remove backup in " + backupDir, 0);
			GeneralUtils.removeAllFilesAndFolders(backupDir, false);
		}
		bFile.mkdirs();

		support.setProgressStatusText(InstallerUtils.getLabel1(support, "L_CREATE_BACKUP_WEBUI", current.getExtendedDesc()));
		LogFile.Log("Create backup in " + backupDir, 0);
		InstallerUtils.copyAllFilesAndFolders(support, srcDir, backupDir, true);
	}
	
	/**
	 * Removes the old WebUI product
	 *
	 * @param InstallerSupport support
	 * @param InstallableUnit current = currently selected IU in the installation process.
	 * @param String productDescription - Folder where the old WebUI product is installed
	 * @param String key - unique string of the old interface found on the machine
	 * 
	 * @return nothing
	 */
	protected static void removeWebtop(InstallerSupport support, 
									   InstallableUnit current,
									   String productDescription,
									   String key)
	{
        support.setProgressStatusText(InstallerUtils.getLabel1(support, "M_REMOVING_ADAPTER", 
        	current.getExtendedDesc()));

        String fullDir = productDescription + File.separator + key;
		GeneralUtils.removeAllFilesAndFolders(GeneralUtils.fixFileName(fullDir), false);
        support.setProgressStatusText("");

	}

	/**
	 * Performs post-installation activities:
	 *
	 *  - createWebuiProperties() (except when overwrite-installing)
	 *  - removeTplFiles
	 *  - Create shortcuts
	 *  - Upgrade help and restore
	 *
	 * @param InstallerSupport support
	 * @param InstallableUnit current = currently selected IU in the installation process.
	 * @param InstallableUnit previous = currently selected IU in the installation process.
	 * @param Vector<String> configuredFiles - Vector of configured files for restore
	 * @param String upgradeFrom = non-blank if upgrading existing installation or upgrading 
	 * 							   over an older version
	 * @param String port - Port number
	 * @param String shortcutsLocation - Full Path of shortcut location
	 * @param String iconPath - Full Path to the location of the icon file
	 * @param String backupLocation - Backup of help location
	 * @param String installedDirectory - Full Path of installed directory 
	 * @param String shortcutName - Name of the shortcuts
	 * 
	 * @return nothing
	 */
	protected static void postInstall(InstallerSupport support, 
									 InstallableUnit current,
									 InstallableUnit previous,
									 Vector<String> configuredFiles,
									 String upgradeFrom,
									 String port,
									 String shortcutsLocation,
									 String iconPath,
									 String backupLocation,
									 String installedDirectory,
									 String shortcutName)
	{

		//
		// create lnuiProperties.xml
		//
		InstallableUnit existing = FindExistingIUs.getExistingIU(support, current.getKey());
		if (existing == null)
		{
			try {
				LNUIUtils.createWebuiProperties(support, current, previous, configuredFiles, upgradeFrom);
			} catch (Exception e) {
				LogFile.Log("lnuiProperties.xml not updated " + e.getMessage(),
					20, e.getStackTrace());
			}
		}
		
		//
		// remove tpl files (webuiProperties.tpl and webui.tpl) from config folder
		//
		LNUIUtils.removeTplFiles(support, current);

		// create shortcuts
		LNUIUtils.removeShortcuts(support, current, port, shortcutsLocation);
        String shortcutFile = shortcutsLocation
				+ File.separator + current.getName()
				+ "Admin" 
				+ " (on port "
				+ port
				+ ")"; // append port

		String shortcutURL = "http://localhost:" 
			+ port
			+ "/" 
			+ "webui" 
			+ "/servlet/admin"; // without context (e.g. Webui)

        String shortcutIcon  = iconPath;
        LogFile.Log("Create shortcut: " 
            + shortcutFile
            + "URL: "
            + shortcutURL
            + "Icon file: "
            + shortcutIcon
            ,0);
		GeneralUtils.CreateInternetShortcut(shortcutFile, shortcutURL, shortcutIcon);

        shortcutFile = shortcutsLocation
				+ File.separator + current.getName()
				+ "Help" 
				+ " (on port "
				+ port
				+ ")"; // append port

		shortcutURL = "http://localhost:" 
			+ port
			+ "/" 
			+ "webui" 
			+ "/servlet/webhelp"; // without context (e.g. Webui)

        shortcutIcon  = iconPath;
        LogFile.Log("Create shortcut: " 
            + shortcutFile
            + "URL: "
            + shortcutURL
            + "Icon file: "
            + shortcutIcon
            ,0);
		GeneralUtils.CreateInternetShortcut(shortcutFile, shortcutURL, shortcutIcon);

		support.setProgressStatusText(InstallerUtils.getLabel(support, "L_RESTORE"));
        LogFile.Log("Restore backuped folders " + backupLocation + "/" + shortcutName + "/help",
			0);
		LNUIUtils.copyHelpDirFromBackup(support, current, backupLocation, "/" + shortcutName + "/help",
			installedDirectory);
		LNUIUtils.copyDirFromBackup(support, current, backupLocation, 
			"/" + shortcutName + "/applets/com/calravio/homepages/client/language",
			installedDirectory);
		LNUIUtils.copyDirFromBackup(support, current, backupLocation, 
			"/" + shortcutName + "/images/ssa/header",
			installedDirectory);
		support.setProgressStatusText("");

	}

	/**
	 * Remove shortcuts associated with WebUI product
	 *
	 * @param InstallerSupport support
	 * @param InstallableUnit current = currently selected IU in the installation process.
	 * @param String port - Port number
	 * @param String shortcutsLocation - Full Path of shortcut location
	 * 
	 * @return nothing
	 */
	protected static void removeShortcuts(InstallerSupport support, 
										 InstallableUnit current,
										 String port,
										 String shortcutsLocation)
	{

		// remove shortcuts
		InstallableUnit existing = FindExistingIUs.getExistingIU(support, current.getKey());
		String shortcutName = "";
		if (existing != null) {
			shortcutName = existing.getName() + "Admin";
			LNUIUtils.removelnuiShortcut(shortcutName, shortcutsLocation);
			LNUIUtils.removelnuiShortcut(shortcutName + " (on port " + port + ")", shortcutsLocation);


			shortcutName = existing.getName() + "Help";
			LNUIUtils.removelnuiShortcut(shortcutName, shortcutsLocation);
			LNUIUtils.removelnuiShortcut(shortcutName + " (on port " + port + ")", shortcutsLocation);
		}
		shortcutName = "WebUI (on port " + port + ")";
		LNUIUtils.removelnuiShortcut(shortcutName, shortcutsLocation);

		shortcutName = "WebUIAdmin (on port " + port + ")";
		LNUIUtils.removelnuiShortcut(shortcutName, shortcutsLocation);
		shortcutName = "WebUIHelp (on port " + port + ")";
		LNUIUtils.removelnuiShortcut(shortcutName, shortcutsLocation);
		shortcutName = "WebUI";
		LNUIUtils.removelnuiShortcut(shortcutName, shortcutsLocation);
		shortcutName = "WebUIAdmin";
		LNUIUtils.removelnuiShortcut(shortcutName, shortcutsLocation);
		shortcutName = "WebUIHelp";
		LNUIUtils.removelnuiShortcut(shortcutName, shortcutsLocation);
		shortcutName = "Webtop";
		LNUIUtils.removelnuiShortcut(shortcutName, shortcutsLocation);
		shortcutName = "WebtopAdmin";
		LNUIUtils.removelnuiShortcut(shortcutName, shortcutsLocation);
		shortcutName = "WebtopHelp";
		LNUIUtils.removelnuiShortcut(shortcutName, shortcutsLocation);

	}
	
	/**
	 * Creates the file webuiProperties.xml from webuiProperties.tpl, which must be present in 
	 * the config directory.
	 *<br>
	 * The element adminpassword under tag general is set to the encrypted password entered 
	 * in the installation wizard, the element webtopconfig to the config directory found 
	 * in the backup of the previous installation.
	 * An existing webuiProperties.xml is backed up with a timestamp suffix first.
	 * Errors are logged, not thrown.
	 * 
	 * @param InstallerSupport support
	 * @param InstallableUnit current - currently selected IU in the installation process.
	 * @param InstallableUnit previous - currently selected IU in the installation process.
	 * @param Vector<String> - configuredFiles - Vector of configured files for restore
	 * @param String upgradeFrom = non-blank if upgrading existing installation or upgrading 
	 * 							   over an older version
	 *          
	 * @return nothing
	 * 
	 * @throws Exception
	 */
	protected static void createWebuiProperties(InstallerSupport support, 
								                InstallableUnit current,
								                InstallableUnit previous,
								                Vector<String> configuredFiles,
								                String upgradeFrom) 
								                		throws Exception
		 {
			try{
			
				String parentDirectory = (String)support.substitute("INSTALLER_USER_INSTALL_DIR");
				String installedDirectory = GeneralUtils.fixFileName(parentDirectory + "/" + current.getKey());
				String fullDir = getConfigDir(support, previous, parentDirectory, upgradeFrom);
				
				File file = null;
				String filename = GeneralUtils.fixFileName(installedDirectory + "/config/webuiProperties.xml");

				String templateFilename = GeneralUtils.fixFileName(installedDirectory + "/config/webuiProperties.tpl");

				LogFile.Log("Modifying " + templateFilename, 0);
				
				boolean elementFound1 = false;
				boolean elementFound2 = false;
				NodeList mainNode;
			    Node valueNode;

			    InstallerXML inst = new InstallerXML();
			    File tplFile = new File(templateFilename);
				long lastModified = tplFile.lastModified();

			    Document _doc = inst.readDocument(templateFilename);
			    mainNode = _doc.getElementsByTagName("general");
			    for (int count = 0; count < mainNode.getLength(); count++)
			    {
			    	NodeList generalNode = mainNode.item(count).getChildNodes();
	    	
			    	for (int count1 = 0; count1 < generalNode.getLength(); count1++)
			    	{
			    		valueNode = generalNode.item(count1);
			    		String item = valueNode.getNodeName();
			    		if (item.equals("adminpassword"))
			    		{
			    			String retval = getEncyptedPassword(support);
			    			valueNode.setTextContent(retval);
			    			elementFound1 = true;
			    			LogFile.Log("Changed adminPassword", 0);
			    		}
			    		else if (item.equals("webtopconfig"))
			    		{
			    			valueNode.setTextContent(fullDir);
			    			elementFound2 = true;
			    		}
			    	}
			    }
			    
			    if (!(elementFound1) || !(elementFound2))
			    {
			    	String line = "Corrupt file: " + templateFilename;  
			    	Exception e = new Exception(line);
			    	e.fillInStackTrace();
					LogFile.Log(line, 20);
			    	throw e;
			    }
			    
			    file = new File(filename);
			    if (file.exists())
				{
					String timeStamp = (new Long(file.lastModified())).toString();
					GeneralUtils.copyFile(filename, filename + "_" + timeStamp, true);
				}

			    inst.writeXMLtoFile(filename, inst.createXMLString(4, 65));
			    file.setLastModified(lastModified);
			    GeneralUtils.addToVectorIfNotExists(configuredFiles, filename);
			    LogFile.Log("lnuiProperties.xml modified successfully" + GeneralUtils.endLine(),
					0);
			} 
			catch (Exception e)
			{
				LogFile.Log("createWebuiProperties generated an error." + GeneralUtils.endLine(), 20, e.getStackTrace());
			}

	 }
	
	/**
	 * Returns the config directory.
	 * 
	 * @param InstallerSupport support
	 * @param InstallableUnit current - currently selected IU in the installation process.
	 * @param String parentDirectory = parent directory name for base product
	 * @param String upgradeFrom = non-blank if upgrading existing installation or upgrading 
	 * 							   over an older version
	 * @return String configDir
	 * 
	 * @throws Exception
	 */
	protected static String getConfigDir(
		InstallerSupport support, 
		InstallableUnit current, 
		String parentDirectory,
		String upgradeFrom)
		throws Exception
	{
		String fullDir = "";
		
		if (!"".equals(upgradeFrom)) 
		{
			String ver1 = current.getKey() + 
				"_" + 
				current.getVersion() +
				"_" + 
				current.getBuild();
			String ver2 = (String)support.substitute("INSTALLER_PRODUCT_VERSION_NUMBER");
			String ver3 = (String)support.substitute("INSTALLER_PRODUCT_BUILD_NUMBER");
			ver1 += "_" + ver2 + "_" + ver3;
			String filename = GeneralUtils.fixFileName(parentDirectory + "/Backups/" + ver1 + "/config/" + 
					current.getName().toLowerCase() + ".xml");

			InstallerXML _x = new InstallerXML();
			Document xmlDocument = _x.readDocument(filename);
			xmlDocument.getDocumentElement().normalize();
 
			NodeList webuiNode = xmlDocument.getElementsByTagName("Parameter");
 
			for (int idx = 0; idx < webuiNode.getLength(); idx++) 
			{
				Node moNode = webuiNode.item(idx);
	 
				NamedNodeMap attributes = moNode.getAttributes();
				Node valueNameTag = attributes.getNamedItem("name");
				String field = valueNameTag.getTextContent();
				if (field.equals("WebtopConfigPath"))
				{
					// webtop config field
					Node valueNode = attributes.getNamedItem("value");
					fullDir = valueNode.getTextContent();
					String old_path1 = parentDirectory + File.separator + current.getKey();
					String old_path2 = GeneralUtils.fixFileName(parentDirectory + "/Backups/" + ver1);
					if (fullDir.startsWith(old_path1))
						fullDir = fullDir.replace(old_path1, old_path2);
				}
			}
		}
		
		return fullDir;
	}
	
	/**
	 * Get complete table of files that should be ignored by the upgrade
	 * 
	 * @param InstallableUnit current - currently selected IU in the installation process.
	 * @return Hashtable<String, String>
	 * 
	 * @throws Exception
	 */
	protected static Hashtable<String, String> getIgnoreTable(InstallableUnit current) throws Exception
    {
    	Hashtable<String, String>ignoreTable = null;

        InstallableUnits existingIUs = FindExistingIUs.getExistingIUs();
	    InstallableUnit existing = null;
	    if (existingIUs != null)
	    	existing = (InstallableUnit) existingIUs.containsValue("Key",
	    		current.getKey());
        if ((existingIUs != null) && (existing != null))
        {
        	LogFile.Log("creating hashtable...", 0);
        	ignoreTable = new Hashtable<String, String>();
			ignoreTable.put(
				GeneralUtils.fixFileName("images\\ssa\\header\\companylogo.gif"),
				"1");
			ignoreTable.put(
				GeneralUtils.fixFileName("images\\corporate\\header\\companylogo.gif"),
				"1");
			ignoreTable.put(
				GeneralUtils.fixFileName("images\\ms\\header\\companylogo.gif"),
				"1");
			ignoreTable.put(
				GeneralUtils.fixFileName("images\\purple\\header\\companylogo.gif"),
				"1");
			ignoreTable.put(
				GeneralUtils.fixFileName("images\\ssa\\header\\erphomebackground.jpg"),
				"1");
			ignoreTable.put(
				GeneralUtils.fixFileName("images\\purple\\webback.jpg"),
				"1");
			ignoreTable.put(
				GeneralUtils.fixFileName("images\\corporate\\webback.jpg"),
				"1");
			ignoreTable.put(
				GeneralUtils.fixFileName("images\\ms\\webback.jpg"),
				"1");
			LogFile.Log("The following files are ignored: ", 0);
			Enumeration<String> ignoreEnum = ignoreTable.keys();
			while (ignoreEnum.hasMoreElements())
			{
				String _f = (String)ignoreEnum.nextElement();
				LogFile.Log(_f, 0);
			}
		}

        return ignoreTable;
    }
	
	/**
	 * Restore differences from backup directory.
	 * 
	 * @param InstallerSupport support
	 * @param InstallableUnit current - currently selected IU in the installation process.
	 * @param String backup - Path pointing to backup directory of current installation.
	 * @param String dir - relative path to the backup directory
	 * @param String installedDirectory - Path pointing to the new installation directory.
	 */
	protected static void copyDirFromBackup(InstallerSupport support,
			InstallableUnit current,
			String backup,
			String dir,
			String installedDirectory) 
	{
		String source = backup + dir;
		String fullDir = installedDirectory + File.separator + current.getKey() + dir;

		try {
			InstallerUtils.copyAllFilesAndFolders(support, source, fullDir, true);
		} catch (Exception e) {
			// no files copied, but no need to stop installation
		}
	}

	/**
	 * Restore differences from backup directory, exclude directory "webtop."
	 *
	 * @param InstallerSupport support
	 * @param InstallableUnit current - currently selected IU in the installation process.
	 * @param String backup - Path pointing to backup directory of current installation.
	 * @param String dir - relative path to the backup directory
	 * @param String installedDirectory - Path pointing to the new installation directory.
	 */
	protected static void copyHelpDirFromBackup(InstallerSupport support,
			InstallableUnit current,
			String backup,
			String dir,
			String installedDirectory) 
	{
		String source = backup + dir;
		String fullDir = installedDirectory + File.separator + current.getKey() + dir;

		File tree = new File(source);
		File[] tree2 = tree.listFiles();
		try {
			for (File leaf : tree2)
			{
				String leafString = leaf.getName();
				if (!leafString.equals("webtop"))
					InstallerUtils.copyAllFilesAndFolders(support, leaf.getCanonicalPath(), fullDir + File.separator + leafString, true);
			}
		} catch (Exception e) {
			// no files copied, but no need to stop installation
		}
	}
	
	/**
	 * Reads InstalledFiles to find out whether upgrade of older version is possible
	 *  
	 * @param String productDescription - Folder where old WebUI instance is installed.
	 * @param String key - key of old WebUI instance installed.
	 * 
	 * @throws Exception
	 */
	private static int getNumWebtopInstalledFiles(String productDescription, 
												  String key) 
		throws Exception
	{
		Vector<String> installedFiles = new Vector<String>();

		InstallerUtils.readInstalledFiles(productDescription + File.separator + key + 
			File.separator + "InstalledFiles", installedFiles);
		
		return installedFiles.size();
	}
	
	/**
	 * Returns the backup directory for the old WebUI instance, or "" if it is not installed
	 *  
	 * @param InstallerSupport support
	 * @param InstallableUnit current - currently selected IU in the installation process.
	 * @param String key - key of old WebUI instance installed.
	 * @param String installDir - Folder where old WebUI instance is installed.
	 */
	private static String getBackupWebtopDir(
		InstallerSupport support, 
		InstallableUnit current, 
		String key,
		String installDir)
	{
		String backupDir = "";
		
		InstallableUnit existingInterface =
			FindExistingIUs.getExistingIU(support, key);
		
		if (existingInterface != null)
		{
			String ver1 = key;
			String ver2 = (String)support.substitute("INSTALLER_PRODUCT_VERSION_NUMBER");
			String ver3 = (String)support.substitute("INSTALLER_PRODUCT_BUILD_NUMBER");
			ver1 += "_" + existingInterface.getVersion() + "_" + existingInterface.getBuild() + 
				"_" + ver2 + "_" + ver3;
			backupDir = installDir + File.separator + "Backups" + File.separator + ver1;
		}
			
		return backupDir;
	}
		
	private static void removelnuiShortcut(
		String shortcutName,
		String shortcutsLocation)
	{
		/* Shortcuts are .url files on Windows and .lnk files elsewhere,
		 * placed in the given shortcuts folder.
		 */

		String fullPath = "";
	    if (GeneralUtils.isWindows())
	        fullPath = shortcutsLocation + java.io.File.separator + shortcutName + ".url";
	    else
		    fullPath = shortcutsLocation + java.io.File.separator + shortcutName + ".lnk";

	    File f = new File(fullPath);
		if (f.exists())
		{
			if ( f.delete() )
				LogFile.Log(fullPath + " deleted", 0);
			else
				LogFile.Log(fullPath + " not deleted", 0);
		}

	}
	
	private static void removeTplFiles(InstallerSupport support,
		  InstallableUnit current)
	{
		String parentDirectory = (String)support.substitute("INSTALLER_USER_INSTALL_DIR");
		String installedDirectory = 
			GeneralUtils.fixFileName(parentDirectory + "/" + current.getKey());
		String exportedConfigDir = 
			GeneralUtils.fixFileName(installedDirectory + "/config");
		String templateFile = 
			GeneralUtils.fixFileName(exportedConfigDir + "/" + current.getName().toLowerCase() + ".tpl");

		File f = new File(templateFile);
		if (f.exists())
			f.delete();

		templateFile =
			GeneralUtils.fixFileName(installedDirectory + "/config/webuiProperties.tpl");
		f = new File(templateFile);
		if (f.exists())
			f.delete();

	}
	
	private static String getEncyptedPassword(
			InstallerSupport support) throws Exception
	   {
		String password = (String)support.substitute("LNUI_U_PASSWORD");
		String encryption = "";

		try {
			encryption = PasswordEncryption.getEncryptionPassword(password);
		}
		catch (Exception e) {
			LogFile.Log(e.getMessage(), 20, e.getStackTrace());
			throw e;
		}
		return encryption;
 
	   }
}
