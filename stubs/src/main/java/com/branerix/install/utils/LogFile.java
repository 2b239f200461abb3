// Stand-in for the installer framework's install log (com.branerix.install.utils): lines go to
// standard error, prefixed with their level (0 information, 20 error, 30 warning).
package com.branerix.install.utils;

public class LogFile
{
    public static void Log(String msg, int level)
    {
        System.err.println("[install " + level + "] " + msg);
    }

    public static void Log(String msg, int level, StackTraceElement[] stack)
    {
        Log(msg, level);
        if (stack != null && stack.length > 0)
            Log("    at " + stack[0], level);
    }
}
