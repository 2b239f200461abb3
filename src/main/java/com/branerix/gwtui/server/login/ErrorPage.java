/*
 * Builds a small HTML error page. Its heading is the localized label.error text and its paragraph
 * is the exception's message, both HTML-encoded when the page is rendered.
 */
package com.branerix.gwtui.server.login;

import com.branerix.gwtui.server.LabelResolver;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;

/**
 * The page that tells the user why a login or start failed.
 */
public class ErrorPage {

    private final String m_title;
    private final String m_message;

    protected ErrorPage(String a_title, String a_message) {
        m_title = a_title;
        m_message = a_message;
    }

    public static ErrorPage getInstance(HttpServletRequest a_request, Exception a_exception) {
        LabelResolver labels = new LabelResolver(Utils.getLocaleLanguage(a_request));
        // The request's language, from Utils.getLocaleLanguage, selects the translation of
        // label.error.
        return new ErrorPage(labels.getText("label.error"), getMessage(a_exception));
    }

    protected static String getMessage(Exception a_exception) {
        String message = a_exception.getMessage();
        // An exception with a null message shows its simple class name instead, such as
        // NullPointerException.
        return message != null ? message : a_exception.getClass().getSimpleName();
    }

    public void render(HttpServletResponse a_response) throws IOException {
        a_response.setContentType("text/html; charset=utf-8");
        // Title and message are encoded for the HTML context, so their text appears literally
        // rather than as markup.
        a_response.getWriter().write("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>"
                + ESAPI.encoder().encodeForHTML(m_title) + "</title></head>\n<body><h1>"
                + ESAPI.encoder().encodeForHTML(m_title) + "</h1>\n<p class=\"error\">"
                + ESAPI.encoder().encodeForHTML(m_message) + "</p></body></html>\n");
    }
}
