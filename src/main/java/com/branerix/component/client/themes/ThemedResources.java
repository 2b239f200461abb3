package com.branerix.component.client.themes;

/**
 * This interface is used to mark Resource interfaces supplied by Themes.
 *
 */
public interface ThemedResources {}
