package com.branerix.component.client.utils;

import com.google.gwt.user.client.Window;

/**
 * Browser utilities.
 * 
 */
public class BrowserUtils {

  /**
   * The agent string is read once, when the class loads, and lowercased so the checks below can
   * match lowercase tokens.
   */
  private static final String m_userAgent = Window.Navigator.getUserAgent().toLowerCase();

  /**
   * Determines to see if the client is firefox.
   */
  public static boolean isFirefox() {
    return m_userAgent.contains("gecko") && m_userAgent.contains("firefox");
  }

  /**
   * Determines to see if the client is google chrome.
   */
  public static boolean isChrome() {
    return m_userAgent.contains("webkit") && m_userAgent.contains("chrome");
  }

  /**
   * Determines to see if the client is safari.
   */
  public static boolean isSafari() {
    // Chrome agents carry both "webkit" and "safari", so this also returns true for Chrome. Test
    // isChrome first when the two must be told apart.
    return m_userAgent.contains("webkit") && m_userAgent.contains("safari");
  }

  /**
   * Determines to see if the client is internet explorer.
   */
  public static boolean isInternetExplorer() {
    // The "trident" token covers Internet Explorer agents that do not contain "msie".
    return m_userAgent.contains("msie") || m_userAgent.contains("trident");
  }
  
  /**
   * Determines to see if the client is internet explorer 9.
   */
  public static boolean isIE9() {
	  return m_userAgent.contains("msie 9.0");
  }

}
