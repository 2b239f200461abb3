/*
 * Asks the backend's getUserInfo function for the user's settings and copies the reply into a
 * UserInfo that the caller supplies. doCall sends a "result" element as an inout parameter and
 * reads the reply from that same parameter. handleResult then walks the reply's data tags and
 * dispatches on each upper-cased tag name through the Tags enum. THINERPFEATURES children go
 * through parseThinERPFeatures and FeatureTags. UserInfo is changed in place, so a value whose tag
 * is missing, or whose flag is not matched, keeps what the object already held.
 */
package com.branerix.gwtui.server.erp;

import com.branerix.component.shared.Pair;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.util.XmlUtil;
import com.branerix.gwtui.shared.LanguageInfo;
import com.branerix.gwtui.shared.UserInfo;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Element;

/**
 * This class executes the getUserInfo backend function call and parses
 * the result.
 */
public class GetUserInfoCall extends BackendFunctionCall {

    private static final Logger LOG =
            ESAPI.getLogger(GetUserInfoCall.class);

    /**
     * Sent to the backend as the webtoptiv attribute of the request element.
     */
    private static final int WEBTOP_TIV = 2020;

    // NOTE: these only have to contain the tags we actually parse
    private enum Tags {
        /**
         * Each constant name must equal the reply's tag name in upper case, because toEnum looks
         * it up with valueOf; for example <currentPack> becomes "CURRENTPACK".
         */
        LANGUAGE,
        CUFIAUTHORIZATION,
        CURRENTPACK,
        CURRENTCOMPANY,
        DATALANG,
        MESSAGEMODE,
        LASTLOGINDATE,
        RUNPROGRAMALLOWED,
        LICENSEINFO,
        FIRSTDAYOFWEEK,
        CURRENTROLE,
        THINERPFEATURES,
        UNKNOWN;

        /**
         * valueOf throws for a name with no constant, and for null; both are caught and give
         * UNKNOWN. The switch therefore skips unlisted tags instead of failing the parse.
         */
        public static Tags toEnum(String a_str) {
            try {
                return valueOf(a_str);
            } catch (Exception ex) {
                return UNKNOWN;
            }
        }
    }

    // NOTE: these only have to contain the tags we actually parse
    private enum FeatureTags {
        /**
         * Matched the same way as Tags, so the underscores must appear in the backend's tag name
         * too.
         */
        EXTENDED_COMPANY_RANGE,
        CHANGECOMPANY,
        ACTIVATEEVENT,
        UNICODE,
        STARTUPSESSIONS,
        XMLBASEDMENU,
        HIDEMENUITEMS,
        UNKNOWN;

        /**
         * Same fallback as Tags.toEnum: unrecognised feature tags become UNKNOWN and hit the empty
         * default branch.
         */
        public static FeatureTags toEnum(String a_str) {
            try {
                return valueOf(a_str);
            } catch (Exception ex) {
                return UNKNOWN;
            }
        }
    }

    public GetUserInfoCall(BaanDLLCall a_dllcall) {
        super(a_dllcall);
    }

    /**
     * Executes the getUserInfo backend function call and adds the result to
     * the user info object.
     *
     * @param a_userInfo The user info object to which to add the result
     */
    public void doCall(UserInfo a_userInfo) throws BaanDLLCallException {
        // define parameters
        Parameter result = new Parameter("result", "inout");
        // The attributes describe the caller to the backend. The element is the initial value of
        // the inout parameter, which after execute holds the backend's reply.
        Element resultElement = createElement("result");
        resultElement.setAttribute("webtoptiv", Integer.toString(WEBTOP_TIV));
        resultElement.setAttribute("HTMLUI", "true");
        result.setValue(resultElement);

        // execute backend function
        initDllCall("ottstptcintdll", "getUserInfo", "void",
                new Parameter[] {result});
        execute();

        // parse call result
        handleResult(a_userInfo, result);
    }

