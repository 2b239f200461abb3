// Stand-in for the Windows registry library's open key handle (at.jta): the full path of the key.
package at.jta;

public class Key
{
    final String m_path;

    Key(String path)
    {
        m_path = path;
    }
}
