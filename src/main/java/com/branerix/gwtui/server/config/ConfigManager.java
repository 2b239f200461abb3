package com.branerix.gwtui.server.config;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.User;
import com.branerix.gwtui.server.erp.SystemMessageManager;
import com.branerix.gwtui.server.ifs.AttrServiceFactory;
import com.branerix.gwtui.server.ifs.AttrSvcClient;
import com.branerix.gwtui.server.ifs.TokenHandler;
import com.branerix.gwtui.server.ln.KeystoreManager;
import com.branerix.gwtui.server.log.Log4jXmlDoc;
import com.branerix.gwtui.server.log.LogConfigurator;
import com.branerix.gwtui.server.provisioning.ProvisioningService;
import com.branerix.gwtui.server.user.UserProfiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * The ConfigManager is used to do disk operations on configuration files.
 * It provides file locking for safe access.
 */

public class ConfigManager
{
  private static final String FEDLET_CONF= "fedlet/conf";
  private static final String LOG4J_CONFIG  = "webuiLogConfig.xml";
  public  static final String USERS_DIR     = "users";
  private static final Logger LOG = ESAPI.getLogger(ConfigManager.class);
  
  private final Set<ChangeListener> m_changeListeners = new HashSet<ChangeListener>();
  
  private final ServletContext m_context;

  private final File          m_configDir, m_usersDir, m_propertiesFile;
  private final ResourceLocker  m_resouceLocker;
  private final boolean       m_cloudEnabled;
  private final TokenHandler  m_tokenHandler;

  private WebuiProperties     m_readonlyProperties;
  private RequestDispatcher   m_authDispatcher;
  private int                 m_LogElevateCount = 0;
  private SystemMessageManager  m_systemMessageManager = new SystemMessageManager();
  private HelpFallbacks m_helpFallbacks;
  private CachedHelpFallbacks m_cachedFallbacks;
  private HashMap<String, ApplicationState> m_applications = new HashMap<String, ApplicationState>();
  private int m_maxApplications = 0;
  private AttrSvcClient       m_ifsAttrSvcClient;
  private ProvisioningService m_provisioningService;
  private long                m_lastProvisioningServiceRevision;
  
  /**
   * Create an instance of the configuration manager.
   * 
   * @param a_context The application context.
   */
  public ConfigManager(ServletContext a_context)
  {
    m_context = a_context;
    // Set first: the log configuration, the keystore base directory and every file path below are
    // derived from this directory, and changeRootPriorityLevel reads the log config from it.
    m_configDir = findConfigDir();
    new LogConfigurator().initialize(m_configDir);
    KeystoreManager.getInstance().setBaseDir(m_configDir.getPath());
    m_usersDir = new File(m_configDir, USERS_DIR);
    m_propertiesFile = new File(m_configDir, "webuiProperties.xml");
    m_resouceLocker  = new ResourceLocker();

    // Make sure the requested log4j log level is used.
    changeRootPriorityLevel(null);

    // Determine if running in cloud mode.
    m_cloudEnabled = getProperties().isCloudEnabled();
    // The token handler depends on the cloud flag, so the flag must be read first. Both are final,
    // so a later change to the properties does not switch mode for this manager.
    m_tokenHandler = TokenHandler.getInstance(m_cloudEnabled);
    
    // Limit app to English locale.
    Locale.setDefault(Locale.ENGLISH);
    
    KeystoreManager.getInstance().refreshTrust();
    
    LOG.info(Logger.EVENT_SUCCESS, "ConfigManager(): file=" + m_propertiesFile);
  }

