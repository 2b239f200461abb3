package com.branerix.gwtui.server.erp;

import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.util.XmlUtil;
import com.branerix.gwtui.server.IsHandleStore;
import com.branerix.gwtui.shared.GetFormFieldDataCallInfo;
import com.branerix.gwtui.shared.UpdateList;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class executes the getformfielddata backend function call.
 * It converts the result XML string into an UpdateList object.
 */
public class GetFormFieldDataCall extends BackendFunctionCall {

	/**
	 * Handed to SessionBuilder together with each call result.
	 */
	private final IsHandleStore m_handleStore;

	/**
	 * Constructor
	 * @param a_dllcall The backend call object
	 * @param a_sanitize If true, input is sanitized
	 * @param handleStore object containing all handles assigned to user
	 */
	public GetFormFieldDataCall(BaanDLLCall a_dllcall, boolean a_sanitize, IsHandleStore handleStore) {
		super(a_dllcall, a_sanitize);
		m_handleStore = handleStore;
	}

	/**
	 * Executes the getformfielddata backend function call and generates
	 * an UpdateList object.
	 *
	 * @param a_info The getformfielddata call information object
	 * @param a_webuiId The web top GUI ID (property of web top GUI Manager)
	 * @return The result of the backend function call
	 */
	public UpdateList doCall(GetFormFieldDataCallInfo a_info, String a_webuiId)
			throws BaanDLLCallException {

		// build call info element
		Element callInfoElement = getCallInfoElement(a_info, a_webuiId);

		// define parameters
		Parameter callInfoParam = new Parameter("CALLINFO", "in");
		callInfoParam.setValue(callInfoElement);
		Parameter callResultParam = new Parameter("callResult", "out");
		callResultParam.setType("xmlstring");

		// execute backend function
		initDllCall("ottstptcintdll", "getformfielddata",
				"void", new Parameter[]{callInfoParam, callResultParam});
		execute();

		// The function is declared void, so the result is read from the out parameter and not from
		// the return value.
		Node resultNode = callResultParam.getXMLValue();
		// parse call result
		UpdateList list = SessionBuilder.build((Element) resultNode, m_handleStore);
		// Errors collected during the call are attached to the returned list instead of being
		// thrown.
		if (hasErrors()) {
			list.setNonIntErrors(getErrors());
		}

		return list;
	}

	/**
	 * Builds the CALLINFO element based on the parameters.
	 *
	 * @param a_info The getformfielddata call information object
	 * @param a_webuiId The web top GUI ID (property of web top GUI Manager)
	 * @return The CALLINFO element
	 */
	private Element getCallInfoElement(GetFormFieldDataCallInfo a_info,
			String a_webuiId) {

		Element callInfoElement = createElement("CALLINFO");
		callInfoElement.setAttribute("VERSION", "1.1");

		if (StringUtils.isNotEmpty(a_webuiId)) {
	            callInfoElement.setAttribute("WEBUIID", a_webuiId);
	    }

		if (a_info.isFloat()) {
		    callInfoElement.setAttribute("FLOAT", "TRUE");
		}

		Element sessionElement = null;
		// A null session code selects the RBHP branch. If the view parameters are also null,
		// neither SESSION nor RBHP is sent.
		String sessionCode = sanitize(a_info.getSessionCode());
		if (sessionCode != null) {
			sessionElement = XmlUtil.createChildElement(callInfoElement, "SESSION");

			Element codeElement = XmlUtil.createChildElementWithText(sessionElement, "CODE", sessionCode);
			if (a_info.getMode() != null) {
				codeElement.setAttribute("MODE", a_info.getMode().toString());
			}

			if (a_info.getCompany() != null) {
				codeElement.setAttribute("COMPANY", a_info.getCompany());
			}
			if (a_info.getDemLogComp() != null) {
				codeElement.setAttribute("DEMLOGCOMP", a_info.getDemLogComp());
			}
			if (a_info.getDemFinComp() != null) {
				codeElement.setAttribute("DEMFINCOMP", a_info.getDemFinComp());
			}
			if (a_info.getDataLang() != null) {
				codeElement.setAttribute("DATALANG", a_info.getDataLang());
			}
			if (a_info.getRoleId() != null) {
			    codeElement.setAttribute("ROLE", a_info.getRoleId());
			}

			ArrayList<String> arguments = a_info.getArguments();
			if (arguments != null) {
				// ARGUMENTS and STARTOPTION are children of CALLINFO, not of SESSION, but are only
				// sent with a session code. An empty argument list still produces an empty
				// ARGUMENTS element.
				Element argumentElements = XmlUtil.createChildElement(callInfoElement, "ARGUMENTS");
				for (String argument : arguments) {
					XmlUtil.createChildElementWithText(argumentElements, "ARG", argument);
				}
			}

			if (a_info.getWhere() != null) {
				Element startOptionElement = XmlUtil.createChildElement(callInfoElement, "STARTOPTION");
				XmlUtil.createChildElementWithText(startOptionElement, "WHERE", a_info.getWhere());
				// SESSIONINDEX is only sent together with a WHERE clause.
				if (a_info.getSessionIndex() != null)
					startOptionElement.setAttribute("SESSIONINDEX", a_info.getSessionIndex());
			}
		} else if (a_info.getViewParameters() != null) {
			// Each view parameter becomes a child element named by its map key, with the value as
			// its text.
			Element rphpElement = XmlUtil.createChildElement(callInfoElement, "RBHP");

			Set<Map.Entry<String, String>> set = a_info.getViewParameters().entrySet();
			for (Map.Entry<String, String> entry : set) {
			    XmlUtil.createChildElementWithText(
			        rphpElement, entry.getKey(), entry.getValue());
			}
		}

		int lines = a_info.getLines();
		// A line count of zero or less omits TUPLES. Otherwise one count serves the normal and
		// maximized views, e.g. 20 gives LINES=20 and LINESFORMAXIMIZED=20.
		if (lines > 0) {
			Element tuplesElement = XmlUtil.createChildElement(callInfoElement, "TUPLES");
            tuplesElement
                    .setAttribute("LINES", Integer.toString(lines));
            tuplesElement.setAttribute("LINESFORMAXIMIZED", Integer
                    .toString(lines));
            tuplesElement.setAttribute("MAXIMIZEMODELESSOVERVIEW", "TRUE");
            tuplesElement.setAttribute("CUFISATELLITE", "TRUE");
		}

		// Copy the nodes of the demOptions string into the sessionElement
		if (a_info.getDemOptions() != null && sessionElement != null) {
		    Node demOptionsNode = XmlUtil.convertStringToNode(a_info.getDemOptions());
		    XmlUtil.appendChild(sessionElement, demOptionsNode);
		}

		return callInfoElement;
	}
}
