package com.branerix.component.client.widgets;

/**
 * Interface for Widgets that can mask their text as a password.
 */
public interface HasPassword {

    boolean getPassword();

    void setPassword(boolean enabled);
}
