package com.branerix.gwtui.server.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Names of this machine.
 */
public class HostUtil {

    /** @return the host name of this machine, or "localhost" if it cannot be found. */
    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    /** @return the fully qualified name of a_host, or a_host if it cannot be found. */
    public static String getFullyQualifiedHostName(String a_host) {
        try {
            return InetAddress.getByName(a_host).getCanonicalHostName();
        } catch (UnknownHostException e) {
            return a_host;
        }
    }
}
