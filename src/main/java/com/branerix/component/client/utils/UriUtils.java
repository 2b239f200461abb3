package com.branerix.component.client.utils;

import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the URIs in a text: web and ftp addresses with their scheme, "www." addresses without
 * one, mailto: links and plain e-mail addresses.
 */
public class UriUtils {

    /**
     * Where a URI stands in the text, and the URI to open for it.
     */
    public static class UriMatch {
        private final int m_start;
        private final int m_length;
        private final String m_canonicalUri;

        UriMatch(int start, int length, String canonicalUri) {
            m_start = start;
            m_length = length;
            m_canonicalUri = canonicalUri;
        }

        public int getStart() {
            return m_start;
        }

        public int getLength() {
            return m_length;
        }

        /**
         * The URI with its scheme: "www.example.com" gives "http://www.example.com" and
         * "john@example.com" gives "mailto:john@example.com".
         */
        public String getCanonicalUri() {
            return m_canonicalUri;
        }
    }

    private static final String CHARS = "[^\\s<>\"]*[^\\s<>\".,;:!?)'\\]]";
    private static final String URI =
        "\\b(?:(?:https?|ftp)://" + CHARS + "|mailto:" + CHARS + "|(www\\.)" + CHARS
            + "|([\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+))";

    private UriUtils() {
    }

    /**
     * @return the URIs in their order in the text; none for null
     */
    public static UriMatch[] findUris(String text) {
        List<UriMatch> matches = new ArrayList<UriMatch>();
        if (text != null) {
            RegExp regExp = RegExp.compile(URI, "gi");
            for (MatchResult m = regExp.exec(text); m != null; m = regExp.exec(text)) {
                String uri = m.getGroup(0);
                String canonical = uri;
                if (m.getGroup(1) != null && !m.getGroup(1).isEmpty()) {
                    canonical = "http://" + uri;
                } else if (m.getGroup(2) != null && !m.getGroup(2).isEmpty()) {
                    canonical = "mailto:" + uri;
                }
                matches.add(new UriMatch(m.getIndex(), uri.length(), canonical));
            }
        }
        return matches.toArray(new UriMatch[matches.size()]);
    }
}
