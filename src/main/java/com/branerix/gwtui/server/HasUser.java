package com.branerix.gwtui.server;

/**
 * Checks the credentials of a user against an identity service.
 */
public interface HasUser {

    /**
     * @return true if the user name and password of a_user are accepted.
     */
    boolean isAuthenticated(User a_user);

    /**
     * @return the exception of the last failed check, or null.
     */
    Exception getLastException();
}
