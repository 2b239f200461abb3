// Stand-in for the document management (ODM) host behind the ERP backend, which can't be had here: the documents
// of <bse>/odm/documents.xml, each linked to records (a table and a key) and holding attachments, files of that
// folder. The backend (ErpBackend) hands it the DLL calls of ottdllodm: odm.connect opens a session of the user,
// odm.get.object.data answers the documents of records, odm.get.attachment copies an attachment to a backend file,
// odm.disconnect ends the session.
package com.branerix.erpln.jca;

import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.util.XmlUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

class OdmBackend {

    private final File m_folder;
    private final Set<String> m_sessions = new HashSet<String>();
    private Element m_documents;
    private int m_counter;

    OdmBackend(File a_folder) {
        m_folder = a_folder;
    }

    void call(ErpBackend a_backend, BaanDLLCall a_call) throws BaanDLLCallException {
        String function = a_call.getFunction();
        String session = a_call.getParameter("session").getStringValue();
        if ("odm.connect".equals(function)) {
            documents();
            session = "odm" + (++m_counter);
            m_sessions.add(session);
            a_call.getParameter("session").setValue(session);
        } else if (!m_sessions.contains(session)) {
            throw new BaanDLLCallException("No ODM session " + session);
        } else if ("odm.disconnect".equals(function)) {
            m_sessions.remove(session);
        } else if ("odm.get.object.data".equals(function)) {
            Element result = XmlUtil.newDocument().createElement("DOCUMENTS");
            for (Element document = XmlUtil.getFirstChildElement(m_documents); document != null; document = XmlUtil.getNextSiblingElement(document)) {
                if (linked(document, (Element) a_call.getParameter("tables").getXMLValue())) {
                    Element copy = XmlUtil.createChildElement(result, "DOCUMENT");
                    copy.setAttribute("ID", document.getAttribute("id"));
                    copy.setAttribute("TITLE", document.getAttribute("title"));
                    for (Element file = XmlUtil.getFirstChildElement(document); file != null; file = XmlUtil.getNextSiblingElement(file)) {
                        if ("attachment".equals(file.getTagName())) {
                            XmlUtil.createChildElement(copy, "ATTACHMENT").setAttribute("FILE", file.getAttribute("file"));
                        }
                    }
                }
            }
            a_call.getParameter("documents").setValue(result);
        } else if ("odm.get.attachment".equals(function)) {
            String name = a_call.getParameter("file").getStringValue();
            if (attachment(a_call.getParameter("document").getStringValue(), name) == null) {
                throw new BaanDLLCallException("No attachment " + name + " in document " + a_call.getParameter("document").getStringValue());
            }
            String path = "${BSE_TMP}/odm/" + session + "/" + (++m_counter) + "/" + name;
            try {
                a_backend.write(path, Files.readAllBytes(new File(m_folder, name).toPath()), false);
            } catch (Exception e) {
                throw new BaanDLLCallException("Attachment " + name + " can't be read", e);
            }
            a_call.getParameter("path").setValue(path);
        } else {
            throw new BaanDLLCallException("Unknown function ottdllodm." + function);
        }
    }

    /** @return whether the document is linked to the record of one of the TABLE elements (NAME, KEY) */
    private static boolean linked(Element a_document, Element a_tables) {
        for (Element object = XmlUtil.getFirstChildElement(a_document); object != null; object = XmlUtil.getNextSiblingElement(object)) {
            for (Element table = XmlUtil.getFirstChildElement(a_tables); table != null; table = XmlUtil.getNextSiblingElement(table)) {
                if ("object".equals(object.getTagName()) && object.getAttribute("table").equals(table.getAttribute("NAME")) && object.getAttribute("key").equals(table.getAttribute("KEY"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** @return the attachment element of that file in that document, or null */
    private Element attachment(String a_document, String a_file) {
        for (Element document = XmlUtil.getFirstChildElement(m_documents); document != null; document = XmlUtil.getNextSiblingElement(document)) {
            for (Element file = XmlUtil.getFirstChildElement(document); file != null && document.getAttribute("id").equals(a_document); file = XmlUtil.getNextSiblingElement(file)) {
                if ("attachment".equals(file.getTagName()) && file.getAttribute("file").equals(a_file)) {
                    return file;
                }
            }
        }
        return null;
    }

    private void documents() throws BaanDLLCallException {
        if (m_documents == null) {
            try {
                m_documents = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(m_folder, "documents.xml")).getDocumentElement();
            } catch (Exception e) {
                throw new BaanDLLCallException("No document management in " + m_folder, e);
            }
        }
    }
}
