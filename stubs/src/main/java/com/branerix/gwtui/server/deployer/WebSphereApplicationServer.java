// Stand-in for deployment on WebSphere, whose management interface can't be had here: the
// deployer servlet picks it when it runs in WebSphere, and every upload and command is answered
// with 501 (Not Implemented).
package com.branerix.gwtui.server.deployer;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebSphereApplicationServer implements ApplicationServer
{
    private static final String NOT_AVAILABLE = "Deploying on WebSphere is not available.";

    @Override
    public void init(ServletConfig a_config)
    {
    }

    @Override
    public ResponseMessage prepareArchive(String a_target, HttpServletRequest a_request)
    {
        return new ResponseMessage(NOT_AVAILABLE, HttpServletResponse.SC_NOT_IMPLEMENTED);
    }

    @Override
    public ResponseMessage executeCommand(String a_target, Command a_command, HttpServletRequest a_request,
            HttpServletResponse a_response)
    {
        return new ResponseMessage(NOT_AVAILABLE, HttpServletResponse.SC_NOT_IMPLEMENTED);
    }

    @Override
    public String getType()
    {
        return "websphere";
    }

    @Override
    public boolean cleanup()
    {
        return true;
    }
}
