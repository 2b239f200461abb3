/*
 * Defines the provisioning API settings form: four fields whose names come from the Field
 * constants, added in display order.
 */
package com.branerix.gwtui.server.admin.forms;

import com.branerix.gwtui.server.ApplicationState;

/**
 * UI Definition for the provisioning API settings.
 */
public class ProvisioningAPIForm extends BasicForm {

	/** Each lower-cased constant name is the field name, e.g. HTTPS_PORT becomes "https_port". */
	public enum Field {
		HTTPS_PORT, OAUTH_CONS_KEY, OAUTH_CONS_SECRET, LN_ENVIRONMENT;

		/**
		 * Upper-cases the name, so "https_port" gives HTTPS_PORT; an unknown or null name becomes
		 * an IllegalArgumentException carrying the value.
		 */
		public static Field toEnum(String value) {
			try {
				return Field.valueOf(value.toUpperCase());
			} catch (Exception ex) {
				throw new IllegalArgumentException(value);
			}
		}

		public String asName() {
			return toString().toLowerCase();
		}
	}

	public ProvisioningAPIForm(ApplicationState a_application) {
		super(a_application);
		// No options are passed, so none of these fields is a grid column and all four are view
		// fields.
		addStringField(Field.HTTPS_PORT.asName(), getLabel("label.https.port"), 5);
		addStringField(Field.OAUTH_CONS_KEY.asName(), getLabel("label.oauth.key"), 60);
		addStringField(Field.OAUTH_CONS_SECRET.asName(), getLabel("label.oauth.secret"), 60);
		addZoomField(Field.LN_ENVIRONMENT.asName(), getLabel("label.envname"), 30);
	}
}
