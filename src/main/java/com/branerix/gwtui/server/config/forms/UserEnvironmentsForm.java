package com.branerix.gwtui.server.config.forms;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.admin.forms.BasicForm;
import com.branerix.gwtui.server.admin.session.YesOrNo;
import com.branerix.gwtui.shared.Form;

/**
 * UI Definition for the environments of a user: a grid of the environments, with the default.
 */
public class UserEnvironmentsForm extends BasicForm {

	/** Each lower-cased constant name is the field name. */
	public enum Field {
		NAME, HOST, DEFENV;

		public String asName() {
			return toString().toLowerCase();
		}
	}

	public UserEnvironmentsForm(ApplicationState a_application) {
		super(a_application);
		addStringField(Field.NAME.asName(), getLabel("label.envname"), 30, FieldOption.IN_OVERVIEW, FieldOption.READONLY);
		addStringField(Field.HOST.asName(), getLabel("label.hostname"), 30, FieldOption.IN_OVERVIEW, FieldOption.READONLY);
		addYesNoField(Field.DEFENV.asName(), getLabel("label.default"), 10, FieldOption.IN_OVERVIEW, FieldOption.READONLY)
				.addItems(new Form.ListItem(YesOrNo.yes.enumValue(), null, YesOrNo.yes.toString()),
						new Form.ListItem(YesOrNo.no.enumValue(), null, YesOrNo.no.toString()));
	}
}
