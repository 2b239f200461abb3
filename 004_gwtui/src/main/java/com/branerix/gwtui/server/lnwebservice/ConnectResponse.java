package com.branerix.gwtui.server.lnwebservice;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer of the web service's connect method. Minimal form, so that its callers compile.
 */
@XmlRootElement(name = "connect")
public class ConnectResponse {

    private String m_lnuser;
    private int m_timeout;

    public String getLnuser() {
        return m_lnuser;
    }

    public void setLnuser(String a_lnuser) {
        m_lnuser = a_lnuser;
    }

    public int getTimeout() {
        return m_timeout;
    }

    public void setTimeout(int a_timeout) {
        m_timeout = a_timeout;
    }
}
