// Stand-in for the installer framework's Tomcat install action (com.branerix.install.tomcat): reads
// the ports of an installed Tomcat from its conf/server.xml and its Windows service names from
// bin/installTomcatService.bat.
package com.branerix.install.tomcat;

import com.branerix.install.InstallerSupport;
import com.branerix.install.utils.LogFile;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InstallTomcatAction
{
    /**
     * @param key TC_SHUTDOWN_PORT (the Server port), TC_HTTP_PORT or TC_AJP_PORT (the port of the
     *            HTTP or AJP Connector)
     * @return the port, or "" if server.xml has none
     */
    public static String getPortNumber(String serverXml, String key)
    {
        try
        {
            Element server = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(serverXml))
                    .getDocumentElement();
            if (key.equals("TC_SHUTDOWN_PORT"))
                return server.getAttribute("port");
            NodeList connectors = server.getElementsByTagName("Connector");
            for (int i = 0; i < connectors.getLength(); i++)
            {
                Element c = (Element) connectors.item(i);
                boolean ajp = c.getAttribute("protocol").toUpperCase().contains("AJP");
                if (ajp == key.equals("TC_AJP_PORT"))
                    return c.getAttribute("port");
            }
        }
        catch (Exception e)
        {
            LogFile.Log("Cannot read " + serverXml + ": " + e.getMessage(), 20);
        }
        return "";
    }

    /**
     * @return the service name, then the display name where the script sets one
     */
    public static String[] getServiceNames(InstallerSupport support, String tomcatDir) throws Exception
    {
        List<String> names = new ArrayList<String>();
        File script = new File(tomcatDir + File.separator + "bin" + File.separator + "installTomcatService.bat");
        for (String prefix : new String[] { "set SERVICE_NAME=", "set DISPLAYNAME=" })
            for (String line : Files.readAllLines(script.toPath()))
                if (line.trim().startsWith(prefix))
                    names.add(line.trim().substring(prefix.length()));
        if (names.isEmpty())
            throw new Exception("No service name in " + script);
        return names.toArray(new String[0]);
    }
}