  /**
   * Get the webui properties. The properties are accessed in read only mode
   * and should not be modified. To get safe access to all properties
   * use the getAndLockProperties. The singleton readonly properties
   * is intended for frequently used settings.
   * 
   * @return Interface to read Properties settings.
   */
  public synchronized WebuiProperties getProperties()
  { LOG.debug(Logger.EVENT_SUCCESS, "getReadonlyProperties()");
    // Loaded lazily. If parsing fails, an exception is thrown and the load is retried on the next call.
    if (m_readonlyProperties==null)
    {
      try
      {
        WebuiProperties properties = new WebuiProperties(m_propertiesFile);
        m_readonlyProperties = properties;
      }
      catch (ConfigurationException e)
      {
        LOG.error(Logger.EVENT_FAILURE, "Failed to open webuiProperties.xml file. "+e.getMessage(), e);
        throw new RuntimeException("Failed to open webuiProperties.xml file.", e);
      }
    }
    return m_readonlyProperties;
  }
  
  /**
   * Get the configuration base directory path.
   * 
   * @return The path to the configuration base directory (not including fedlet).
   */
  public File getConfigDir()
  {
    return m_configDir;
  }

  /**
   * Get the IFS configuration directory path.
   * 
   * @return The path to the IFS configuration directory. 
   */
  public File getIfsConfigDir()
  {
    return new File(m_configDir, FEDLET_CONF);
  }
  

  /**
   * Get the default servlet context path.
   * 
   * @return The context path.
   */
  public String getContextPath()
  { return m_context.getContextPath();
  }

  /**
   * Get access to change the webui properties. The properties are locked and
   * have to be released using the releasePropertiesLock() function. If
   * anything is modified the properties have to be saved before releasing
   * the lock. If the lock is not released the disk file associated with the
   * properties will be locked forever.
   * 
   * @return Interface to read and write Properties settings.
   */
  public WebuiProperties getAndLockProperties()
  { LOG.debug(Logger.EVENT_SUCCESS, "getAndLockProperties()");
    // The lock is taken before reading, so the returned copy matches the disk until it is
    // released. On a parse failure the lock is released here, because the caller gets no object to
    // release.
    getFileLock(m_propertiesFile);
    try
    {
      WebuiProperties properties = new WebuiProperties(m_propertiesFile);
      LOG.debug(Logger.EVENT_SUCCESS, "Lock and return WebuiProperties");
      return properties;
    }
    catch (ConfigurationException e)
    {
      releaseFileLock(m_propertiesFile);
      String error = "Failed to open webuiProperties.xml file.";
      LOG.error(Logger.EVENT_FAILURE, error + e.getMessage());
      throw new RuntimeException(error, e);
    }
  }

  /**
   * Releases the webui properties previously locked. If the properties has
   * been modified it can be saved in the same call.
   * 
   * @param a_properties  The locked properties to release lock on.
   * @param a_save        If true the properties will be saved before releasing the lock.
   */
  public void releasePropertiesLock(WebuiProperties a_properties, boolean a_save)
  { LOG.debug(Logger.EVENT_SUCCESS, "releasePropertiesLock()");
    try
    {
      if (a_save) saveAndShare(a_properties);
    }
    finally
    {
      // Released even if saving throws, so the properties file is never left locked by this call.
      releaseFileLock(m_propertiesFile);
    }
  }
  
  public UserSettings getUserSettings(User a_user)
  {
    File file = getUserFile(a_user);
    getFileLock(file);
    try
    {
      return getUserSettings(file, a_user);
    }
    finally
    {
      releaseFileLock(file);
    }
  }

