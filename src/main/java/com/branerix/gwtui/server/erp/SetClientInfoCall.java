/*
 * Pushes the client's display settings to the backend function tc.set.client.info and turns the
 * filter data it returns into operator tables on the user info. doCall builds an INFO element from
 * ClientInfo and passes it as an inout parameter. It then initialises and executes the call
 * through the inherited helpers and hands the same parameter's returned XML to handleResult.
 * handleResult reads a FILTER section: an OPERATORS list describing each operator, and FIELDTYPE
 * entries listing which operator IDs apply to each field type.
 */
package com.branerix.gwtui.server.erp;

import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.util.XmlUtil;
import com.branerix.gwtui.shared.ClientInfo;
import com.branerix.gwtui.shared.FilterOperator;
import com.branerix.gwtui.shared.FilterOperatorId;
import com.branerix.gwtui.shared.Form;
import com.branerix.gwtui.shared.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Sends the client info to the backend (tc.set.client.info) and reads the returned filter data.
 */
public class SetClientInfoCall extends BackendFunctionCall {
    private static final Logger LOG = ESAPI.getLogger(SetClientInfoCall.class);

    /**
     * Constructor.
     */
    public SetClientInfoCall(BaanDLLCall a_dllcall) {
        super(a_dllcall);
    }


//--------------------------------------------------------------------------
// Public methods
//--------------------------------------------------------------------------


    /**
     * Sets the tc client info.
     * 
     * @param a_clientInfo
     * 			the client info
     * @param a_userInfo
     * 			the user info
     */
    public void doCall(ClientInfo a_clientInfo, UserInfo a_userInfo)
            throws BaanDLLCallException
    {
        // Declared inout so that the backend's answer comes back in this same parameter, which is
        // why it is read again after execute().
        Parameter info = new Parameter("INFO", "inout");
        Element infoElement = createElement("INFO");
        XmlUtil.createChildElementWithText(infoElement, "AUTOSUGGEST", Integer.toString(a_clientInfo.getAutoSuggest()));
        XmlUtil.createChildElementWithText(infoElement, "DATEFORMAT", a_clientInfo.getDateFormat());
        XmlUtil.createChildElementWithText(infoElement, "TIMEFORMAT", a_clientInfo.getTimeFormat());
        XmlUtil.createChildElementWithText(infoElement, "NUMDECIMALSYMBOL", a_clientInfo.getDecimalSymbol());
        XmlUtil.createChildElementWithText(infoElement, "NUMTHOUSANDSYMBOL", a_clientInfo.getThousandSymbol());
        // The two flags are sent only when set; a false value produces no element at all rather
        // than a false one.
        if (a_clientInfo.isCommonUI()) {
        	XmlUtil.createChildElementWithText(infoElement, "COMMONUI", "true");
        }
        if (a_clientInfo.isBookmarks()) {
        	XmlUtil.createChildElementWithText(infoElement, "BOOKMARKS", "true");
        }
        info.setValue(infoElement);
        
        // The function returns void, so all output travels back through the INFO parameter.
        initDllCall("ottstptcintdll", "tc.set.client.info", "void", new Parameter[]{info});
        execute();
        
        handleResult(a_userInfo, info.getXMLValue());
    }


//--------------------------------------------------------------------------
// Private methods
//--------------------------------------------------------------------------


    /**
     * Handles the result.
     * 
     * @param a_userInfo
     * 			the user info
     * @param a_resultNode
     * 			the result node
     */
    private void handleResult(UserInfo a_userInfo, Node a_resultNode) {
        // Without a FILTER element the method returns and the user's filter data is left
        // unchanged.
        Element filterElement = XmlUtil.getFirstChildElementNamed((Element)a_resultNode, "FILTER", true);
        if (filterElement != null) {
            // Keyed by operator ID, so a repeated ID keeps the description of its last occurrence.
            HashMap<FilterOperatorId, FilterOperator> all_operators = new HashMap<FilterOperatorId, FilterOperator>();
            Element operatorsElement = XmlUtil.getFirstChildElementNamed(filterElement, "OPERATORS", false);
            if (operatorsElement != null) {
                for (Element element = XmlUtil.getFirstChildElement(operatorsElement);
                        element != null;
                        element = XmlUtil.getNextSiblingElement(element))
                {
                    // An unknown or empty ID attribute makes valueOf throw; that entry is logged
                    // and skipped while the remaining operators are still read.
                    try {
                        FilterOperatorId id = FilterOperatorId.valueOf(element.getAttribute("ID"));
                        String description = element.getAttribute("DESC");

                        all_operators.put(id, new FilterOperator(id, description));
                    } catch (RuntimeException ex) {
                        LOG.error(Logger.EVENT_FAILURE, "Error parsing OPERATORS", ex);
                    }
                }
            }

            HashMap<Form.ModelData.FieldType, FilterOperatorId[]> typeOperators = new HashMap<Form.ModelData.FieldType, FilterOperatorId[]>();
            // Scans every child of FILTER and acts only on FIELDTYPE elements, compared without
            // regard to case, so the OPERATORS element is passed over here.
            for (Element element = XmlUtil.getFirstChildElement(filterElement);
                    element != null;
                    element = XmlUtil.getNextSiblingElement(element))
            {
                if ("FIELDTYPE".equalsIgnoreCase(element.getTagName())) {
                    try {
                        // If the type cannot be resolved, the outer catch drops this whole
                        // FIELDTYPE entry.
                        Form.ModelData.FieldType type = Form.ModelData.FieldType.toEnum(element.getAttribute("TYPE"));

                        ArrayList<FilterOperatorId> operators = new ArrayList<FilterOperatorId>();
                        for (Element elem = XmlUtil.getFirstChildElement(element);
                                elem != null;
                                elem = XmlUtil.getNextSiblingElement(elem))
                        {
                            // A bad operator ID drops just that ID: three child elements whose
                            // second ID is unknown give a two-entry array, kept in document order.
                            try {
                                FilterOperatorId operatorId = FilterOperatorId.valueOf(elem.getAttribute("ID"));
                                operators.add(operatorId);
                            } catch (RuntimeException ex) {
                                LOG.error(Logger.EVENT_FAILURE, "Error parsing FIELDTYPE operators", ex);
                            }
                        }

                        // A repeated TYPE replaces the array stored for the earlier one.
                        typeOperators.put(type, operators.toArray(new FilterOperatorId[operators.size()]));
                    } catch (RuntimeException ex) {
                        LOG.error(Logger.EVENT_FAILURE, "Error parsing FIELDTYPE", ex);
                    }
                }
            }

            // Both maps are handed over even when empty, for example when OPERATORS is missing.
            a_userInfo.setFilterData(all_operators, typeOperators);
        }
    }

}
