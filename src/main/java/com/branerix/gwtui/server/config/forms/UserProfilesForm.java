package com.branerix.gwtui.server.config.forms;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.admin.forms.BasicForm;
import com.branerix.gwtui.server.admin.session.YesOrNo;
import com.branerix.gwtui.shared.Form;

/**
 * UI Definition for the profiles of a user in an environment: the environment above a grid of the
 * profiles, with the default.
 */
public class UserProfilesForm extends BasicForm {

	/** Each lower-cased constant name is the field name. */
	public enum Field {
		ENVNAME, PROFILENAME, DEFPROFILE;

		public String asName() {
			return toString().toLowerCase();
		}
	}

	public UserProfilesForm(ApplicationState a_application) {
		super(a_application);
		addStringField(Field.ENVNAME.asName(), getLabel("label.envname"), 30, FieldOption.READONLY);
		addStringField(Field.PROFILENAME.asName(), getLabel("label.profile"), 30, FieldOption.IN_OVERVIEW, FieldOption.READONLY);
		addYesNoField(Field.DEFPROFILE.asName(), getLabel("label.default"), 10, FieldOption.IN_OVERVIEW, FieldOption.READONLY)
				.addItems(new Form.ListItem(YesOrNo.yes.enumValue(), null, YesOrNo.yes.toString()),
						new Form.ListItem(YesOrNo.no.enumValue(), null, YesOrNo.no.toString()));
	}
}
