package com.branerix.gwtui.server.deployer;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An application server that workbench WARs are deployed on, as the WorkbenchDeployerServlet drives
 * it: prepareArchive takes the uploaded WAR of a target, executeCommand runs a command on it, and
 * cleanup removes what was staged.
 */
public interface ApplicationServer
{
    void init(ServletConfig a_config);

    ResponseMessage prepareArchive(String a_target, HttpServletRequest a_request) throws DeployerException;

    ResponseMessage executeCommand(String a_target, Command a_command, HttpServletRequest a_request,
            HttpServletResponse a_response) throws DeployerException;

    /** @return the name of the application server */
    String getType();

    /** @return false if staged files could not be removed */
    boolean cleanup();
}
