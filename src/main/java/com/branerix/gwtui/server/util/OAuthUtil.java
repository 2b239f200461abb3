package com.branerix.gwtui.server.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Percent encoding as OAuth 1 (RFC 5849, section 3.6) defines it: every byte of the UTF-8 text is
 * encoded except the unreserved characters A-Z, a-z, 0-9, '-', '.', '_' and '~'.
 */
public class OAuthUtil {

    private static final String UTF8 = "UTF-8";

    public static String percentEncode(String a_text) {
        if (a_text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(a_text, UTF8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decodePercent(String a_text) {
        try {
            return URLDecoder.decode(a_text.replace("+", "%2B"), UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
