package com.branerix.gwtui.server;

/**
 * A login failed. The label code names the text (in I18NLabels.properties) shown to the user.
 */
@SuppressWarnings("serial")
public class LoginException extends Exception {

    private final String m_labelCode;

    public LoginException(String a_labelCode) {
        super(a_labelCode);
        m_labelCode = a_labelCode;
    }

    public LoginException(Throwable a_cause, String a_labelCode) {
        super(a_labelCode, a_cause);
        m_labelCode = a_labelCode;
    }

    public String getLabelCode() {
        return m_labelCode;
    }
}
