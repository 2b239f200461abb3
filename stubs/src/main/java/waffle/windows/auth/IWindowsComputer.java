// Stand-in for the Windows computer of the waffle library, whose Windows logon can't run here.
package waffle.windows.auth;

public interface IWindowsComputer {

    String getComputerName();
}
