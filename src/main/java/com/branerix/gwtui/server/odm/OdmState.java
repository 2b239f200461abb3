/*
 * Holds one document-management session opened over a backend connection and runs that session's
 * backend DLL functions. The constructor opens the session and keeps its id. getObjectData and
 * getDownloadFileHandle send that id with each call, and close ends the session, so close belongs
 * last. getDownloadFileHandle stores an attachment's backend path in the shared handle store. The
 * downloader from getFileDownloader later looks the handle up there and streams the file over the
 * same connection.
 */
package com.branerix.gwtui.server.odm;

import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.util.XmlUtil;
import com.branerix.gwtui.server.IsHandleStore;
import com.branerix.gwtui.server.erp.BackendConnection;
import com.branerix.gwtui.server.io.FileDownloader;
import com.branerix.gwtui.shared.odm.Attachment;
import com.branerix.gwtui.shared.odm.ODMObjectData;
import com.branerix.gwtui.shared.odm.Tables;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.resource.ResourceException;
import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Element;

/**
 * The connection of an ERP application to the document management (ODM) of its backend: a session
 * of the backend's user there, which reads the documents linked to records and copies an
 * attachment to a backend file, handed to the client by handle for download.
 */
public class OdmState {
    private static final Logger LOG = ESAPI.getLogger(OdmState.class);

    private final BackendConnection m_connection;
    private final IsHandleStore m_handleStore;
    /**
     * Session id filled in by odm.connect; each later call sends it back as its session input.
     */
    private final String m_session;

    /**
     * A backend file of an attachment, to download.
     */
    private static class Download implements IsHandleStore.Resource {
        /**
         * The name sets the content type and the offered file name; m_path is the backend file the
         * downloader reads.
         */
        private final String m_name;
        private final String m_path;

        Download(String a_name, String a_path) {
            m_name = a_name;
            m_path = a_path;
        }

        @Override
        public void destroy() {
        }
    }

    /**
     * Opens a session of the connection's user with the document management.
     */
    public OdmState(BackendConnection a_connection, IsHandleStore a_handleStore) throws BaanDLLCallException {
        m_connection = a_connection;
        m_handleStore = a_handleStore;
        // An out parameter with no value: the DLL call fills it, so its value is read only after
        // call returns.
        Parameter session = parameter("session", "out", null);
        call("odm.connect", session);
        m_session = session.getStringValue();
    }

    /**
     * Ends the session; a failure is only logged.
     */
    public void close() {
        // Any exception is caught, not only DLL failures, so close never throws to its caller.
        try {
            call("odm.disconnect", parameter("session", "in", m_session));
        } catch (Exception e) {
            LOG.warning(Logger.EVENT_FAILURE, "ODM session " + m_session + " not closed", e);
        }
    }

    /**
     * @return the attachments of the documents linked to the records of the tables
     */
    public ODMObjectData getObjectData(Tables a_tables) throws BaanDLLCallException {
        // Builds one TABLE child per entry of the keys map, e.g. table t1 with key k1 gives TABLE
        // NAME="t1" KEY="k1" under TABLES.
        Element tables = XmlUtil.newDocument().createElement("TABLES");
        for (Map.Entry<String, String> table : a_tables.getKeys().entrySet()) {
            Element element = XmlUtil.createChildElement(tables, "TABLE");
            element.setAttribute("NAME", table.getKey());
            element.setAttribute("KEY", table.getValue());
        }
        // Both XML parameters use the xmlstring type: the in value is set as an element, and the
        // out value is read back with getXMLValue.
        Parameter in = new Parameter("tables", "in");
        in.setType("xmlstring");
        in.setValue(tables);
        Parameter documents = new Parameter("documents", "out");
        documents.setType("xmlstring");
        call("odm.get.object.data", parameter("session", "in", m_session), in, documents);

        // The reply root has one element per document, each with one child per file; every file
        // becomes its own Attachment with the document's ID and TITLE, so a document with two
        // files gives two attachments and one with none gives none.
        ODMObjectData data = new ODMObjectData();
        for (Element document = XmlUtil.getFirstChildElement((Element) documents.getXMLValue()); document != null;
                document = XmlUtil.getNextSiblingElement(document)) {
            for (Element file = XmlUtil.getFirstChildElement(document); file != null; file = XmlUtil.getNextSiblingElement(file)) {
                data.addAttachment(new Attachment(document.getAttribute("ID"), document.getAttribute("TITLE"), file.getAttribute("FILE")));
            }
        }
        return data;
    }

    /**
     * Copies the attachment to a backend file.
     *
     * @return the handle of its download
     */
    public int getDownloadFileHandle(Attachment a_attachment) throws BaanDLLCallException {
        // The backend copies the attachment and returns the copy's path in this out parameter.
        Parameter path = parameter("path", "out", null);
        call("odm.get.attachment", parameter("session", "in", m_session), parameter("document", "in", a_attachment.getDocumentId()),
                parameter("file", "in", a_attachment.getFileName()), path);
        // Only the name and path are stored; the returned int is what the client sends back later
        // to download.
        return m_handleStore.createHandle(new Download(a_attachment.getFileName(), path.getStringValue()));
    }

    /**
     * @return the downloader of the attachments whose handles this state handed out
     */
    public FileDownloader getFileDownloader(final ServletContext a_servletContext) {
        // Looks handles up in the same store this state fills, so it serves only Download
        // resources, which getDownloadFileHandle creates.
        return (a_handle, a_response) -> {
            IsHandleStore.Resource resource = m_handleStore.getObjectFromHandle(a_handle);
            // An unknown handle, or one holding another kind of resource, is reported as
            // FileNotFoundException.
            if (!(resource instanceof Download)) {
                throw new FileNotFoundException("No download under handle " + a_handle);
            }
            Download download = (Download) resource;
            // The servlet context picks the MIME type from the file name; an unknown type falls
            // back to a generic binary type.
            String type = a_servletContext.getMimeType(download.m_name);
            a_response.setContentType(type != null ? type : "application/octet-stream");
            a_response.setHeader("Content-Disposition", "attachment; filename=\"" + download.m_name + "\"");
            // The stream is closed by try-with-resources; a ResourceException from the connection
            // is wrapped in IOException, which the lambda may throw.
            try (InputStream content = m_connection.openForRead(download.m_path, true)) {
                IOUtils.copy(content, a_response.getOutputStream());
            } catch (ResourceException e) {
                throw new IOException(e);
            }
        };
    }

    /**
     * Builds a string-typed parameter; out parameters that the call fills are built with a null
     * value.
     */
    private static Parameter parameter(String a_name, String a_direction, String a_value) {
        Parameter parameter = new Parameter(a_name, a_direction);
        parameter.setType("string");
        parameter.setValue(a_value);
        return parameter;
    }

    /**
     * Each call makes a fresh DLL call on the connection, aimed at the ottdllodm library with a
     * void result, and runs it at once; a failure comes out as BaanDLLCallException.
     */
    private void call(String a_function, Parameter... a_parameters) throws BaanDLLCallException {
        BaanDLLCall call = m_connection.createBaanDllCall();
        call.init("ottdllodm", a_function, "void", a_parameters);
        call.execute();
    }
}
