package com.branerix.gwtui.server.provisioning;

/**
 * Told of each provisioning operation that succeeded.
 */
public interface OperationCallback {
    void afterSuccess(String a_uri);
}
