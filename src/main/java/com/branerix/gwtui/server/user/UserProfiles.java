package com.branerix.gwtui.server.user;

import com.branerix.gwtui.server.config.UUFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * This class handles file related tasks for environments manager i.e
 * retrieve all the tenants, users, environments or profiles based on
 * the user ID, the name of the environment or the profile name.
 */
public class UserProfiles {
	
	private static final Logger LOG = ESAPI.getLogger(UserProfiles.class);
	private static final String SEP = File.separator;
	private File m_path;
	/**
	 * In multi-tenant mode the top-level folders are tenants, each holding one folder per user
	 * GUID. Otherwise the top level holds the user folders directly.
	 */
	private final boolean m_multiTenant;
	
	public UserProfiles(final File path, boolean a_multiTenant) {
		
		m_multiTenant = a_multiTenant;
		m_path = path;
	}
	/**
	 * Returns all tenants defined in the profiles folder
	 * @return list of tenants, or null if not multi-tenant
	 */
	public List<String> getAllTenants() {
		
		// Returns null rather than an empty list in single-tenant mode, so callers must check the
		// mode first.
		if (!m_multiTenant)
			return null;
		
		List<String> tenants = new ArrayList<String>();
		
		// listFiles() returns null when the folder is missing or not a directory. In that case the
		// list stays empty.
		if (m_path.listFiles() != null) {
			for (File file : m_path.listFiles()) {
				
				if (file.isDirectory()) {
					
					tenants.add(file.getName());
				}
			}
		}
		
		return tenants;
	}
	
	/**
	 * Returns all unique user IDs defined in the profiles folder
	 * @return list of users
	 */
	public List<ProfileUser> getAllUsers() {
		
		List<ProfileUser> files = new ArrayList<ProfileUser>();
		
		if (m_multiTenant) {
			
			for (String tenant : getAllTenants()) {
				
				for (File guid : (new File(m_path, tenant)).listFiles()) {
					
					if (guid.isDirectory()) {
						
						files.add(new ProfileUser(guid.getName(), tenant));
					}
				}
			}
		}
		else {
			
			if (m_path.listFiles() != null) {
				
				for (File file : m_path.listFiles()) {
					
					if (file.isDirectory()) {
						
						files.add(new ProfileUser(file.getName()));
					}
				}
			}
		}
		
		return files;
	}
	
	/**
	 * Returns tenant id that contains the specified GUID
	 * @return tenant id, or an empty string if none is found
	 */
	public String getTenantByGUID(String a_guid) {
		
		// An empty string means either single-tenant mode or no matching entry.
		if (!m_multiTenant)
			return "";
		
		for (String tenant : getAllTenants()) {
			
			for (File file : (new File(m_path, tenant)).listFiles()) {
				
				// Any entry name matches, file or folder. The first tenant in listing order wins.
				if (file.getName().equals(a_guid))
					return tenant;
			}
		}
		
		return "";
	}
	
	/**
	 * Returns environment list that is available for the given user
	 * @return list of environments
	 */
	public List<String> getEnvironmentsByUser(final ProfileUser a_user) {
		
		List<String> files = new ArrayList<String>();
		File tempFile;
		UUFile uuFile;
		
		// A user with an empty name always gets an empty list.
		if (!a_user.getName().equals("")) {
			
			// Get the environments by going through the user's folder
			tempFile = new File(m_path + SEP + a_user.getPath());
			
			if (tempFile.listFiles() != null) {
				
				for (File file : tempFile.listFiles()) {
					
					if (file.isDirectory()) {
						
						uuFile = new UUFile(file);
						files.add(uuFile.getDisplayName());
					}
				}
			}
		}
		return files;
	}
	
