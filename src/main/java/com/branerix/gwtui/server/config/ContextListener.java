/*
 * Keeps one ConfigManager per web application as a servlet context attribute: created on start-up,
 * looked up by servlets through getConfigManager, removed on shutdown.
 */
package com.branerix.gwtui.server.config;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Creates the ConfigManager of the web application when it starts, and hands it to the servlets.
 */
public class ContextListener implements ServletContextListener {

    /**
     * Keyed by the full class name of ConfigManager.
     */
    private static final String CONFIG_MANAGER = ConfigManager.class.getName();

    public static ConfigManager getConfigManager(ServletContext a_context) {
        return (ConfigManager) a_context.getAttribute(CONFIG_MANAGER);
    }

    @Override
    public void contextInitialized(ServletContextEvent a_event) {
        ServletContext context = a_event.getServletContext();
        context.setAttribute(CONFIG_MANAGER, new ConfigManager(context));
    }

    @Override
    public void contextDestroyed(ServletContextEvent a_event) {
        // After removal getConfigManager returns null, as ServletContext.getAttribute does for a
        // missing name.
        a_event.getServletContext().removeAttribute(CONFIG_MANAGER);
    }
}
