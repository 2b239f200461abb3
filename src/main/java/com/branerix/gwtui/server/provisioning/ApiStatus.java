/*
 * Records the outcome of an API call as an HTTP status code plus a message. A new instance is OK
 * with an empty message. Each builder method overwrites both fields and returns the same instance,
 * so calls can be chained and the last call wins. printJson writes a one-line JSON object only for
 * outcomes that are not OK.
 */
package com.branerix.gwtui.server.provisioning;

import java.io.PrintWriter;

/**
 * Carry a message, when present, plus a HTTP status code
 */
public class ApiStatus
{
    private enum Code
    {
        OK(200),
        ERROR(500),
        BAD_REQUEST(400),
        UNAUTHORIZED(401);
        
        private int m_value;
        
        Code(int value)
        {
            m_value = value;
        }
    }
    
    /**
     * With these defaults, a fresh instance passes isOk and prints nothing until a builder method
     * changes it.
     */
    private Code m_errorCode = Code.OK;
    private String m_errorMessage = "";
    
    public boolean isOk()
    {
        return m_errorCode == Code.OK;
    }
    
    public void printJson(PrintWriter writer)
    {
        // Replace JSON print util if more fields needs to be carried
        if (!isOk())
        {
            writer.append("{ \"code\": ").append(Integer.toString(m_errorCode.m_value));
            writer.append(", \"message\": \"").append(escapeJson(m_errorMessage)).append("\" }");
        }
    }

    // Escape characters that would break out of a JSON string value
    private static String escapeJson(String value)
    {
        // Backslashes are doubled first. In the other order, the backslash inserted before each
        // quote would itself be doubled, which would leave the quote unescaped.
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
    // Builder-like methods
    public ApiStatus error(String message)
    {
        m_errorCode = Code.ERROR;
        m_errorMessage = message;
        return this;
    }
    
    public ApiStatus unauthorized(String message)
    {
        m_errorCode = Code.UNAUTHORIZED;
        m_errorMessage = message;
        return this;
    }

    public ApiStatus badRequest(String message)
    {
        m_errorCode = Code.BAD_REQUEST;
        m_errorMessage = message;
        return this;
    }
    
    public ApiStatus ok()
    {
        m_errorCode = Code.OK;
        m_errorMessage = "";
        return this;
    }
    
    public int getErrorCode()
    {
        return m_errorCode.m_value;
    }

    @Override
    public String toString()
    {
        return m_errorCode + "[" + m_errorMessage + "]";
    }
}
