/*
 * Serves online help files requested by a path of the form
 * /language/package/version/relative/path. init resolves two base directories: an external one
 * under the configuration directory, and a built-in one inside the web application. doGet picks
 * the base directory for the package and asks HelpProcessor to resolve the file, using the
 * configured fallbacks. It then checks that the resolved file lies inside the base directory, and
 * streams it back with a MIME type from the servlet context. Any missing information, missing file
 * or file outside the base directory produces an error page from HelpErrorPage.
 */
package com.branerix.gwtui.server.servlet;

import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.ContextListener;
import com.branerix.gwtui.server.config.HelpProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

public class OnlineHelpServlet extends HttpServlet {
    private static final Logger LOG = ESAPI.getLogger(OnlineHelpServlet.class);

    /**
     * These three fields are set once in init, and doGet reads them on every request.
     */
    private ConfigManager m_configManager;
    private String m_externalHelpDir;
    private String m_builtinHelpDir;

    @Override
    public void init(final ServletConfig a_configuration)
            throws ServletException {
        super.init(a_configuration);
        m_configManager = ContextListener.getConfigManager(getServletContext());
        m_externalHelpDir = new File(m_configManager.getConfigDir(), "help").getAbsolutePath();
        m_builtinHelpDir = new File(getServletContext().getRealPath("/help")).getAbsolutePath();
        LOG.info(Logger.EVENT_UNSPECIFIED, "Built-in help directory: " + m_builtinHelpDir);
        LOG.info(Logger.EVENT_UNSPECIFIED, "External help directory: " + m_externalHelpDir);
    }

    @Override
    public void doGet(final HttpServletRequest a_request, final HttpServletResponse a_response)
            throws IOException {
        String pathInfo = a_request.getPathInfo();
        LOG.debug(Logger.EVENT_UNSPECIFIED, "request: " + pathInfo);

        if (StringUtils.isEmpty(pathInfo)) {
            showErrorPage(a_request, a_response, new RuntimeException("Missing information in the request"));
            return;
        }

        // substring(1) drops the leading slash. For example, "/en/tools/1.0/topics/a.html" splits
        // into en, tools, 1.0, topics and a.html.
        String[] a_pathInfoParts = pathInfo.substring(1).split("/");

        // At least language, package, version and one file-name part are required.
        if (a_pathInfoParts.length < 4) {
            showErrorPage(a_request, a_response, new RuntimeException("Missing information in the request"));
            return;
        }

        String language = a_pathInfoParts[0];
        String packageName = a_pathInfoParts[1];
        String packageVersion = a_pathInfoParts[2];
        // the remaining parts form the relative path of the help file
        StringBuffer buffer = new StringBuffer();

        // The parts from the fourth onward are joined with the platform separator. Continuing the
        // example, this yields "topics" + separator + "a.html".
        for (int i = 3; i < a_pathInfoParts.length; i++) {
            buffer.append(a_pathInfoParts[i]);

            if (i < a_pathInfoParts.length - 1) {
                buffer.append(File.separator);
            }
        }

        String fileName = buffer.toString();
        String baseDir = getBaseHelpDir(packageName);
        // A HelpProcessor is created per request, bound to the chosen base directory.
        HelpProcessor helpProcessor = new HelpProcessor(m_configManager.getCachedFallbacks(),
                                                        m_configManager.getHelpFallbacks(),
                                                        baseDir);
        File file = helpProcessor.processHelpRequest(language, packageName, packageVersion, fileName);

        // The containment check rejects a resolved file that lies outside baseDir, such as one
        // reached through ".." segments.
        if (file == null || !file.exists() || !isValid(file, baseDir)) {
            showErrorPage(a_request, a_response, new RuntimeException("No help found for this request"));
            return;
        }

        ServletOutputStream out = a_response.getOutputStream();
        String contentType = getServletContext().getMimeType(file.getName());
        a_response.setContentType(contentType);

        LOG.debug(Logger.EVENT_SUCCESS, "file: " + file.getAbsolutePath());

        // copyFileToResponse closes the output stream when it finishes.
        copyFileToResponse(file.getAbsolutePath(), out);
    }

    private boolean isValid(File file, String ancestorPath) {
        boolean valid = false;

        try {
            // Canonical paths resolve "." and ".." segments. Appending the separator keeps a
            // sibling directory such as ".../help2" from matching the prefix ".../help". It also
            // means the base directory itself never counts as valid.
            if (file.getCanonicalPath().startsWith(new File(ancestorPath).getCanonicalPath() + File.separator)) {
                valid = true;
            }
        } catch (IOException e) {
            // If a path cannot be canonicalized, the file is treated as invalid.
            valid = false;
        }

        return valid;
    }

    private void showErrorPage(HttpServletRequest a_request, HttpServletResponse a_response, Exception a_exception)
            throws IOException {
        HelpErrorPage errorPage = HelpErrorPage.getInstance(a_request, a_exception);
        errorPage.render(a_response);
    }

    private void copyFileToResponse(String filename, OutputStream out) {
        InputStream in = null;

        try {
            in = new FileInputStream(filename);
            IOUtils.copy(in, out);
        } catch (IOException e) {
            // A copy failure is only logged. Part of the file may already have been sent by then.
            LOG.error(Logger.EVENT_FAILURE, "Error copying file " + filename, e);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    private String getBaseHelpDir(String a_package) {
        String baseDir;

        // Only the packages "es" and "ln" are served from the external directory. Every other
        // package is served from the built-in one.
        if (a_package.equals("es")
                || a_package.equals("ln")) {
            baseDir = m_externalHelpDir;
        } else {
            baseDir = m_builtinHelpDir;
        }

        return baseDir;
    }
}