  public boolean saveUserSettings(UserSettings a_settings)
  {
    boolean saved = false;
    File file = getUserFile(a_settings.getUser());
    getFileLock(file);
    try
    {
      UserSettings currentVersion = getUserSettings(file, a_settings.getUser());      
      int revision = currentVersion.getRevision();
      // Optimistic revision check, done while the file lock is held. A save is accepted only if
      // the caller's copy is not older than the disk copy, and the stored revision becomes disk+1.
      // For example, with 4 on disk and two callers both holding 4, the first saves as 5 and the
      // second gets false.
      if (revision<=a_settings.getRevision())
      {
        a_settings.setRevision(revision+1);
        a_settings.save(file);
        saved = true;
      }
    }
    catch (Exception e)
    {
      String error = "Failed to save user settings file: "+file.getPath()+" message:"+e.getMessage();
      LOG.error(Logger.EVENT_FAILURE, error, e);
      throw new RuntimeException(error, e);
    }
    finally
    {
      releaseFileLock(file);
    }
    // Listeners run only after a successful save and after the file lock is released.
    if (saved) notifyChange();
    return saved;
  }
  
  
  public List<String> getUserProfileNames(User a_user, String a_environment, boolean a_includeHidden)
  {
    UUFile envFolder = getUserProfileFolder(a_user, a_environment);
    ArrayList<String> profileList = new ArrayList<String>();
    // listFiles gives null when the folder is missing or is not a directory, and that case yields
    // an empty list.
    File files[] = envFolder.getFile().listFiles();
    if (files!=null)
    {
      for (File file : files)
      {
        UUFile profileFile = new UUFile(file);
        String displayName = profileFile.getDisplayName();
        // Trim ending .xml
        if (displayName.endsWith(".xml"))
          displayName = displayName.substring(0, displayName.length()-".xml".length());
        if (a_includeHidden) profileList.add(displayName);
        else
        {
          // When hidden profiles are filtered, each profile is loaded individually under its own
          // file lock.
          UserProfile userProfile = getUserProfile(a_user, a_environment, displayName);
          if (!userProfile.isHidden()) profileList.add(displayName);
        }
      }
      Collections.sort(profileList);
    }
    return profileList;
  }

  public UserProfile createUserProfile(User a_user, String a_environment, String a_profile)
  {
    try
    {
      // A null file means the profile exists only in memory. Nothing is written until
      // saveUserProfile.
      UserProfile profile = new UserProfile(null, a_user, a_environment, a_profile);
      return profile;
    }
    catch (Exception e)
    {
      String error = "Failed to create new user profile";
      LOG.error(Logger.EVENT_FAILURE, error+e.getMessage(), e);
      throw new RuntimeException(error, e);
    }
  }
  
  public UserProfile getUserProfile(User a_user, String a_environment, String a_profile)
  {
    UUFile file = getUserProfileFile(a_user, a_environment, a_profile);
    getFileLock(file.getFile());
    try
    {
      return getUserProfile(file, a_user, a_environment, a_profile);
    }
    finally
    {
      releaseFileLock(file.getFile());
    }
  }


  public boolean saveUserProfile(UserProfile a_profile)
  {
    boolean saved = false;
    UUFile file = getUserProfileFile(a_profile.getUser(), a_profile.getEnvironment(), a_profile.getName());
    getFileLock(file.getFile());
    try
    {
      UserProfile currentVersion = getUserProfile(file, a_profile.getUser(), a_profile.getEnvironment(), a_profile.getName());
      int revision = currentVersion.getRevision();
      if (revision<=a_profile.getRevision())
      {
        a_profile.setRevision(revision+1);
        a_profile.save(file.getFile());
        saved = true;
      }
    }
    catch (Exception e)
    {
      String error = "Failed to save profile file: "+file.getFile().getPath()+" message:"+e.getMessage();
      LOG.error(Logger.EVENT_FAILURE, error, e);
      throw new RuntimeException(error, e);
    }
    finally
    {
      releaseFileLock(file.getFile());
    }
    if (saved) notifyChange();
    return saved;
  }


