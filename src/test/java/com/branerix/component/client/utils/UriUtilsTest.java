/*
 * Tests UriUtils.findUris: each match gives the start and length of a link in the text and a
 * canonical URI, with a scheme added where the text has none.
 */
package com.branerix.component.client.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UriUtilsTest {

    @Test
    public void aWholeTextUriIsOneMatchOverTheText() {
        String text = "https://example.com/a?b=1";
        // This is the project's own UriUtils, not GWT's safehtml class.
        UriUtils.UriMatch[] matches = UriUtils.findUris(text);
        assertEquals(1, matches.length);
        assertEquals(0, matches[0].getStart());
        assertEquals(text.length(), matches[0].getLength());
        assertEquals(text, matches[0].getCanonicalUri());
    }

    @Test
    public void addressesWithoutSchemeGetOneAndTrailingPunctuationStaysOut() {
        // "See " is 4 characters, so the match starts at 4. The comma after the address and the
        // final period stay out of the matches.
        UriUtils.UriMatch[] matches = UriUtils.findUris("See www.example.com, or mail john.doe@example.org.");
        assertEquals(2, matches.length);
        assertEquals(4, matches[0].getStart());
        assertEquals("www.example.com".length(), matches[0].getLength());
        assertEquals("http://www.example.com", matches[0].getCanonicalUri());
        assertEquals("mailto:john.doe@example.org", matches[1].getCanonicalUri());
    }

    @Test
    public void plainTextHasNoUris() {
        assertEquals(0, UriUtils.findUris("no link: here.").length);
        // A colon in text doesn't make a link, and a javascript: text yields no match.
        assertEquals(0, UriUtils.findUris("javascript:alert(1)").length);
    }
}