    private void handleResult(UserInfo a_userInfo, Parameter result) {
        // The reply is read back from the same parameter object that carried the request.
        Element resultNode = (Element) result.getXMLValue();
        Element element = XmlUtil.getFirstChildElement(resultNode);

        // get firstchild of "result"
        element = XmlUtil.getFirstChildElement(element);
        while (element != null) {
            String tag = element.getTagName().toUpperCase();

            // parse element depending on tag name             
            switch (Tags.toEnum(tag)) {
            case LANGUAGE:
                // Bidi is true only for the exact lowercase value "true"; an absent attribute
                // gives an empty string and so false.
                String bidiValue = element.getAttribute("bidi");
                a_userInfo.setBidi("true".equals(bidiValue));
                for (Element element2 = XmlUtil.getFirstChildElement(element);
                     element2 != null;
                     element2 = XmlUtil.getNextSiblingElement(element2)) {
                    String nodeName = element2.getTagName();
                    // The code child is matched in any case, but description only in lowercase, so
                    // <DESCRIPTION> would be ignored here.
                    if ("code".equalsIgnoreCase(nodeName)) {
                        String languageCode = element2.getTextContent();
                        a_userInfo.setLanguageCode(languageCode);
                    } else if ("description".equals(nodeName)) {
                        String languageString = element2.getTextContent().trim();
                        a_userInfo.setLanguageDescription(languageString);
                    }
                }
                break;
            case CUFIAUTHORIZATION:
                String personalizationAllowed = element.getTextContent().trim();
                // Only "1" turns personalization on; any other value leaves the flag as it was and
                // never sets it to false.
                if ("1".equalsIgnoreCase(personalizationAllowed)) {
                    a_userInfo.setPersonalizationAllowed(true);
                }
                break;
            case CURRENTPACK:
                String packageCombination = element.getTextContent();
                a_userInfo.setCurrPack(packageCombination);
                break;
            case CURRENTCOMPANY:
                String currentCompany = element.getTextContent();
                String description = element.getAttribute("description");
                // StringUtils.isEmpty also covers null, so trim is only called on a real,
                // non-empty value.
                if (!StringUtils.isEmpty(description)) {
                    description = description.trim();
                }
                a_userInfo.setCompany(currentCompany, description);
                break;
            case CURRENTROLE:
                String currentRole = element.getTextContent();
                String roleDescription = element.getAttribute("description");
                if (!StringUtils.isEmpty(roleDescription)) {
                    roleDescription = roleDescription.trim();
                }
                // The role code goes in the pair's left side and the description in the right.
                // ErpMenuCall sends getLeft() as USERROLE.
                a_userInfo.setCurrentRole(new Pair(
                        currentRole, roleDescription));
                break;
            case DATALANG:
                Element codeElement =
                        XmlUtil.getFirstChildElementNamed(element,
                                "code", false);
                Element descElement =
                        XmlUtil.getFirstChildElementNamed(element,
                                "description", false);
                // A data language is stored only if a code child exists with non-empty text; the
                // description is optional and stays null when its child is absent.
                if (codeElement != null) {
                    String code = codeElement.getTextContent();
                    if (code != null && !code.isEmpty()) {
                        String desc = null;
                        if (descElement != null) {
                            desc = descElement.getTextContent().trim();
                        }
                        a_userInfo.setDataLang(new LanguageInfo(code, desc));
                    }
                }
                break;
            case MESSAGEMODE:
                String messageMode = element.getTextContent();
                // Only the value "2" switches to non-interrupting messages; other values leave the
                // setting unchanged.
                if ("2".equals(messageMode)) {
                    a_userInfo.setNonInteruptingMessageMode(true);
                }
                break;
            case LASTLOGINDATE:
                String loginDate = element.getTextContent();
                if (loginDate != null) {
                    // The text is taken as seconds since the epoch, e.g. "86400" becomes
                    // 86,400,000 ms. Non-numeric text throws NumberFormatException, which is not
                    // caught and leaves doCall.
                    long value = Long.parseLong(loginDate);
                    // NOTE: seconds are converted to milliseconds
                    a_userInfo.setLastLoginDate(new Date(value * 1000));
                }
                break;
            case RUNPROGRAMALLOWED:
                String runProgramAllowed =
                        element.getTextContent().trim();
                if ("true".equalsIgnoreCase(runProgramAllowed)) {
                    a_userInfo.setRunProgramAlllowed(true);
                }
                break;
            case LICENSEINFO:
                // The license children are read by position, not by name: the first child's text
                // is the message and the second child's text is the continue flag. A second child
                // with any text but "1" sets the flag to false.
                Element licenseElement = XmlUtil.getFirstChildElement(element);
                if (licenseElement != null) {
                    String licenseMessage = licenseElement.getTextContent();
                    a_userInfo.setLicenseMessage(licenseMessage);
                    licenseElement = XmlUtil.getNextSiblingElement(
                            licenseElement);
                    if (licenseElement != null) {
                        String licenseContinue =
                                licenseElement.getTextContent();
                        a_userInfo.setLicenseContinue("1".equals(licenseContinue));
                    }
                }
                break;
            case FIRSTDAYOFWEEK:
                String firstDayOfWeek = element.getTextContent();
                // As with the login date, text that is not an integer throws out of doCall.
                a_userInfo.setFirstDayOfWeek(Integer.parseInt(firstDayOfWeek));
                break;
            case THINERPFEATURES:
                parseThinERPFeatures(a_userInfo, element);
                break;
            default:
                break;
            }
            element = XmlUtil.getNextSiblingElement(element);
        }
    }