  public boolean deleteUserProfile(User a_user, String a_environment, String a_profile)
  {
    boolean retval = false;
    UUFile file = getUserProfileFile(a_user, a_environment, a_profile);
    getFileLock(file.getFile());
    try
    {
      // delete returns false when the file does not exist, and listeners are told only of an
      // actual deletion.
      retval = file.getFile().delete();
    }
    finally
    {
      releaseFileLock(file.getFile());
    }
    if (retval) notifyChange();
    return retval;
  }

  
  /****************************************************************************
   * 
   * Private implementation
   * 
   ***************************************************************************/

  
  private synchronized void saveAndShare(WebuiProperties a_properties)
  { LOG.debug(Logger.EVENT_SUCCESS, "saveAndShare()");
    try
    {
      a_properties.save(m_propertiesFile);
      // Drops the cached read-only copy so the next getProperties reloads from disk. Both methods
      // are synchronized, so no reader sees the cache mid-swap.
      m_readonlyProperties = null;
    }
    catch (Exception e)
    { LOG.error(Logger.EVENT_FAILURE, "Failed to save webuiProperties.xml file. " + e.getMessage(), e);
      throw new RuntimeException("Failed to save webuiProperties.xml file.", e);
    }
  }
  private void getFileLock(File a_file)
  {
    String path;
    try
    {
      // Locks are keyed by canonical path, so different spellings of the same file share one lock.
      path = a_file.getCanonicalPath();
    }
    catch (IOException e)
    {
      String error = "Failed to get file lock on file:"+a_file.getPath();
      LOG.error(Logger.EVENT_FAILURE, error+e.getMessage(), e);
      throw new RuntimeException(error, e);
    }
    m_resouceLocker.aquireResource(path);    
  }

  private void releaseFileLock(File a_file)
  {
    String path;
    try
    {
      path = a_file.getCanonicalPath();
    }
    catch (IOException e)
    {
      String error = "Failed to release file lock on file:"+a_file.getPath();
      LOG.error(Logger.EVENT_FAILURE, error+e.getMessage(), e);
      throw new RuntimeException(error, e);
    }
    m_resouceLocker.releaseResource(path);    
  }

  private UserSettings getUserSettings(File a_file, User a_user)
  {
    try
    {
      UserSettings settings = new UserSettings(a_file, a_user);
      return settings;
    }
    catch (Exception e)
    {
      String error = "Failed to open userSettings file:"+a_file.getPath();
      LOG.error(Logger.EVENT_FAILURE, error+e.getMessage(), e);
      throw new RuntimeException(error, e);
    }
  }

  
  private File getUserFile(User a_user)
  {
    File userDir;
    if (a_user.getTenant().isEmpty())
    {
      // If no tenant is configured put the user files in the users directory with the UPN as directory name.
      userDir = new File(m_usersDir, a_user.getUpn());
    }
    else
    {
      // If tenant is used put the user files in a tenant subdirectory with the user name as directory name.
      userDir = new File(m_usersDir, a_user.getTenant()+File.separator+a_user.getName());
    }
    File settingsFile = new File(userDir,  "settings.xml");
    return settingsFile;
  }

  private UserProfile getUserProfile(UUFile file, User a_user, String a_environment, String a_name)
  {
    try
    {
      UserProfile profile = new UserProfile(file.getFile(), a_user, a_environment, a_name);
      return profile;
    }
    catch (Exception e)
    {
      String error = "Failed to open user profile file:"+file.getFile().getPath();
      LOG.error(Logger.EVENT_FAILURE, error+e.getMessage(), e);
      throw new RuntimeException(error, e);
    }
  }

  private UUFile getUserProfileFile(User a_user, String a_environment, String a_profile)
  {
    UUFile envFolder = getUserProfileFolder(a_user, a_environment);
    UUFile profileFile = new UUFile(envFolder, a_profile+".xml");
    // The profile name comes from the caller, so the check runs on the final path with ".xml"
    // appended. A name like "../settings" cannot leave the environment folder.
    checkInsideFolder(envFolder.getFile(), profileFile.getFile());
    return profileFile;
  }

