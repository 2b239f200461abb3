/*
 * Defines the web-service settings form. Its fields are spread over two tabs, SETTINGS and TEST,
 * and each field is given its tab by the Tab enum ordinal. The SETTINGS tab holds the service URL
 * and a yes/no state. The TEST tab holds an environment zoom field, the credentials, an optional
 * tenant and the test-connection button. The constructor flag decides whether the tenant field
 * exists at all, so a session that sends tenant values must pass the same flag.
 */
package com.branerix.gwtui.server.admin.forms;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.admin.session.YesOrNo;
import com.branerix.gwtui.shared.Form;

/**
 * UI Definition for LN WebService State.<BR>
 */
public class WebServiceStateForm extends BasicForm {

	/**
	 * Tab numbers come from ordinal, so SETTINGS is 0 and TEST is 1; reordering these constants
	 * moves fields between tabs.
	 */
	public enum Tab {
		SETTINGS, TEST
	}

	public enum Field {
		SERVICE_URL, SERVICE_STATE,
		ENVIRONMENT, USERNAME, PASSWORD, TENANT,
		TEST_CONNECTION;


		public static Field toEnum(String value) {
			// Any failure, including a NullPointerException from a null value, becomes an
			// IllegalArgumentException whose message is the rejected value.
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

	public WebServiceStateForm(ApplicationState a_application, boolean a_multiTenant) {
		super(a_application);
		createFields(a_multiTenant);
	}

	private void createFields(boolean a_multiTenant) {
		addStringField(Field.SERVICE_URL.asName(), getLabel("label.service.url"), 60).setTabNr(Tab.SETTINGS.ordinal());
		// The two list items carry YesOrNo enum values, so the field offers exactly yes and no.
		addYesNoField(Field.SERVICE_STATE.asName(), getLabel("label.checkboxstate"), 30)
				.addItems(new Form.ListItem(YesOrNo.yes.enumValue(), null, YesOrNo.yes.toString()),
						new Form.ListItem(YesOrNo.no.enumValue(), null, YesOrNo.no.toString())).setTabNr(Tab.SETTINGS.ordinal());
		addZoomField(Field.ENVIRONMENT.asName(), getLabel("label.envname"), 30).setTabNr(Tab.TEST.ordinal());
		addStringField(Field.USERNAME.asName(), getLabel("label.username"), 20).setTabNr(Tab.TEST.ordinal());
		addStringField(Field.PASSWORD.asName(), getLabel("label.password"), 20).setTabNr(Tab.TEST.ordinal());
		// TENANT is only defined on multi-tenant setups; otherwise the form has no tenant field.
		if (a_multiTenant) {
			addStringField(Field.TENANT.asName(), getLabel("label.tenant"), 25).setTabNr(Tab.TEST.ordinal());
		}
		// ADD_ROW_BEFORE starts a new row before the button, placing it under the credential
		// fields on the TEST tab.
		addFormButton(Field.TEST_CONNECTION.asName(), getLabel("label.wd.testconn.buttonlabel"),
				getLabel("label.wd.testconn.button"), 15, FieldOption.ADD_ROW_BEFORE).setTabNr(Tab.TEST.ordinal());
	}

}
