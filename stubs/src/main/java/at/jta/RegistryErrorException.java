// Stand-in for the Windows registry library's error (at.jta): raised when the registry can't be read.
package at.jta;

public class RegistryErrorException extends Exception
{
    private static final long serialVersionUID = 1L;

    public RegistryErrorException(String message)
    {
        super(message);
    }
}
