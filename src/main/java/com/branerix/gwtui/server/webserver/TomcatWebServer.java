package com.branerix.gwtui.server.webserver;

import com.branerix.gwtui.server.ConfigurationException;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The Tomcat server that runs the web application, as its connectors are registered in JMX.
 */
public class TomcatWebServer
{
    private final MBeanServer m_server;
    private final Set<ObjectName> m_connectors;

    private TomcatWebServer(MBeanServer a_server, Set<ObjectName> a_connectors)
    {
        m_server = a_server;
        m_connectors = a_connectors;
    }

    /**
     * @throws ConfigurationException if no Tomcat connector is registered
     */
    public static TomcatWebServer getInstance() throws ConfigurationException
    {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try
        {
            Set<ObjectName> connectors = server.queryNames(new ObjectName("*:type=Connector,*"), null);
            if (connectors.isEmpty())
            {
                throw new ConfigurationException("No Tomcat connector found");
            }
            return new TomcatWebServer(server, connectors);
        }
        catch (JMException e)
        {
            throw new ConfigurationException(e);
        }
    }

    /**
     * @return the port that the (first) plain HTTP connector listens on, or -1 if there is none or
     *         it does not listen
     */
    public int getHttpPort()
    {
        for (ObjectName connector : m_connectors)
        {
            try
            {
                if ("http".equals(m_server.getAttribute(connector, "scheme")))
                {
                    return (Integer) m_server.getAttribute(connector, "localPort");
                }
            }
            catch (JMException e)
            {
                // Not a connector that can be read, try the next one
            }
        }
        return -1;
    }
}
