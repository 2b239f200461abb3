/*
 * Collects parameter-name string constants in one place, and the class has no state or methods.
 * The values mix camel-case, capitalised and all-lowercase spellings, and each must be matched
 * exactly as written.
 */
package com.branerix.gwtui.shared;

public class URLParameters {

	public static final String SETTINGS = "settings";

	public static final String FROM_MINGLE = "fromMingle";

	public static final String SHELL = "shell";

	public static final String STANDALONE = "standalone";

	public static final String ENVIRONMENTS = "environments";

	public static final String PROFILES = "profiles";

	public static final String APP_ID = "applicationId";

	/**
	 * Starts with a capital letter, unlike the camel-case values around it.
	 */
	public static final String LOGICAL_ID = "LogicalId";

	public static final String INFOR_LANGUAGE = "inforCurrentLanguage";

	public static final String INFOR_LOCALE = "inforCurrentLocale";

	public static final String WINDOW_ID = "windowId";

	public static final String MINIMAL_UI = "minimalUI";

	public static final String STARTUP_SESSION = "startupSession";

	public static final String STARTUP_ARGUMENT = "startupArgument";

	/**
	 * The value, profileName, does not match the constant's name, so search for both when tracing
	 * uses.
	 */
	public static final String USER_PROFILE = "profileName";
	
	public static final String WEBPART_SESSION = "wpsession";

	public static final String STARTUP_FORM = "startupform";
	
	public static final String STARTUP_COMPANY = "startupcompany";
	
	public static final String STARTUP_WHERE = "startupwhere";

	public static final String STARTUP_INDEX = "startupindex";

	public static final String GWT_CODESRV = "gwt.codesvr";
	
	public static final String ARIA_ENABLED = "ariaEnabled";

}
