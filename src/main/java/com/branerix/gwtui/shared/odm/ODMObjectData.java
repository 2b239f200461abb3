package com.branerix.gwtui.shared.odm;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The documents linked to the records of some tables, as the attachments of those documents.
 */
public class ODMObjectData implements Serializable {

    private ArrayList<Attachment> m_attachments = new ArrayList<Attachment>();

    public void addAttachment(Attachment a_attachment) {
        m_attachments.add(a_attachment);
    }

    public ArrayList<Attachment> getAttachments() {
        return m_attachments;
    }
}
