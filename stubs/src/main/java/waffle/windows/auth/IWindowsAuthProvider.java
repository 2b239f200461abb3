// Stand-in for the Windows authentication provider of the waffle library, whose Windows logon can't run here: the
// members the web UI calls (see impl.WindowsAuthProviderImpl).
package waffle.windows.auth;

public interface IWindowsAuthProvider {

    /**
     * @return the logged on identity
     * @throws RuntimeException if the logon fails
     */
    IWindowsIdentity logonUser(String a_username, String a_password);

    IWindowsComputer getCurrentComputer();
}
