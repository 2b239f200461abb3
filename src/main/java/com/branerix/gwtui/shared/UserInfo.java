/*
 * Holds a user's language, company, data-language, permission and menu settings as a serializable
 * bean. Most members are plain getter and setter pairs with no validation. The exceptions are
 * setCompany, which sets code and description together; setCapabilities, which copies its input;
 * and hasCapability and hasInContextApps, which treat a missing set as empty. Defaults matter:
 * company change and license continue start true, the change-company version starts at 1, the
 * activate-event and menu versions start at 0, several strings start empty while others start
 * null, and capabilities, in-context apps and role start null.
 */
package com.branerix.gwtui.shared;

import com.branerix.component.shared.Pair;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class UserInfo implements Serializable {

	public static enum Capability {
		RUNPROGRAM,
		CHANGECOMPANY,
		CHANGEDATALANG,
		SHOWLOG,
		USERSETTINGS,
		ABOUT,
		SELECTACTIVITY,
		SYSTEMMESSAGE,
		NONINTMESSMODE,
		DEBUGSHELL,
		RESTART,
		HOMEWINDOW,
		CLASSICDEBUG,
		WARNBEFORECLOSE,
		CHANGEROLE,
		CHANGEMENU
	}

	public static enum InContextApp {
		NAVIGATOR,
		ODM
	}

	private boolean m_bidi;

	private String m_languageCode;

	private String m_languageDescription;

	private String m_currPack;

	private String m_company;

	private String m_companyDescription;

	/**
	 * Starts true, unlike the run-program and personalization flags, which start false until set.
	 */
	private boolean m_companyChangeAllowed = true;

	private LanguageInfo m_dataLang;

	private boolean m_nonInteruptingMessageMode;

	private Date m_lastLoginDate;

	private boolean m_runProgramAlllowed;

	private boolean m_personalizationAllowed;

	private String m_licenseMessage;

	/**
	 * Also starts true, so isLicenseContinue reports true even if no license data was ever set.
	 */
	private boolean m_licenseContinue = true;

	private int m_firstDayOfWeek;

	private boolean m_menuTree;

	private boolean m_processTree;

	/**
	 * Plain numbers with no checking; the defaults are 1 here and 0 for the activate-event
	 * version, so readers see those values until the setters run.
	 */
	private int m_changeCompanyVersion = 1;
	
	private int m_activateEventVersion = 0;
	
	/**
	 * Defaults to 3 until setNumCompanyDigits replaces it; no range check is applied.
	 */
	private int m_numCompanyDigits = 3;

	private boolean m_unicode = false;

	/**
	 * Starts as an empty map, so getFilterOperator returns null rather than failing before
	 * setFilterData is called.
	 */
	private HashMap<FilterOperatorId, FilterOperator> m_filterOperators = new HashMap<FilterOperatorId, FilterOperator>();

	/**
	 * Likewise, getFilterTypeOperators returns null for any type until this table is replaced.
	 */
	private HashMap<Form.ModelData.FieldType, FilterOperatorId[]> m_filterTypeOperators = new HashMap<Form.ModelData.FieldType, FilterOperatorId[]>();

	/**
	 * Null until setCapabilities runs; until then getCapabilities returns null, while
	 * hasCapability returns false.
	 */
	private HashSet<Capability> m_capabilities;

	private Set<InContextApp> m_inContextApps;

	/**
	 * Initialised to an empty string, like the next five strings and m_clientMode, whereas the
	 * language, company and license strings start null.
	 */
	private String m_environment = ""; //$NON-NLS-1$

	private String m_name = ""; //$NON-NLS-1$

	private String m_fullName = ""; //$NON-NLS-1$

	private String m_bshell = ""; //$NON-NLS-1$

	private String m_command = ""; //$NON-NLS-1$

	private String m_profileName = ""; //$NON-NLS-1$
	
	private boolean m_systemMessages = false;

	private boolean m_supportsStartupSessions = false;

	private String m_clientMode = "";
	
	/**
	 * Null until setCurrentRole stores a pair, which is kept as passed.
	 */
	private Pair<String, String> m_role;

	private int m_xmlMenuVersion = 0;

	private int m_hideMenu = 0;
	
	public int getNumCompanyDigits()
	{
		return this.m_numCompanyDigits;
	}
	
	public void setNumCompanyDigits(int digits)
	{
		this.m_numCompanyDigits = digits;
	}

	public boolean isBidi() {
		return m_bidi;
	}

	public void setBidi(boolean a_bidi) {
		this.m_bidi = a_bidi;
	}

	public String getLanguageCode() {
		return m_languageCode;
	}

	public void setLanguageCode(String a_languageCode) {
		this.m_languageCode = a_languageCode;
	}

	public String getLanguageDescription() {
		return m_languageDescription;
	}

	public void setLanguageDescription(String a_languageDescription) {
		this.m_languageDescription = a_languageDescription;
	}

	public String getCurrPack() {
		return m_currPack;
	}

	public void setCurrPack(String a_currPack) {
		this.m_currPack = a_currPack;
	}

	public String getCompany() {
		return m_company;
	}

	/**
	 * Code and description can only be set together, so one call changes both; there is no
	 * separate setter for the description.
	 */
	public void setCompany(String a_company, String a_companyDescription) {
		this.m_company = a_company;
		this.m_companyDescription = a_companyDescription;
	}

	public String getCompanyDescription() {
		return m_companyDescription;
	}

	/**
	 * Stores the LanguageInfo reference as passed; getDataLang returns null until then.
	 */
	public void setDataLang(LanguageInfo a_dataLang) {
		this.m_dataLang = a_dataLang;
	}

	public LanguageInfo getDataLang() {
		return m_dataLang;
	}

	public boolean isNonInteruptingMessageMode() {
		return m_nonInteruptingMessageMode;
	}

	public void setNonInteruptingMessageMode(boolean a_nonInteruptingMessageMode) {
		this.m_nonInteruptingMessageMode = a_nonInteruptingMessageMode;
	}

	public Date getLastLoginDate() {
		return m_lastLoginDate;
	}

	public void setLastLoginDate(Date a_lastLoginDate) {
		this.m_lastLoginDate = a_lastLoginDate;
	}

	public boolean isRunProgramAllowed() {
		return m_runProgramAlllowed;
	}

	public void setRunProgramAlllowed(boolean a_runProgramAlllowed) {
		this.m_runProgramAlllowed = a_runProgramAlllowed;
	}

	public boolean isPersonalizationAllowed() {
		return m_personalizationAllowed;
	}

	public void setPersonalizationAllowed(boolean a_personalizationAllowed) {
		this.m_personalizationAllowed = a_personalizationAllowed;
	}

	public String getLicenseMessage() {
		return m_licenseMessage;
	}

	public void setLicenseMessage(String a_licenseMessage) {
		this.m_licenseMessage = a_licenseMessage;
	}

	public boolean isLicenseContinue() {
		return m_licenseContinue;
	}

	public void setLicenseContinue(boolean a_licenseContinue) {
		this.m_licenseContinue = a_licenseContinue;
	}

	public int getFirstDayOfWeek() {
		return m_firstDayOfWeek;
	}

	public void setFirstDayOfWeek(int a_firstDayOfWeek) {
		this.m_firstDayOfWeek = a_firstDayOfWeek;
	}

	public boolean isMenuTree() {
		return m_menuTree;
	}

	public void setMenuTree(boolean a_menuTree) {
		this.m_menuTree = a_menuTree;
	}

	public boolean isProcessTree() {
		return m_processTree;
	}

	public void setProcessTree(boolean a_processTree) {
		this.m_processTree = a_processTree;
	}

	/**
	 * Returns null for an id the table does not contain.
	 */
	public FilterOperator getFilterOperator(FilterOperatorId id) {
		return m_filterOperators.get(id);
	}

	/**
	 * Returns the stored array itself, or null for a type with no entry.
	 */
	public FilterOperatorId[] getFilterTypeOperators(Form.ModelData.FieldType type) {
		return m_filterTypeOperators.get(type);
	}

	/**
	 * Stores both caller maps by reference, replacing the defaults; each must be non-null because
	 * the lookups call get on them directly.
	 */
	public void setFilterData(HashMap<FilterOperatorId, FilterOperator> a_filterOperators, HashMap<Form.ModelData.FieldType, FilterOperatorId[]> a_filterTypeOperators) {
		m_filterOperators = a_filterOperators;
		m_filterTypeOperators = a_filterTypeOperators;
	}

	public int getChangeCompanyVersion() {
		return m_changeCompanyVersion;
	}

	public void setChangeCompanyVersion(int changeCompanyVersion) {
		this.m_changeCompanyVersion = changeCompanyVersion;
	}

	public int getActivateEventVersion() {
		return m_activateEventVersion;
	}

	public void setActivateEventVersion(int activateEventVersion) {
		m_activateEventVersion = activateEventVersion;
	}

	public boolean isUnicode()
	{
		return m_unicode;
	}

	public void setUnicode(boolean unicode)
	{
		this.m_unicode = unicode;
	}

	public HashSet<Capability> getCapabilities() {
		return m_capabilities;
	}

	/**
	 * Copies into a new HashSet, so duplicates collapse and later changes to the caller's
	 * collection do not reach this object; a null argument makes the HashSet constructor throw
	 * NullPointerException.
	 */
	public void setCapabilities(Collection<Capability> a_capabilities) {
		this.m_capabilities = new HashSet<Capability>(a_capabilities);
	}

	/**
	 * Returns false when capabilities were never set, so callers can check before setCapabilities
	 * without a null test.
	 */
	public boolean hasCapability(Capability capability) {

		if(this.m_capabilities != null) {
			return this.m_capabilities.contains(capability);
		}

		return false;
	}

	public Set<InContextApp> getInContextApps() {
		return m_inContextApps;
	}

	public void setInContextApps(Set<InContextApp> incontextApps) {
		this.m_inContextApps = incontextApps;
	}

	/**
	 * True only for a non-null, non-empty set; an empty set counts the same as none.
	 */
	public boolean hasInContextApps() {
		return m_inContextApps != null && !m_inContextApps.isEmpty();
	}

	public String getEnvironment() {
		return m_environment;
	}

	public void setEnvironment(String a_environment) {
		this.m_environment = a_environment;
	}

	public String getName() {
		return this.m_name;
	}

	public void setName(String a_name) {
		this.m_name = a_name;
	}

	public String getFullName() {
		return this.m_fullName;
	}

	public void setFullName(String fullName) {
		this.m_fullName = fullName;
	}

	public String getBshell() {
		return m_bshell;
	}

	public void setBshell(String a_bshell) {
		this.m_bshell = a_bshell;
	}

	public String getCommand() {
		return this.m_command;
	}

	public void setCommand(String a_command) {
		this.m_command = a_command;
	}

	public String getProfileName() {
		return this.m_profileName;
	}

	public void setProfileName(String a_profile) {
		this.m_profileName = a_profile;
	}

	public void setSystemMessages(boolean a_messages) {
		this.m_systemMessages = a_messages;
	}

	public boolean hasSystemMessages() {
		return m_systemMessages;
	}

	public boolean hasStartupSessions() {
		return this.m_supportsStartupSessions;
	}

	public void setStartupSessions(boolean startupSessionsVersion) {
		this.m_supportsStartupSessions = startupSessionsVersion;
	}

	public boolean isCompanyChangeAllowed() {
		return this.m_companyChangeAllowed;
	}

	public void setCompanyChangeAllowed(boolean a_companyChangeAllowed) {
		this.m_companyChangeAllowed = a_companyChangeAllowed;
	}

	public void setClientMode(String a_clientMode) {
		this.m_clientMode = a_clientMode;
	}

	public String getClientMode() {
		return m_clientMode;
	}

	public void setCurrentRole(Pair<String, String> role) {
		this.m_role = role;
	}

	public Pair<String, String> getCurrentRole() {
		return this.m_role;
	}

	/**
	 * Stored without checks; getMenuVersion reports 0 until this is called, as getHideMenu does
	 * until setHideMenu is called.
	 */
	public void setMenuVersion(int version) {
		this.m_xmlMenuVersion = version;
	}

	public int getMenuVersion() {
		return this.m_xmlMenuVersion;
	}

	public void setHideMenu(int hideMenu) {
		this.m_hideMenu = hideMenu;
	}

	public int getHideMenu() {
		return m_hideMenu;
	}
}
