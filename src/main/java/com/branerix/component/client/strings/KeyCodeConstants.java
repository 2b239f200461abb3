package com.branerix.component.client.strings;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Constants;

/**
 * Names of the modifier keys as a shortcut shows them, e.g. "Ctrl+S".
 */
public interface KeyCodeConstants extends Constants {

	public static final KeyCodeConstants INSTANCE = (KeyCodeConstants) GWT.create(KeyCodeConstants.class);

	public String KeyCtrl();

	public String KeyAlt();

	public String KeyShift();
}
