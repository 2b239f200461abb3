// Stand-in for the installer framework's installable unit (com.branerix.install.utils): a product
// part with its key, name, version, build, description and folder. An installed unit is recorded
// in its folder as InstalledUnit.properties.
package com.branerix.install.utils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

public class InstallableUnit
{
    public static final String RECORD = "InstalledUnit.properties";

    private final Properties m_fields;

    private final String m_dir;

    public InstallableUnit(String key, String name, String version, String build, String extendedDesc, String dir)
    {
        m_fields = new Properties();
        m_fields.setProperty("Key", key);
        m_fields.setProperty("Name", name);
        m_fields.setProperty("Version", version);
        m_fields.setProperty("Build", build);
        m_fields.setProperty("ExtendedDesc", extendedDesc);
        m_dir = dir;
    }

    private InstallableUnit(Properties fields, String dir)
    {
        m_fields = fields;
        m_dir = dir;
    }

    /** Reads the record of the unit installed in dir, or returns null if there is none. */
    public static InstallableUnit read(File dir) throws IOException
    {
        File record = new File(dir, RECORD);
        if (!record.isFile())
            return null;
        Properties fields = new Properties();
        try (Reader r = new FileReader(record))
        {
            fields.load(r);
        }
        return new InstallableUnit(fields, dir.getPath());
    }

    /** Records this unit as installed in dir. */
    public void write(File dir) throws IOException
    {
        try (Writer w = new FileWriter(new File(dir, RECORD)))
        {
            m_fields.store(w, null);
        }
    }

    public String getValue(String field)
    {
        return m_fields.getProperty(field, "");
    }

    public String getKey()
    {
        return getValue("Key");
    }

    public String getName()
    {
        return getValue("Name");
    }

    public String getVersion()
    {
        return getValue("Version");
    }

    public String getBuild()
    {
        return getValue("Build");
    }

    public String getExtendedDesc()
    {
        return getValue("ExtendedDesc");
    }

    public String getDir()
    {
        return m_dir;
    }
}
