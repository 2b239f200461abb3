package com.branerix.gwtui.server.erp;

import com.branerix.component.shared.Pair;
import com.branerix.erpln.util.XmlUtil;
import com.branerix.gwtui.server.IsHandleStore;
import com.branerix.gwtui.shared.LanguageInfo;
import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.UpdateList;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Turns the result of a backend session call into the updates for the client. The result looks
 * like this (all attributes and children optional):
 *
 * <pre>
 * &lt;RESULT&gt;
 *     &lt;SESSION ID="..." CODE="..." TITLE="..." MODE="OVERVIEW|DETAIL" PARENT="..." SID="..." CPS="..."
 *             OLD="..." FLOAT="TRUE" MODAL="TRUE"&gt;
 *         &lt;CHANGECOMPANY ID="..." DESC="..."/&gt;
 *         &lt;CHANGEROLE ID="..." DESC="..."/&gt;
 *         &lt;DATALANG CODE="..." DESC="..."/&gt;
 *         &lt;REFRESHTOPMENU/&gt;
 *         &lt;MESSAGE SEVERITY="INFO|WARNING|ERROR" CODE="..."&gt;text&lt;/MESSAGE&gt;
 *     &lt;/SESSION&gt;
 *     &lt;ERROR&gt;text&lt;/ERROR&gt;
 * &lt;/RESULT&gt;
 * </pre>
 *
 * Each SESSION becomes a SessionUpdate (its messages are non-interrupting ones), each ERROR an
 * error of the list.
 */
public class SessionBuilder {

    /**
     * @param a_result the result element, or null for an empty list
     * @param a_handleStore the store of the application, for the resources the result names
     */
    public static UpdateList build(Element a_result, IsHandleStore a_handleStore) {
        UpdateList list = new UpdateList();
        ArrayList<String> errors = new ArrayList<String>();
        for (Element element = a_result == null ? null : XmlUtil.getFirstChildElement(a_result);
                element != null;
                element = XmlUtil.getNextSiblingElement(element)) {
            String tag = element.getTagName().toUpperCase();
            if (tag.equals("SESSION")) {
                list.addUpdate(buildSession(element));
            } else if (tag.equals("ERROR")) {
                errors.add(element.getTextContent());
            }
        }
        list.addErrors(errors);
        return list;
    }

    private static SessionUpdate buildSession(Element a_session) {
        SessionUpdate update = new SessionUpdate(a_session.getAttribute("ID"));
        update.setCode(attribute(a_session, "CODE"));
        update.setTitle(attribute(a_session, "TITLE"));
        if (attribute(a_session, "MODE") != null) {
            update.setMode(SessionUpdate.SessionMode.valueOf(a_session.getAttribute("MODE")));
        }
        update.setParentId(attribute(a_session, "PARENT"));
        update.setSid(attribute(a_session, "SID"));
        update.setCpsId(attribute(a_session, "CPS"));
        update.setOldId(attribute(a_session, "OLD"));
        update.setFloat("TRUE".equalsIgnoreCase(a_session.getAttribute("FLOAT")));
        update.setModal("TRUE".equalsIgnoreCase(a_session.getAttribute("MODAL")));

        ArrayList<Message> messages = new ArrayList<Message>();
        for (Element element = XmlUtil.getFirstChildElement(a_session);
                element != null;
                element = XmlUtil.getNextSiblingElement(element)) {
            String tag = element.getTagName().toUpperCase();
            if (tag.equals("CHANGECOMPANY")) {
                update.setChangeCompany(element.getAttribute("ID"), element.getAttribute("DESC"));
            } else if (tag.equals("CHANGEROLE")) {
                update.setChangeRole(new Pair<String, String>(element.getAttribute("ID"), element.getAttribute("DESC")));
            } else if (tag.equals("DATALANG")) {
                update.setChangeDataLanguage(new LanguageInfo(element.getAttribute("CODE"), element.getAttribute("DESC")));
            } else if (tag.equals("REFRESHTOPMENU")) {
                update.setRefreshTopMenu(true);
            } else if (tag.equals("MESSAGE")) {
                Message message = new Message();
                if (attribute(element, "SEVERITY") != null) {
                    message.setSeverity(Message.Severity.valueOf(element.getAttribute("SEVERITY").toUpperCase()));
                }
                message.setCode(element.getAttribute("CODE"));
                message.setSessionCode(a_session.getAttribute("CODE"));
                message.setText(element.getTextContent());
                messages.add(message);
            }
        }
        if (!messages.isEmpty()) {
            update.setNonIntMessages(messages);
        }
        return update;
    }

    /** @return the attribute's value, or null if it is absent or empty */
    private static String attribute(Element a_element, String a_name) {
        String value = a_element.getAttribute(a_name);
        return value.isEmpty() ? null : value;
    }
}
