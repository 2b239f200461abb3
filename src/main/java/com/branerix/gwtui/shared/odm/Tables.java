package com.branerix.gwtui.shared.odm;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * The records whose documents the document management (ODM) is asked for: a key for each table.
 */
public class Tables implements Serializable {

    private LinkedHashMap<String, String> m_keys = new LinkedHashMap<String, String>();

    public void put(String a_table, String a_key) {
        m_keys.put(a_table, a_key);
    }

    /**
     * @return the key of the record of each table
     */
    public LinkedHashMap<String, String> getKeys() {
        return m_keys;
    }
}
