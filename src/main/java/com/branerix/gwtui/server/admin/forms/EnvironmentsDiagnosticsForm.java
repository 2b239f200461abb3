/*
 * Defines the read-only form for environment diagnostics, with four string fields for type, host
 * and the not-valid-before and not-valid-after values. Each field's lowercase enum name is the
 * form field name, and each field also appears in the overview.
 */
package com.branerix.gwtui.server.admin.forms;

import com.branerix.gwtui.server.ApplicationState;

/**
 * UI Definition for Environment Diagnostics. <BR>
 */
public class EnvironmentsDiagnosticsForm extends BasicForm {


	public enum Field {	TYPE, HOST, NOT_VALID_BEFORE, NOT_VALID_AFTER;

		public static Field toEnum(String value) {
			// The input is upper-cased before lookup, so "not_valid_before" maps back to
			// NOT_VALID_BEFORE. An unknown name makes valueOf throw IllegalArgumentException.
			return Field.valueOf(value.toUpperCase());
		}

		public String asName() {
			return toString().toLowerCase();
		}
	}

	public EnvironmentsDiagnosticsForm(ApplicationState a_application) {
		super(a_application);
		createForm();
	}

	private void createForm() {
		// The number after the label is the field width. All four fields are READONLY and
		// IN_OVERVIEW.
		addStringField(Field.TYPE.asName(), getLabel("label.type"), 10, FieldOption.IN_OVERVIEW, FieldOption.READONLY);
		addStringField(Field.HOST.asName(), getLabel("label.hostname"), 20, FieldOption.IN_OVERVIEW, FieldOption.READONLY);
		addStringField(Field.NOT_VALID_BEFORE.asName(), getLabel("label.not.valid.before"), 30, FieldOption.IN_OVERVIEW, FieldOption.READONLY);
		addStringField(Field.NOT_VALID_AFTER.asName(), getLabel("label.not.valid.after"), 30, FieldOption.IN_OVERVIEW, FieldOption.READONLY);
	}

}
