package com.branerix.gwtui.server.login.authentication;

import com.branerix.gwtui.server.User;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

/**
 * HTTP Basic authentication (RFC 7617).
 */
public class BasicAuthenticator {

    /**
     * @return the user and password of the request's Basic Authorization header, or null if it
     *         has none.
     */
    public static User processAuthHeader(HttpServletRequest a_request) {
        String header = a_request.getHeader("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String credentials = new String(Base64.decodeBase64(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        User user = new User(credentials.substring(0, colon));
        user.setPassword(credentials.substring(colon + 1));
        return user;
    }

    /**
     * Asks for Basic authentication: status 401 with the WWW-Authenticate header.
     */
    public static void sendAuthChallenge(HttpServletResponse a_response, String a_realm) throws IOException {
        a_response.setHeader("WWW-Authenticate", "Basic realm=\"" + a_realm + "\"");
        a_response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }
}
