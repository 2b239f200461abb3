package com.branerix.gwtui.server.ifs;

/**
 * The settings with which the attribute (and provisioning) service is called.
 */
public interface HasAttrServiceConfig {

    String getEndpoint();

    String getEditableEndpoint();

    String getClientKeystore();

    String getPassword();

    String getUser();
}
