package com.branerix.gwtui.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A user to look up by id in the IFS attribute service; the lookup fills in the name and e-mail
 * address.
 */
public class LookupUser implements IsSerializable {

    private String m_id;
    private String m_displayName;
    private String m_email;

    public LookupUser() {
    }

    public LookupUser(String a_id) {
        m_id = a_id;
    }

    public String getId() {
        return m_id;
    }

    public String getDisplayName() {
        return m_displayName;
    }

    public void setDisplayName(String a_displayName) {
        m_displayName = a_displayName;
    }

    public String getEmail() {
        return m_email;
    }

    public void setEmail(String a_email) {
        m_email = a_email;
    }
}
