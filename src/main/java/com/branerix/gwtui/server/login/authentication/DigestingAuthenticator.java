package com.branerix.gwtui.server.login.authentication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * HTTP Digest authentication (RFC 2617, MD5, qop "auth" or none) against a challenge that the
 * caller keeps, so that the nonce stays the same from the challenge to the answer.
 */
public class DigestingAuthenticator {
    private static final Logger LOG = ESAPI.getLogger(DigestingAuthenticator.class);

    private static final Pattern PARAMETER = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    /**
     * Gives the password of a user, or null for an unknown user.
     */
    public interface AuthenticationCallback {
        String getPasswordForUser(String a_user);
    }

    /**
     * @return a new nonce: Base64 of a timestamp and the MD5 of it with a random value and a_key.
     */
    public static String generateNonce(String a_key) {
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        String timestamp = String.valueOf(System.currentTimeMillis());
        String digest = DigestUtils.md5Hex(timestamp + ":" + Base64.encodeBase64String(random) + ":" + a_key);
        return Base64.encodeBase64String((timestamp + ":" + digest).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Checks the request's Digest Authorization header against a_challenge. Without a valid
     * answer the challenge is set with status 401 (Unauthorized).
     *
     * @return true if the user and password of the header are accepted
     */
    public static boolean handleDigestAuthentication(HttpServletRequest a_request, HttpServletResponse a_response,
            DigestHeader a_challenge, AuthenticationCallback a_callback) {
        String header = a_request.getHeader("Authorization");
        if (header != null && header.regionMatches(true, 0, "Digest ", 0, 7)) {
            Map<String, String> answer = parse(header.substring(7));
            if (isValid(answer, a_request.getMethod(), a_challenge, a_callback)) {
                return true;
            }
            LOG.warning(Logger.SECURITY_FAILURE, "Digest authentication failed for user " + answer.get("username"));
        }
        // Only the status: a caller may still send its own error page.
        a_response.setHeader("WWW-Authenticate", a_challenge.toString());
        a_response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        return false;
    }

    private static boolean isValid(Map<String, String> a_answer, String a_method, DigestHeader a_challenge,
            AuthenticationCallback a_callback) {
        String user = a_answer.get("username");
        String uri = a_answer.get("uri");
        String response = a_answer.get("response");
        if (user == null || uri == null || response == null
                || !a_challenge.getNonce().equals(a_answer.get("nonce"))
                || !a_challenge.getRealm().equals(a_answer.get("realm"))) {
            return false;
        }
        String password = a_callback.getPasswordForUser(user);
        if (password == null) {
            return false;
        }
        String ha1 = DigestUtils.md5Hex(user + ":" + a_challenge.getRealm() + ":" + password);
        String ha2 = DigestUtils.md5Hex(a_method + ":" + uri);
        String qop = a_answer.get("qop");
        String expected;
        if (qop == null) {
            expected = DigestUtils.md5Hex(ha1 + ":" + a_challenge.getNonce() + ":" + ha2);
        } else {
            expected = DigestUtils.md5Hex(ha1 + ":" + a_challenge.getNonce() + ":" + a_answer.get("nc") + ":"
                    + a_answer.get("cnonce") + ":" + qop + ":" + ha2);
        }
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                response.toLowerCase().getBytes(StandardCharsets.US_ASCII));
    }

    private static Map<String, String> parse(String a_parameters) {
        Map<String, String> values = new HashMap<String, String>();
        Matcher matcher = PARAMETER.matcher(a_parameters);
        while (matcher.find()) {
            values.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        return values;
    }
}