  private void checkInsideFolder(File a_base, File a_file)
  {
    try
    {
      String base = a_base.getCanonicalPath();
      String path = a_file.getCanonicalPath();
      // Compares canonical paths, so ".." segments and links are resolved first. The separator
      // suffix stops a sibling from passing as a child: base "/cfg/users/bob" must not accept
      // "/cfg/users/bob2/x.xml". "/cfg/users/bob/../alice/p.xml" resolves to
      // "/cfg/users/alice/p.xml" and is rejected. The base itself is accepted.
      if (!path.equals(base) && !path.startsWith(base.endsWith(File.separator) ? base : base + File.separator))
      {
        String error = "Invalid user file path: "+a_file.getPath();
        LOG.error(Logger.EVENT_FAILURE, error);
        throw new IllegalArgumentException(error);
      }
    }
    catch (IOException e)
    {
      String error = "Failed to resolve user file path: "+a_file.getPath();
      LOG.error(Logger.EVENT_FAILURE, error+e.getMessage(), e);
      throw new RuntimeException(error, e);
    }
  }

  private UUFile getUserProfileFolder(User a_user, String a_environment)
  {
    File userFolder;
    // Must build the same user folder as getUserFile, so settings.xml and the environment folders
    // stay side by side. No tenant gives users/<upn>; a tenant gives users/<tenant>/<name>.
    if (a_user.getTenant().isEmpty())
    {
      // If no tenant is configured put the user files in the users directory with the UPN as directory name.
      userFolder = new File(m_usersDir, a_user.getUpn());
    }
    else
    {
      // If tenant is used put the user files in a tenant subdirectory with the user name as directory name.
      userFolder = new File(m_usersDir, a_user.getTenant()+File.separator+a_user.getName());
    }
    UUFile envFolder = new UUFile(userFolder, a_environment);
    // Same check for the environment name, measured against the user folder.
    checkInsideFolder(userFolder, envFolder.getFile());
    return envFolder;
  }  
  
  /**
   * Find the property base path. 
   * @return The path for property files. 
   */
  private File findConfigDir()
  {
    // Precedence, first match wins: ConfigPath in the webapp's configuration.properties, then the
    // ConfigPath init parameter, then jboss.server.config.dir, then ln.configuration, then
    // <webapp>/config. The two ConfigPath sources reject only empty strings; the system properties
    // also reject blank ones.
    File webappDir = getWebAppDir();
    File configPath = readConfigProperties(webappDir);

    if(configPath == null)
    {
      String path = m_context.getInitParameter("ConfigPath");
      if (StringUtils.isNotEmpty(path))
      {
        configPath = new File(path);
      }
    }

    if (configPath == null)
    {
      String jbossConfigDir = System.getProperty("jboss.server.config.dir");
      if (StringUtils.isNotBlank(jbossConfigDir))
      {
        configPath = new File(jbossConfigDir);
      }
    }

    if (configPath == null)
    {
      String path = System.getProperty("ln.configuration");
      if ( StringUtils.isNotBlank(path) )
      {
        configPath = new File(path);
      }
    }
    
    if (configPath == null)
    {
      configPath = new File(webappDir, "config");
    }
    
    return configPath;
  }

  /** Read name/value pair from configuration.properties */
  private File readConfigProperties (File webappDir)
  {
    File configPath = null;

    FileInputStream stream = null;
    try
    {
      File propertiesFile = new File(webappDir, "configuration.properties");
      // A missing file is not an error. Null is returned, so the next source is tried. A read
      // error is logged and also yields null.
      if (propertiesFile.exists())
      {
        stream = new FileInputStream(propertiesFile);
        Properties props = new Properties();
        props.load(stream);
        String path = props.getProperty("ConfigPath");
        if (StringUtils.isNotEmpty(path))
        {
          configPath = new File(path);
        }
      }
    }
    catch (IOException e1)
    {
      LOG.error(Logger.EVENT_FAILURE, "Failed reading configuration.properties. " + e1.getMessage(), e1);
    }
    finally
    {
      try
      {
        // Close errors are ignored, since the value has already been read.
        if (stream != null) stream.close();
      }
      catch (IOException e)
      {}
    }
    return configPath;
  }

