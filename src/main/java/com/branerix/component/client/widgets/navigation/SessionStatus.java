package com.branerix.component.client.widgets.navigation;

/**
 * The status of a session of an {@link ISessionModel}, as the model that supplies the session
 * defines it.
 */
public interface SessionStatus
{
}
