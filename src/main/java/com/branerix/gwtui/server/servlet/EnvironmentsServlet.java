/*
 * Renders the environments page as HTML, with a table that has one row per configured environment.
 * The rows follow the order that the configuration returns. Each row links to a login page for
 * that environment, and a second link opens user settings. Header and link texts come from a
 * resolver built for the request's locale language. The finished table and a title are put into
 * the "environments_page" template, which is rendered as UTF-8 HTML.
 */
package com.branerix.gwtui.server.servlet;

import com.branerix.gwtui.server.LabelResolver;
import com.branerix.gwtui.server.admin.session.Activation;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.ContextListener;
import com.branerix.gwtui.server.config.Environment;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.login.Utils;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.owasp.esapi.errors.EncodingException;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroupFile;
import org.stringtemplate.v4.StringRenderer;

/**
 * This class servlet is used to get a response that renders
 * the environments page.
 */

public class EnvironmentsServlet extends HttpServlet {
	
	private static final Logger LOG = ESAPI.getLogger(EnvironmentsServlet.class);
	/**
	 * Template group file on the class path that holds the "environments_page" template used in
	 * doGet.
	 */
	private static final String TEMPLATES = "com/branerix/gwtui/server/servlet/environments.stg";
	/**
	 * Used as both the start and stop delimiter, so template expressions are written like
	 * %content%.
	 */
	private static final char DELIMITER = '%';
	
	public EnvironmentsServlet() {
		super();
	}
	
	/**
	 * Renders the environments page
	 * @throws IOException 
	 */
	@Override
	public void doGet(final HttpServletRequest a_request, final HttpServletResponse a_response) throws IOException {
		
		LOG.debug(Logger.EVENT_SUCCESS, "doGet()");
		
		LabelResolver labelResolver = new LabelResolver(Utils.getLocaleLanguage(a_request));
		StringBuilder content = new StringBuilder();
		
		ConfigManager configManager = ContextListener.getConfigManager(getServletContext());
		WebuiProperties properties = configManager.getProperties();
		// The table rows are emitted in exactly this list's order.
		List<Environment> environments = properties.getOrderedEnvironments();
		// Used both as the fourth column header and as the link text in every settings cell.
		String userSettings = labelResolver.getText("muigwt100");
		
		content.append("<table cellspacing='0' cellpadding='4'>" + "<tr>"
		+ "<th>").append(labelResolver.getText("label.envname")).append("</th>"
		+ "<th>").append(labelResolver.getText("label.hostname")).append("</th>"
		+ "<th>").append(labelResolver.getText("label.bse")).append("</th>"
		+ "<th>").append(userSettings).append("</th>"
		+ "</tr>");
		
		String codesrv = a_request.getParameter("gwt.codesvr");
		String parameters = "";
		
		if (!StringUtils.isEmpty(codesrv)) {
			try {
				// If URL encoding throws, parameters stays empty and the links are built without
				// the code server argument.
				parameters = "&" + "gwt.codesvr" + "=" + ESAPI.encoder().encodeForURL(codesrv);
			} catch (EncodingException e) {
			}
		}
		
		for(Environment environment: environments) {
			
			content.append("<tr>");		
			
			// The link target is "fslogin" when the environment's activation is secure, and
			// "login" otherwise.
			String login = (Activation.valueOf(environment.getActivation())).isSecure() ? "fslogin" : "login";
			// These values are HTML-encoded once for use as cell text. The environment name is
			// also URL-encoded, then HTML-encoded, for the single-quoted href attributes below.
			String envName = ESAPI.encoder().encodeForHTML(environment.getName());
			// Fallback for when URL encoding fails: the links then carry the HTML-encoded name
			// instead.
			String envArg = envName;
			try {
				envArg = ESAPI.encoder().encodeForHTML(ESAPI.encoder().encodeForURL(environment.getName()));
			} catch (EncodingException e) {
			}
			String hostName = ESAPI.encoder().encodeForHTML(environment.getHost());
			String bse = ESAPI.encoder().encodeForHTML(environment.getBse());
			
			// Environment name column
			content.append("<td>").append("<a href='").append(login).append("?").append("startupArgument")
			.append("=").append(envArg).append(parameters).append("'>").append(envName).append("</a>").append("</td>");
			
			// Hostname column
			content.append("<td>").append(hostName).append("</td>");
			
			// BSE column
			content.append("<td>").append(bse).append("</td>");
			
			// User settings column
			content.append("<td>").append("<a href='").append(login).append("?")
			.append("settings").append("=true&")
			.append("startupSession").append("=").append("uigwt0102m000").append("&")
			.append("startupArgument").append("=")
			.append(envArg).append(parameters).append("'>").append(userSettings).append("</a>").append("</td>");

			content.append("</tr>");
		}
		
		content.append("</table>");
		
		// The template group is created and loaded on each request, not cached.
		STGroupFile group = new STGroupFile(TEMPLATES, DELIMITER, DELIMITER);
		group.registerRenderer(String.class, new StringRenderer());
		ST template = group.getInstanceOf("environments_page");
		
		// The table values were already HTML-encoded above, so the template receives finished
		// markup.
		template.add("content", content.toString());
		template.add("title", labelResolver.getText("uigwt0101m000"));
		
		// The charset is set before getWriter is called, so the writer encodes as UTF-8.
		a_response.setContentType("text/html; charset=utf-8");
		a_response.getWriter().write(template.render());

	}
	
}
