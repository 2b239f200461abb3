package com.branerix.gwtui.server.login;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells whether the browser of a request can run the web UI: every browser except Internet
 * Explorer before version 11.
 */
public class BrowserDetectAndValidate {

    private static final Pattern OLD_IE = Pattern.compile("MSIE (\\d+)");

    public static boolean isInforSupportedBrowser(HttpServletRequest a_request) {
        String userAgent = a_request.getHeader("User-Agent");
        if (userAgent == null) {
            return true;
        }
        Matcher matcher = OLD_IE.matcher(userAgent);
        return !matcher.find() || Integer.parseInt(matcher.group(1)) >= 11;
    }
}
