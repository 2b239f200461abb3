// Stand-in for the Windows authentication provider of the waffle library, whose Windows logon can't run here: it
// logs on the accounts of the properties file (user name, for a domain user DOMAIN\\name, = password) that the system property
// waffle.accounts names; without it no account logs on.
package waffle.windows.auth.impl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

import waffle.windows.auth.IWindowsAuthProvider;
import waffle.windows.auth.IWindowsComputer;
import waffle.windows.auth.IWindowsIdentity;

public class WindowsAuthProviderImpl implements IWindowsAuthProvider {

    @Override
    public IWindowsIdentity logonUser(String a_username, String a_password) {
        Properties accounts = new Properties();
        String file = System.getProperty("waffle.accounts");
        if (file != null) {
            try (InputStream in = new FileInputStream(file)) {
                accounts.load(in);
            } catch (IOException e) {
                throw new RuntimeException("Accounts can't be read: " + file, e);
            }
        }
        if (a_password == null || !a_password.equals(accounts.getProperty(a_username))) {
            throw new RuntimeException("Logon failure: unknown user name or bad password.");
        }
        return new IWindowsIdentity() {
        };
    }

    @Override
    public IWindowsComputer getCurrentComputer() {
        return () -> {
            try {
                return InetAddress.getLocalHost().getHostName();
            } catch (IOException e) {
                return "localhost";
            }
        };
    }
}
