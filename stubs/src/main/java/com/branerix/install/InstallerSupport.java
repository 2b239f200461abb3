// Stand-in for the installer framework's session (com.branerix.install): the installer variables,
// their $NAME$ substitution, the unit being installed and the progress status line.
package com.branerix.install;

import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.LogFile;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallerSupport
{
    private static final Pattern VARIABLE = Pattern.compile("\\$(\\w+)\\$");

    private final Hashtable<String, String> m_variables = new Hashtable<String, String>();

    private InstallableUnit m_currentIU;

    /**
     * Returns the value of the variable named var, or "" if it is not set; a text holding $NAME$
     * references instead gets each replaced by its variable's value. References inside a value
     * are resolved as well.
     */
    public String substitute(String var)
    {
        String text = m_variables.get(var);
        if (text == null)
            text = var.indexOf('$') < 0 ? "" : var;
        Matcher m = VARIABLE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find())
            m.appendReplacement(sb, Matcher.quoteReplacement(substitute(m.group(1))));
        m.appendTail(sb);
        return sb.toString();
    }

    public void setVariable(String var, String value)
    {
        setVariable(var, value, true);
    }

    /**
     * @param log false for secrets such as passwords, whose value is kept out of the log
     */
    public void setVariable(String var, String value, boolean log)
    {
        m_variables.put(var, value == null ? "" : value);
        LogFile.Log("Set " + var + (log ? " = " + value : ""), 0);
    }

    public void setProgressStatusText(String s)
    {
        if (s.length() > 0)
            LogFile.Log("Status: " + s, 0);
    }

    public InstallableUnit getCurrentIU()
    {
        return m_currentIU;
    }

    public void setCurrentIU(InstallableUnit iu)
    {
        m_currentIU = iu;
    }
}