	/**
	 * Returns profiles available for the given user and the environment
	 * @return list of profiles
	 */
	public List<String> getProfilesByEnvironment(final ProfileUser a_user, final String a_environment) {
		
		List<String> files = new ArrayList<String>();
		UUFile tempFile = new UUFile(new File(m_path + SEP + a_user.getPath()), a_environment);
		
		// Get the profiles by going through the user's environment folder
		if (tempFile.getFile().listFiles() != null) {
			
			for (File file : tempFile.getFile().listFiles()) {
				
				// Only plain files ending in ".xml" count as profiles, and the extension is
				// stripped, so "default.xml" becomes "default".
				if (!file.isDirectory() && (file.getPath().endsWith(".xml"))) {
					
					UUFile uuFile = new UUFile(file);
					files.add(uuFile.getDisplayName().substring(0, uuFile.getDisplayName().lastIndexOf(".xml")));
				}
			}
		}
		
		return files;
	}
	
	/**
	 * Deletes the file managed by this object from the file system
	 * @param a_user user
	 * @param a_environment environment
	 * @param a_profile name of the profile
	 * @return true if and only if the file or directory is successfully delete, false otherwise
	 */
	public boolean deleteFile(final ProfileUser a_user, final String a_environment, final String a_profile) {
		
		File userDir = new File(m_path + SEP + a_user.getPath());
		UUFile envUUFile = new UUFile(userDir, a_environment);
		UUFile profUUFile = new UUFile(envUUFile.getFile(), a_profile + ".xml");
		File profFile;
		boolean deleteUser = false;
		boolean deleteEnvironment = false;
		boolean profileIsDeleted = false;
		
		// There's only 1 profile
		if (profUUFile.getFile().exists() && getProfilesByEnvironment(a_user, a_environment).size() == 1) {
			
			deleteEnvironment = true;
			
			// There's only 1 environment
			if (getEnvironmentsByUser(a_user).size() == 1)
				deleteUser = true;
		}
		
		try {
			
			if (deleteUser) {
				
				// Delete the user folder
				FileUtils.deleteDirectory(userDir);
				// deleteDirectory signals failure only by throwing, so reaching this line means
				// the folder is gone.
				profileIsDeleted = true;
			}
			else if (deleteEnvironment) {
				
				// Delete the user's environment folder
				FileUtils.deleteDirectory(envUUFile.getFile());
				profileIsDeleted = true;
			}
			else {
				
				// Delete profile file
				profFile = profUUFile.getFile();
				// File.delete() returns false rather than throwing, for example when the profile
				// file does not exist.
				profileIsDeleted = profFile.delete();
			}
		}
		catch (IOException e) {
			LOG.error(Logger.EVENT_FAILURE, "Unable to delete file", e);
		}
		
		return profileIsDeleted;
	}
	
	
	/**
	 * Checks whether the directory represented by this object exists, and is a user folder or contain a user folder
	 * @param a_user user
	 * @return true if and only if the file or directory exists; false otherwise
	 */
	public boolean isUser(final ProfileUser a_user) {
		
		// Checks existence only, so a plain file at this path also counts.
		return new File(m_path, a_user.getPath()).exists();
	}
	
	/**
	 * Delete tenant directory
	 * @param tenantId tenant id
	 */
	public void deleteTenant(final String tenantId) {
		
		// Does nothing in single-tenant mode.
		if (m_multiTenant) {
			
			File tenantPath = new File(m_path, tenantId);
			
			if (tenantPath.isDirectory()) {
				
				try {
					
					// The size is computed only when it will be logged, because sizeOfDirectory
					// walks the whole tree.
					if (LOG.isInfoEnabled()) {
						
						long size = FileUtils.sizeOfDirectory(tenantPath);
						LOG.info(Logger.EVENT_SUCCESS, "Removing tenant user profiles (" + size + " bytes), path=" + tenantPath.getAbsolutePath());
					}
					
					FileUtils.deleteDirectory(tenantPath);
				}
				catch (IOException e) {
					LOG.error(Logger.EVENT_FAILURE, "Failure to remove tenant user profiles, path=" + tenantPath.getAbsolutePath(), e);
				}
			}
			else {
				
				LOG.info(Logger.EVENT_UNSPECIFIED, "Tenant delete request ignored, path=" + tenantPath.getAbsolutePath());
			}
		}
	}
	
}
