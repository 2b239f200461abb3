package com.branerix.gwtui.shared.odm;

import java.io.Serializable;

/**
 * A file of a document of the document management (ODM); it names the file to download.
 */
public class Attachment implements Serializable {

    private String m_documentId;
    private String m_documentTitle;
    private String m_fileName;

    public Attachment() {
    }

    public Attachment(String a_documentId, String a_documentTitle, String a_fileName) {
        m_documentId = a_documentId;
        m_documentTitle = a_documentTitle;
        m_fileName = a_fileName;
    }

    public String getDocumentId() {
        return m_documentId;
    }

    public String getDocumentTitle() {
        return m_documentTitle;
    }

    public String getFileName() {
        return m_fileName;
    }
}