    /**
     * Unlike handleResult, each numeric feature value is parsed inside its own try block. A bad
     * value is logged and skipped, and parsing goes on with the next feature.
     */
    private static void parseThinERPFeatures(UserInfo a_userInfo,
            Element a_element) {
        // Skip the <THINERPFEATURES> tag:
        Element element = XmlUtil.getFirstChildElement(a_element);

        while (element != null) {
            String tag = element.getTagName().toUpperCase();

            // parse element depending on tag name
            switch (FeatureTags.toEnum(tag)) {
            case EXTENDED_COMPANY_RANGE: {
                try {
                    // A missing NUM_OF_DIGITS attribute reads as an empty string, which fails
                    // parseInt. The error is logged and the digit count is left unchanged.
                    a_userInfo.setNumCompanyDigits(Integer.parseInt(
                            element.getAttribute("NUM_OF_DIGITS")));
                } catch (NumberFormatException e) {
                    LOG.error(Logger.EVENT_FAILURE,
                            "Error parsing EXTENDED_COMPANY_RANGE NUM_OF_DIGITS", e);
                }
                break;
            }
            case CHANGECOMPANY: {
                try {
                    // The version is parsed as a float and then truncated, so "2.5" stores 2 and
                    // "3" stores 3.
                    a_userInfo.setChangeCompanyVersion((int) Float.parseFloat(
                            element.getAttribute("VERSION")));
                } catch (NumberFormatException e) {
                    LOG.error(Logger.EVENT_FAILURE,
                            "Error parsing CHANGECOMPANY VERSION", e);
                }
                break;
            }
            case ACTIVATEEVENT: {
                try {
                    a_userInfo.setActivateEventVersion((int) Float.parseFloat(
                            element.getAttribute("VERSION")));
                } catch (NumberFormatException e) {
                    LOG.error(Logger.EVENT_FAILURE,
                            "Error parsing ACTIVATEEVENT VERSION", e);
                }
                break;
            }
            case STARTUPSESSIONS: {
                // The tag's presence alone enables startup sessions; its content and attributes
                // are not read.
                a_userInfo.setStartupSessions(true);
                break;
            }
            case UNICODE: {
                String unicode =
                        element.getTextContent().trim();
                // The trimmed text must be "yes" in any case; anything else leaves the unicode
                // flag as it was.
                if ("yes".equalsIgnoreCase(unicode)) {
                    a_userInfo.setUnicode(true);
                }
                break;
            }
            case XMLBASEDMENU: {
                try {
                    // ErpMenuCall.getChildNodes uses the XML-based getmenudatawebtopfromxml call
                    // only when this value is 1; for example, "1.0" truncates to 1.
                    a_userInfo.setMenuVersion((int) Float.parseFloat(
                            element.getAttribute("VERSION")));
                } catch (NumberFormatException e) {
                    LOG.error(Logger.EVENT_FAILURE,
                            "Error parsing XMLBASEMENU VERSION", e);
                }
                break;  
            }
            case HIDEMENUITEMS: {
                try {
                    // Stored through the same float-then-truncate parse, so "1.9" gives 1.
                    a_userInfo.setHideMenu((int) Float.parseFloat(
                            element.getAttribute("VERSION")));
                } catch (NumberFormatException e) {
                    LOG.error(Logger.EVENT_FAILURE,
                            "Error parsing HIDEMENUITEMS VERSION", e);
                }
                break;
            }
            default:
                break;
            }
            element = XmlUtil.getNextSiblingElement(element);
        }
    }
}
