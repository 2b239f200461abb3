// Stand-in for the installer framework's silent-install recorder (com.branerix.install.actions):
// when INSTALLER_RESPONSE_FILE names a file, the panels' answers are merged into it as properties,
// for a later silent install.
package com.branerix.install.actions;

import com.branerix.install.InstallerSupport;
import com.branerix.install.utils.LogFile;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Properties;

public class SilentAction
{
    public static void writeSilentProperties(InstallerSupport support, Hashtable<String, String> table)
    {
        String name = support.substitute("INSTALLER_RESPONSE_FILE");
        if (name.equals(""))
            return;
        File file = new File(name);
        Properties props = new Properties();
        try
        {
            if (file.exists())
                try (Reader r = new FileReader(file))
                {
                    props.load(r);
                }
            props.putAll(table);
            try (Writer w = new FileWriter(file))
            {
                props.store(w, null);
            }
        }
        catch (IOException e)
        {
            LogFile.Log("Cannot write " + name + ": " + e.getMessage(), 20);
        }
    }
}
