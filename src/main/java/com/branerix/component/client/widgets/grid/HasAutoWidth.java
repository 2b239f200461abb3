/*
 * Declares a boolean auto-width flag with a setter and a getter.
 */
package com.branerix.component.client.widgets.grid;

public interface HasAutoWidth {
	void setAutoWidth(boolean addWidth);
	boolean isAutoWidth();
}
