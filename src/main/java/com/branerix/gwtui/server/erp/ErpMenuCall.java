package com.branerix.gwtui.server.erp;

import com.branerix.component.client.utils.StringUtils;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.util.XmlUtil;
import com.branerix.gwtui.shared.UserInfo;
import com.branerix.gwtui.shared.navigation.FolderNode;
import com.branerix.gwtui.shared.navigation.SessionNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * This class executes the getstartupmenunode and getmenudatawebtop backend
 * function calls and parses the result.
 */
public class ErpMenuCall extends BackendFunctionCall implements IMenuCall {

    /**
     * Read on every getChildNodes call, so the menu version and role in effect at that moment
     * decide the request format.
     */
    private UserInfo m_userInfo;

	public ErpMenuCall(BaanDLLCall a_dllcall, UserInfo userInfo) {
		super(a_dllcall);
		m_userInfo = userInfo;
	}

	/**
	 * Executes the getstartupmenunode backend function call. This retrieves
	 * the root folder node.
	 * @return The root folder node
	 * @throws BaanDLLCallException When a backend call exception occurs
	 */
	@Override
	public FolderNode getRootNode() throws BaanDLLCallException {
		// define parameters
		Parameter callResultParam = new Parameter("callResult", "out");
		callResultParam.setType("node");

		// execute backend function
		initDllCall("ottdllreadmenu" , "getstartupmenunode",
				"node", new Parameter[]{});
		// The root node gets the path ["root"], and every descendant path extends that list with
		// its own CODE.
		execute();

		// parse result
		return handleResult((Element) this.getCall().getReturnXMLValue(),
				new ArrayList<String>(Arrays.asList(new String[]{"root"})));
	}

	/**
	 * Executes the getmenudatawebtop backend function call. This retrieves
	 * the descendant nodes of a folder.
	 * @param a_parent The folder node for which to retrieve the descendants
	 * @param a_levels The number of levels to retrieve
	 * @return The parent folder node, with descendants
	 * @throws BaanDLLCallException When a backend call exception occurs
	 */
	@Override
	public FolderNode getChildNodes(FolderNode a_parent, int a_levels)
			throws BaanDLLCallException {

	    // define parameters
		Parameter errno = new Parameter("errno", "out");
		errno.setType("int");

		// Menu version 1 sends one INFO element to getmenudatawebtopfromxml. Any other version
		// uses the separate menu.code and no.levels parameters of getmenudatawebtop.
		if (m_userInfo.getMenuVersion() == 1) {
		    Parameter info = new Parameter("INFO", "inout");
		    Element infoElement = createElement("INFO");

		    XmlUtil.createChildElementWithText(infoElement,
		            "MENUCODE", a_parent.getCode());
		    XmlUtil.createChildElementWithText(infoElement,
		            "LEVELS", Integer.toString(a_levels));
		    XmlUtil.createChildElementWithText(infoElement,
		            "COMPANY", m_userInfo.getCompany());
		    // USERROLE is left out when no role is set. Only the left value of the role pair is
		    // sent.
		    if (m_userInfo.getCurrentRole() != null) {
		        XmlUtil.createChildElementWithText(infoElement,
		            "USERROLE", m_userInfo.getCurrentRole().getLeft());
		    }
		    info.setValue(infoElement);
		    initDllCall("ottdllreadmenu", "getmenudatawebtopfromxml",
					"node", new Parameter[]{info, errno});
		} else {
		    // define parameters
            Parameter menuCode = new Parameter("menu.code", "in");
            Parameter nrLevels = new Parameter("no.levels", "in");

            // set parameter values
            menuCode.setValue(a_parent.getCode());
            nrLevels.setValue(a_levels);

            initDllCall("ottdllreadmenu", "getmenudatawebtop",
                    "node", new Parameter[]{menuCode, nrLevels, errno});
		}

		// execute backend function
		execute();

		// parse result
		return handleResult((Element) this.getCall().getReturnXMLValue(),
				a_parent.getPath());
	}

	/**
	 * Parses the call result. Only a menu result is turned into a
	 * folder node with descendants.
	 * @param resultNode The result node
	 * @param parentPath The path of the result node
	 * @return The folder node, or null if the result holds no menu
	 */
	private FolderNode handleResult(Element resultNode, List<String> parentPath) {
		// Only the first child element of the result is inspected. An empty result or a tag other
		// than MENU yields null, so callers must handle null.
		assert parentPath != null;
		FolderNode folderNode = null;

		if (resultNode != null) {
			resultNode = XmlUtil.getFirstChildElement(resultNode);
			if (resultNode != null) {
				String tag = resultNode.getTagName().toUpperCase();

				// parse element depending on tag name
				if (tag.equals("MENU")) {
					folderNode = handleMenuNode(resultNode, parentPath);
				}
			}
		}

		return folderNode;
	}

	/**
	 * Parses a menu node and its descendants.
	 * @param a_element The menu node
	 * @param a_path The path of the menu node
	 * @return The folder node
	 */
	private FolderNode handleMenuNode(Element a_element, List<String> a_path) {
		FolderNode folderNode = new FolderNode();

		// parse folder data
		folderNode.setDescription(a_element.getAttribute("DESCRIPTION"));
		folderNode.setCode(a_element.getAttribute("CODE"));
		folderNode.setPath(a_path);

		// ORDER is optional: an absent attribute reads as an empty string and keeps the default
		// order. A non-numeric value throws NumberFormatException.
		String order = a_element.getAttribute("ORDER");
		if (!StringUtils.isEmpty(order)) {
			folderNode.setOrder(Integer.parseInt(order));
		}

		Element element = XmlUtil.getFirstChildElement(a_element);
		while (element != null) {
			String tag = element.getTagName().toUpperCase();

			// Each child gets its own copy of the parent path plus its CODE, e.g. [root, A]
			// becomes [root, A, B]. Copying keeps siblings from sharing one list.
			List<String> path = new ArrayList<String>(a_path);
			path.add(element.getAttribute("CODE"));

			// Tags are compared upper-cased. Tags other than MENU, SESSION and QUERY add no child.
			if (tag.equals("MENU")) {
				folderNode.addChild(handleMenuNode(element, path));
			} else if (tag.equals("SESSION") || tag.equals("QUERY")) {
				folderNode.addChild(handleSessionNode(element, path));
			}

			// This is set only inside the loop, so a menu element without child elements is never
			// marked loaded here.
			folderNode.setChildrenLoaded(true);
			element = XmlUtil.getNextSiblingElement(element);
		}

		return folderNode;
	}

	/**
	 * Parses a session node.
	 * @param element The session node
	 * @param path The path of the session node
	 * @return The session node
	 */
	private SessionNode handleSessionNode(Element element, List<String> path) {
		// SESSION and QUERY elements are parsed alike into a SessionNode.
		SessionNode sessionNode = new SessionNode();

		sessionNode.setDescription(element.getAttribute("DESCRIPTION"));
		sessionNode.setCode(element.getAttribute("CODE"));
		sessionNode.setArgument(element.getAttribute("ARGUMENT"));
		sessionNode.setPath(path);

		String order = element.getAttribute("ORDER");
		if (!StringUtils.isEmpty(order)) {
			sessionNode.setOrder(Integer.parseInt(order));
		}

		return sessionNode;
	}
}
