package com.branerix.component.client.personalization;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsonUtils;

/**
 * This abstract personalizer provides a simple way to serialize a JavaScript
 * object into a string.
 * 
 */
public abstract class JsonPersonalizer<T extends JavaScriptObject> implements
		Personalizer
{

	/**
	 * Final, so every subclass is stored as JSON; subclasses only supply and accept the T object.
	 */
	@Override
	public final String getData()
	{
		return JsonUtils.stringify(getDataObject());
	}

	/**
	 * Personalizer allows a null a_data when nothing was saved, so safeEval can receive null here.
	 */
	@Override
	public final void setData(String a_data)
	{
		setDataObject(JsonUtils.<T> safeEval(a_data));
	}

	/**
	 * This method is invoked to get the JavaScript object to serialize into a
	 * string.
	 */
	protected abstract T getDataObject();

	/**
	 * This method is invoked to set the JavaScript object that was parsed
	 * back from the saved string.
	 * 
	 * @param a_dataObject
	 */
	protected abstract void setDataObject(T a_dataObject);

}
