/*
 * Answers each request the filter sees by passing it to the provisioning service of the
 * configuration manager. The chain is never called, so nothing behind this filter gets the
 * request.
 */
package com.branerix.gwtui.server.provisioning;

import com.branerix.gwtui.server.config.ContextListener;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hands the requests of the provisioning API (/provision/...) to the provisioning service, which
 * answers them.
 */
public class ProvisioningFilter implements Filter {

    private ServletContext m_context;

    @Override
    public void init(FilterConfig a_config) throws ServletException {
        // Kept so that doFilter can look up the configuration manager on each request.
        m_context = a_config.getServletContext();
    }

    @Override
    public void doFilter(ServletRequest a_request, ServletResponse a_response, FilterChain a_chain)
            throws IOException, ServletException {
        // The manager is looked up per request, not at init; the casts throw ClassCastException
        // for a non-HTTP request.
        ContextListener.getConfigManager(m_context).getProvisioningService()
                .handleRequest((HttpServletRequest) a_request, (HttpServletResponse) a_response);
    }

    @Override
    public void destroy() {
    }
}
