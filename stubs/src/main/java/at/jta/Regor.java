// Stand-in for the Windows registry library (at.jta). The registry is read from a file in the .reg
// export format ("[HKEY_LOCAL_MACHINE\path\key]" sections, then "name"="value" lines) named by the
// system property regor.file; without it the registry is empty.
package at.jta;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Regor
{
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;

    /** Full key path to its values, ignoring case as the registry does; every parent of a key is a key too. */
    private final Map<String, Map<String, String>> m_keys = new TreeMap<String, Map<String, String>>(String.CASE_INSENSITIVE_ORDER);

    public Regor() throws RegistryErrorException
    {
        String file = System.getProperty("regor.file");
        if (file == null || !new File(file).exists())
            return;
        try
        {
            Map<String, String> values = null;
            for (String line : Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8))
            {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]"))
                {
                    String path = line.substring(1, line.length() - 1);
                    for (int i = path.indexOf('\\'); i > 0; i = path.indexOf('\\', i + 1))
                        values(path.substring(0, i));
                    values = values(path);
                }
                else if (values != null && line.startsWith("\"") && line.contains("\"=\""))
                {
                    int eq = line.indexOf("\"=\"");
                    values.put(line.substring(1, eq), line.substring(eq + 3, line.length() - 1).replace("\\\\", "\\"));
                }
            }
        }
        catch (IOException e)
        {
            throw new RegistryErrorException(e.getMessage());
        }
    }

    private Map<String, String> values(String path)
    {
        return m_keys.computeIfAbsent(path, p -> new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER));
    }

    private static String path(String parent, String name)
    {
        name = name.replaceAll("\\\\+", "\\\\").replaceAll("^\\\\|\\\\$", "");
        return parent + "\\" + name;
    }

    /** Returns null where the key does not exist. */
    public Key openKey(int root, String path) throws RegistryErrorException
    {
        if (root != HKEY_LOCAL_MACHINE)
            throw new RegistryErrorException("Unknown root " + root);
        String full = path("HKEY_LOCAL_MACHINE", path);
        return m_keys.containsKey(full) ? new Key(full) : null;
    }

    public List<String> listKeys(Key key) throws RegistryErrorException
    {
        List<String> names = new ArrayList<String>();
        String prefix = key.m_path + "\\";
        for (String path : m_keys.keySet())
            if (path.regionMatches(true, 0, prefix, 0, prefix.length()) && path.indexOf('\\', prefix.length()) < 0)
                names.add(path.substring(prefix.length()));
        return names;
    }

    /** Returns null where the value does not exist. */
    public byte[] readValue(Key key, String name) throws RegistryErrorException
    {
        Map<String, String> values = m_keys.get(key.m_path);
        String value = values == null ? null : values.get(name);
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    public static String parseValue(byte[] value)
    {
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    public void closeKey(Key key) throws RegistryErrorException
    {
    }
}
