// Stand-in for the backend connector's connection spec (JCA), which can't be had here: the
// values a backend connection is opened with.
package com.branerix.erpln.jca;

import javax.resource.cci.ConnectionSpec;

public class ConnectionSpecImpl implements ConnectionSpec {

    private String m_backend;
    private String m_activationType;
    private int m_port;
    private String m_bse;
    private String m_user;
    private String m_password;
    private String m_tenant;
    private String m_bshellName;
    private String m_command;
    private int m_company;
    private String m_clientLocationHost;
    private String m_clientLocationIP;

    public String getBackend() { return m_backend; }
    public void setBackend(String a_backend) { m_backend = a_backend; }
    public String getActivationType() { return m_activationType; }
    public void setActivationType(String a_type) { m_activationType = a_type; }
    public int getPort() { return m_port; }
    public void setPort(int a_port) { m_port = a_port; }
    public String getBSE() { return m_bse; }
    public void setBSE(String a_bse) { m_bse = a_bse; }
    public String getUser() { return m_user; }
    public void setUser(String a_user) { m_user = a_user; }
    public String getPassword() { return m_password; }
    public void setPassword(String a_password) { m_password = a_password; }
    public String getTenant() { return m_tenant; }
    public void setTenant(String a_tenant) { m_tenant = a_tenant; }
    public String getBshellName() { return m_bshellName; }
    public void setBshellName(String a_name) { m_bshellName = a_name; }
    public String getCommand() { return m_command; }
    public void setCommand(String a_command) { m_command = a_command; }
    public int getCompany() { return m_company; }
    public void setCompany(int a_company) { m_company = a_company; }
    public String getClientLocationHost() { return m_clientLocationHost; }
    public void setClientLocationHost(String a_host) { m_clientLocationHost = a_host; }
    public String getClientLocationIP() { return m_clientLocationIP; }
    public void setClientLocationIP(String a_ip) { m_clientLocationIP = a_ip; }
}
