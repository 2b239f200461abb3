package com.branerix.gwtui.server.oauth;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Provide base URI (protocol/host/port/path)
 */
public class BaseUriUtil
{
    /**
     * Creates the base URI from a HTTP servlet request
     * @param  request current HTTP servlet request
     * @return           base URI of the provided request
     */
    public static String getBaseUri(HttpServletRequest request)
    {
        StringBuilder baseUri = new StringBuilder();

        String scheme = request.getScheme().toLowerCase(Locale.getDefault());
        String[] hostHeader = request.getHeader("Host").split(":");
        String host = hostHeader[0].toLowerCase(Locale.getDefault());
        String port = (hostHeader.length == 1) ? "" : hostHeader[1];

        // Strip default port 80 for HTTP and 443 for HTTPS
        baseUri.append(scheme)
               .append("://")
               .append(host);
        if (!port.isEmpty() && !(scheme.equals("http") && port.equals("80"))
                            && !(scheme.equals("https") && port.equals("443")))
        {
           baseUri.append(':')
                  .append(port);
        }

        // Context path is already included in request URI
        baseUri.append(request.getRequestURI()
                              .toLowerCase(Locale.getDefault()));

        return baseUri.toString();
    }

    private BaseUriUtil()
    {
        // Prevent instantiation
    }
}
