package com.branerix.gwtui.server.admin.session;

/**
 * The values of a yes/no field, as the backend numbers them (yes 1, no 2).
 */
public enum YesOrNo {
	yes,
	no;

	public int enumValue() {
		return ordinal() + 1;
	}

	public static YesOrNo valueOf(boolean a_value) {
		return a_value ? yes : no;
	}
}
