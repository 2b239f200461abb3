// Stand-in for the installer framework's action that finds the units already installed
// (com.branerix.install.actions): each folder in the install directory that holds an
// InstalledUnit.properties record is an installed unit.
package com.branerix.install.actions;

import com.branerix.install.InstallerSupport;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.InstallableUnits;
import com.branerix.install.utils.LogFile;

import java.io.File;
import java.io.IOException;

public class FindExistingIUs
{
    private static InstallableUnits s_existing = new InstallableUnits();

    /** Scans INSTALLER_USER_INSTALL_DIR again and returns the installed unit with this key, or null. */
    public static InstallableUnit getExistingIU(InstallerSupport support, String key)
    {
        InstallableUnits found = new InstallableUnits();
        File[] dirs = new File(support.substitute("INSTALLER_USER_INSTALL_DIR")).listFiles(File::isDirectory);
        for (int i = 0; dirs != null && i < dirs.length; i++)
        {
            try
            {
                InstallableUnit iu = InstallableUnit.read(dirs[i]);
                if (iu != null)
                    found.add(iu);
            }
            catch (IOException e)
            {
                LogFile.Log("Cannot read " + dirs[i] + ": " + e.getMessage(), 30);
            }
        }
        s_existing = found;
        return found.containsValue("Key", key);
    }

    /** The units found by the last scan. */
    public static InstallableUnits getExistingIUs()
    {
        return s_existing;
    }
}
