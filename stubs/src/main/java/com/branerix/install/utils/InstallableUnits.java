// Stand-in for the installer framework's list of installable units (com.branerix.install.utils).
package com.branerix.install.utils;

import java.util.Vector;

public class InstallableUnits extends Vector<InstallableUnit>
{
    private static final long serialVersionUID = 1L;

    /** Returns the first unit whose field (e.g. "Key") has the given value, or null. */
    public InstallableUnit containsValue(String field, String value)
    {
        for (InstallableUnit iu : this)
            if (iu.getValue(field).equals(value))
                return iu;
        return null;
    }
}
