package com.branerix.install.lnui;

import com.branerix.install.base.BaseProperties;

import java.util.Properties;

/**
 * Defines the LN UI property keys and the short aliases that map onto them.
 */
public class LNUIProperties extends BaseProperties {

	public static final String U_PASSWORD = "LNUI_U_PASSWORD";
	public static final String U_PASSWORD_VERIFY = "LNUI_U_PASSWORD_VERIFY";
	public static final String CONFIG_DIR = "LNUI_CONFIG_DIR";
	public static final String U_CONFIG_DIR = "LNUI_U_CONFIG_DIR";

	public static final String WEBSERVER = "LNUI_U_WEBSERVER";

	public Properties getPropertiesMap() {
		return definePropertiesMap();

	}
	
	/**
	 * Configures mapping of property names to actual property keys
	 * @return
	 * 			Map of property aliases to their actual key name
	 */
	public static Properties definePropertiesMap(){
		// A new map is built on each call; only config_dir and webserver have aliases.
		Properties props = new Properties();
		
		//Alias,key
		props.put("config_dir", CONFIG_DIR);
		props.put("webserver", WEBSERVER);
		
		return props;
	}
}
