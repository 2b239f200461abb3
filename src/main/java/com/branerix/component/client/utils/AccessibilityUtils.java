package com.branerix.component.client.utils;

public class AccessibilityUtils {

	//determines whether aria attributes should be output
	private static boolean m_ariaEnabled = false;
	
	/**
	 * A protected constructor blocks direct instantiation but still allows subclasses.
	 */
	protected AccessibilityUtils(){}
	
	/**
	 * Returns true if aria attributes should be included in the view.
	 * @return Returns true if aria attributes should be included in the view.
	 */
	public static boolean getAriaEnabled(){
		return m_ariaEnabled;
	}
	
	/**
	 * Sets whether aria attributes should be included in the view.
	 * @param ariaEnabled Whether aria attributes should be included in the view.
	 */
	public static void setAriaEnabled(boolean ariaEnabled){
		// This is a static flag, so the setting applies to every view at once.
		m_ariaEnabled = ariaEnabled;
	}
}
