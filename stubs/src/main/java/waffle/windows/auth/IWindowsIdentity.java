// Stand-in for the logged on Windows identity of the waffle library, whose Windows logon can't run here.
package waffle.windows.auth;

public interface IWindowsIdentity {
}
