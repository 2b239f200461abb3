package com.branerix.gwtui.server.deployer;

/**
 * A deployment step failed; the message is sent to the client.
 */
@SuppressWarnings("serial")
public class DeployerException extends Exception
{
    public DeployerException(String a_message)
    {
        super(a_message);
    }

    public DeployerException(String a_message, Throwable a_cause)
    {
        super(a_message, a_cause);
    }
}
