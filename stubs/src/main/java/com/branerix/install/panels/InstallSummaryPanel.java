// Stand-in for the installer framework's summary panel (com.branerix.install.panels): one
// "label: value" line of the summary text.
package com.branerix.install.panels;

public class InstallSummaryPanel
{
    public static String addLine(String label, String value)
    {
        return label + ": " + value + "<br>";
    }
}