  /** Get application web app dir */
  private File getWebAppDir()
  {
    String webappDir = m_context.getRealPath("/");
    return new File(webappDir);
  }


  public void setAuthDispatcher(RequestDispatcher dispatcher)
  {

    m_authDispatcher = dispatcher;
  }

  public RequestDispatcher getAuthDispatcher()
  {

    return m_authDispatcher;
  }

  public synchronized void elevateLogLevel()
  {

    m_LogElevateCount++;
    // Elevations are counted, and only the first one can change the level. It raises the root to
    // INFO only when the current level is stricter: WARN becomes INFO, while DEBUG or INFO is left
    // alone.
    if ((m_LogElevateCount==1) && (!Level.INFO.isGreaterOrEqual(org.apache.log4j.Logger.getRootLogger().getLevel()))) {
    // Raise logging to info level on the first elevation request.
    changeRootPriorityLevel(Level.INFO);
    }
  }

  public synchronized void revertLogLevel()
  {

    // The guard keeps the count from going negative on an unmatched revert. When the last
    // elevation is reverted, the level is reloaded from the log config file rather than restored
    // to its earlier value.
    if (m_LogElevateCount > 0)
    {
      m_LogElevateCount--;
      if (m_LogElevateCount==0)
      {
        changeRootPriorityLevel(null);
      }
    }
  }

  /** Logging level is configured in LOG4J_CONFIG, but if user
   * has configured a customized logging level it will be used.
   *
   * @param a_level Customized level or null to load level from LOG4J_CONFIG
   */
  private void changeRootPriorityLevel(Level a_level)
  { Log4jXmlDoc xmlDoc = readLogConfig();
    if (xmlDoc != null)
    {
      // Null means the level comes from the file threshold. If the config cannot be read, the root
      // level is left unchanged.
      if (a_level==null) a_level = xmlDoc.getFileThreshold().toLevel();

      // Configure the log4j loggers.
      org.apache.log4j.Logger.getRootLogger().setLevel(a_level);
      LOG.always(Logger.EVENT_SUCCESS, "Using root logger level "+a_level);
    }

 }

  public synchronized Log4jXmlDoc readLogConfig()
  {
    // Reread from disk on every call, with no caching.
    File configFile = new File(getConfigDir().getPath(), ConfigManager.LOG4J_CONFIG);
    Log4jXmlDoc xmlDoc;
    try
    {
      xmlDoc = new Log4jXmlDoc(configFile);
      xmlDoc.extractInformation();
    }
    catch (ConfigurationException ex)
    {
      xmlDoc = null;
      LOG.always(Logger.EVENT_FAILURE, "Error reading log4j configuration from file " + configFile.getAbsolutePath(), ex);
    }
    return xmlDoc;
  }

  public boolean saveLogConfig(Log4jXmlDoc a_doc)
  {
    boolean success = false;
    File f = a_doc.getPropertiesFile();
    try
    {
      // Locks the document's own file, keyed by its canonical path like the other locks.
      getFileLock(f);
      a_doc.saveInformation();
      success = true;
      LOG.always(Logger.EVENT_SUCCESS, "Configured root logging level "+a_doc.getRootPriorityLevel());
    }
    catch (ConfigurationException ex)
    {
      LOG.info(Logger.EVENT_FAILURE, "Failed to save the configuration file "+f.getAbsolutePath());
    }
    finally
    {
      releaseFileLock(f);
    }
    return success;
  }

  public SystemMessageManager getSystemMessageManager()
  { return m_systemMessageManager;
  }

  public HelpFallbacks getHelpFallbacks()
  {
    if (m_helpFallbacks==null)
    {
      m_helpFallbacks = new HelpFallbacks();
      m_helpFallbacks.update(getProperties().getHelpSettings());
    }
    return m_helpFallbacks;
  }

