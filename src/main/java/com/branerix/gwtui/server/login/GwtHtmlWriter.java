package com.branerix.gwtui.server.login;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;

/**
 * Writes the host pages of the GWT modules that the servlets under /servlet/ start. The page
 * passes the start values to the module in the JavaScript object "webuiConfig" (read with
 * GWT's Dictionary) and loads the module's script from the web application's root.
 */
public class GwtHtmlWriter {

    /**
     * The host page of an application window (module "gwtui" or "shell").
     *
     * @param a_timeout the session timeout in seconds
     */
    public static void writeStartupHtmlDocument(HttpServletResponse a_response, String a_module, String a_language,
            Locale a_locale, int a_timeout, String a_applicationId, String a_applicationKey, String a_windowId)
            throws IOException {
        writeDocument(a_response, a_module, a_language, a_locale,
                "applicationId: " + quote(a_applicationId) + ", applicationKey: " + quote(a_applicationKey)
                        + ", windowId: " + quote(a_windowId) + ", timeout: " + a_timeout,
                "");
    }

    /**
     * The page of an application's event log (module "log"), with a link that downloads it.
     */
    public static void writeLogHtmlDocument(HttpServletResponse a_response, String a_language, Locale a_locale,
            String a_applicationId) throws IOException {
        String download = "log?applicationId=" + ESAPI.encoder().encodeForHTMLAttribute(a_applicationId) + "&amp;download";
        writeDocument(a_response, "log", a_language, a_locale, "applicationId: " + quote(a_applicationId),
                "<a id=\"download\" href=\"" + download + "\">log.txt</a>");
    }

    /**
     * The page of the document management (ODM) web part (module "odm").
     *
     * @param a_timeout the session timeout in seconds, or -1
     */
    public static void writeODMHtmlDocument(HttpServletResponse a_response, String a_language, Locale a_locale,
            int a_timeout, boolean a_minimalUI) throws IOException {
        writeDocument(a_response, "odm", a_language, a_locale, "timeout: " + a_timeout + ", minimalUI: " + a_minimalUI, "");
    }

    private static void writeDocument(HttpServletResponse a_response, String a_module, String a_language,
            Locale a_locale, String a_values, String a_body) throws IOException {
        a_response.setContentType("text/html; charset=utf-8");
        a_response.setHeader("Cache-Control", "no-cache");
        PrintWriter out = a_response.getWriter();
        out.println("<!DOCTYPE html>");
        out.println("<html lang=\"" + ESAPI.encoder().encodeForHTMLAttribute(a_language.replace('_', '-')) + "\">");
        out.println("<head>");
        out.println("<meta charset=\"utf-8\">");
        out.println("<meta name=\"gwt:property\" content=\"locale=" + ESAPI.encoder().encodeForHTMLAttribute(a_language) + "\">");
        out.println("<title>" + ESAPI.encoder().encodeForHTML(a_module) + "</title>");
        out.println("<script type=\"text/javascript\">var webuiConfig = {module: " + quote(a_module)
                + ", language: " + quote(a_language) + ", locale: " + quote(a_locale.toString()) + ", " + a_values + "};</script>");
        String script = ESAPI.encoder().encodeForHTMLAttribute(a_module) + "/" + ESAPI.encoder().encodeForHTMLAttribute(a_module) + ".nocache.js";
        out.println("<script type=\"text/javascript\" src=\"../" + script + "\"></script>");
        out.println("</head>");
        out.println("<body>" + a_body + "</body>");
        out.println("</html>");
        out.flush();
    }

    private static String quote(String a_value) {
        return "\"" + ESAPI.encoder().encodeForJavaScript(a_value == null ? "" : a_value) + "\"";
    }
}
