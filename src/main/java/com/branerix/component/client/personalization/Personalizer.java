package com.branerix.component.client.personalization;

/**
 * The designated interface for any plug-in that will allow SmartComponents to
 * store personalizations for a user and restore them later into the browser's
 * local storage.
 * 
 */
public interface Personalizer
{
	/**
	 * This method is called to get data that needs to be stored in the local
	 * storage.
	 * 
	 * @return The data to store in local storage or null if there is no data.
	 */
	String getData();

	/**
	 * This method is called to get the saved data from the local storage.
	 * 
	 * @param a_data
	 *            The data saved in local storage or null if there is no saved
	 *            data.
	 */
	void setData(String a_data);
}
