/*
 * Builds the error page shown when no help file is found. The title comes from the label
 * label.help.notfound in the request's language, the message comes from the exception, and
 * rendering sets status 404 before the page is written.
 */
package com.branerix.gwtui.server.servlet;

import com.branerix.gwtui.server.LabelResolver;
import com.branerix.gwtui.server.login.ErrorPage;
import com.branerix.gwtui.server.login.Utils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The page shown, with status 404, when no help file is found for a request.
 */
public class HelpErrorPage extends ErrorPage {

    private HelpErrorPage(String a_title, String a_message) {
        super(a_title, a_message);
    }

    public static HelpErrorPage getInstance(HttpServletRequest a_request, Exception a_exception) {
        LabelResolver labels = new LabelResolver(Utils.getLocaleLanguage(a_request));
        // getInstance is the only way to build the page, because the constructor is private.
        return new HelpErrorPage(labels.getText("label.help.notfound"), getMessage(a_exception));
    }

    @Override
    public void render(HttpServletResponse a_response) throws IOException {
        // The status is set first because it can no longer change once the body is written and the
        // response is committed.
        a_response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        super.render(a_response);
    }
}
