package com.branerix.gwtui.server.lnwebservice;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer of the web service's connect method: the web service protocol version and company
 * of the backend session, the backend user name and the inactivity timeout (seconds) after which
 * the session is lost.
 */
@XmlRootElement(name = "connect")
public class ConnectResponse {

    private int m_protocol;
    private String m_company;
    private String m_lnuser;
    private int m_timeout;

    public int getProtocol() {
        return m_protocol;
    }

    public void setProtocol(int a_protocol) {
        m_protocol = a_protocol;
    }

    public String getCompany() {
        return m_company;
    }

    public void setCompany(String a_company) {
        m_company = a_company;
    }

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
