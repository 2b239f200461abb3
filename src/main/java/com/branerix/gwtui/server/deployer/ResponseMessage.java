package com.branerix.gwtui.server.deployer;

/**
 * The result of a deployer request: the message for the WorkbenchDeployer header and the HTTP
 * status.
 */
public class ResponseMessage
{
    private String m_responseMessage;
    private int m_responseCode;

    public ResponseMessage(String a_responseMessage, int a_responseCode)
    {
        m_responseMessage = a_responseMessage;
        m_responseCode = a_responseCode;
    }

    public String getResponseMessage()
    {
        return m_responseMessage;
    }

    public void setResponseMessage(String a_responseMessage)
    {
        m_responseMessage = a_responseMessage;
    }

    public int getResponseCode()
    {
        return m_responseCode;
    }

    public void setResponseCode(int a_responseCode)
    {
        m_responseCode = a_responseCode;
    }
}