  public void refreshHelpFallbacks()
  {
    // Only an already created instance is updated. The cached fallbacks are always dropped and
    // rebuilt on the next getCachedFallbacks.
    if (m_helpFallbacks!=null) m_helpFallbacks.update(getProperties().getHelpSettings());
    clearCachedHelpFallbacks();
  }

  public synchronized CachedHelpFallbacks getCachedFallbacks()
  {
    if (m_cachedFallbacks==null) m_cachedFallbacks = new CachedHelpFallbacks();
    return m_cachedFallbacks;
  }

  public synchronized void clearCachedHelpFallbacks()
  {
    if (m_cachedFallbacks  !=null) m_cachedFallbacks = null;
  }
  
  public void addApplication(ApplicationState a_application)
  { m_applications.put(a_application.getApplicationId(), a_application);
    int count = m_applications.size();
    // High-water mark that never decreases. Adding 3, removing 2 and adding 1 leaves a size of 2
    // and a maximum of 3.
    if (count>m_maxApplications) m_maxApplications = count;
  }
  
  public void removeApplication(String a_applicationId)
  { m_applications.remove(a_applicationId);
  }
  
  public Collection<ApplicationState> getApplications()
  { return m_applications.values();
  }
  
  public int getMaxApplications()
  { return m_maxApplications;
  }
  
  public String  getSupportedServletApi()
  {
    // Pick the minor and major API version the server offers
    return String.format("%s.%s", m_context.getMajorVersion(), m_context.getMinorVersion());
  }
  
  public String getServerInfo()
  { 
    return m_context.getServerInfo();
  }
  
  private void notifyChange()
  {
    // Listeners sit in a HashSet, so the call order is unspecified and adding the same listener
    // twice registers it once.
    for (ChangeListener listener : m_changeListeners)
    {
      listener.onChange(this);
    }
  }
  
  public void addChangeListener(ChangeListener listener)
  {
    m_changeListeners.add(listener);
  }

  public void removeChangeListener(ChangeListener listener)
  {
    m_changeListeners.remove(listener);
  }

  public interface ChangeListener
  {
    public void onChange(ConfigManager a_configManager);
  }
  
  public TokenHandler getTokenHandler()
  { return  m_tokenHandler;
  }

  public boolean isCloudEnabled()
  { return m_cloudEnabled;      
  }

  public synchronized AttrSvcClient getIfsAttrSvcClient()
  {
    if (m_ifsAttrSvcClient==null)
    {
      AttrServiceFactory factory = AttrServiceFactory.getInstance(m_cloudEnabled);
      // Created once with the settings current at that time. This field is assigned nowhere else.
      m_ifsAttrSvcClient = factory.getClient(getProperties().getAttrServiceSettings());
    }
    
    return m_ifsAttrSvcClient;
  }

  /**
   * Returns the provisioning service.
   * 
   * @return The provisioning service. 
   */
  public synchronized ProvisioningService getProvisioningService()
  {
    ProvisioningApiSettings apiConfig = getProperties().getProvisioningApiSettings(); 
    long currentRevision = apiConfig.getRevision();
    // The service is rebuilt whenever the provisioning settings revision differs from the one it
    // was built with. On the first call the service is null, so it is created even when the
    // revision equals the initial 0.
    if (m_lastProvisioningServiceRevision!=currentRevision)
    {
      // Something has changed in the configuration. Flush the service and recreate it.
      m_provisioningService = null;
    }
    if (m_provisioningService==null)
    {
      m_provisioningService = ProvisioningService.getInstance(m_cloudEnabled, 
                                                              apiConfig, 
                                                              getProperties().getNamedEnvironment(apiConfig.getEnvironment()),
                                                              new UserProfiles(new File(getConfigDir(), USERS_DIR), m_cloudEnabled));
      m_lastProvisioningServiceRevision = currentRevision;
    }
    return  m_provisioningService;
  }

}
