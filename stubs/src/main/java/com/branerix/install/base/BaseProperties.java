// Stand-in for the installer framework's unit settings (com.branerix.install.base): settings given
// to the installer (e.g. a silent install's properties) become installer variables, each under the
// key its alias maps to in getPropertiesMap(), or under its own name.
package com.branerix.install.base;

import com.branerix.install.InstallerSupport;

import java.util.Properties;

public abstract class BaseProperties
{
    public abstract Properties getPropertiesMap();

    public void apply(InstallerSupport support, Properties settings)
    {
        Properties map = getPropertiesMap();
        for (String name : settings.stringPropertyNames())
            support.setVariable(map.getProperty(name, name), settings.getProperty(name));
    }
}
