/*
 * Lists three session kinds: none, process viewer and session.
 */
package com.branerix.component.client.widgets.navigation;

public enum SessionType
{
    NONE, PROCESS_VIEWER, SESSION;
}
