/*
 * Works directly on the logicalids/logicalid nodes of the WebuiProperties tree. getAll wraps each
 * node in a fresh LogicalId in file order, getByName and delete search that list, and create
 * appends a node through addNode.
 */
package com.branerix.gwtui.server.config;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * Reads, adds and removes the logical ids (logicalids/logicalid) of webuiProperties.xml.
 */
public class LogicalIdAccessor {

    private static final String LOGICAL_IDS = "logicalids";
    private static final String LOGICAL_ID = "logicalid";

    private final WebuiProperties m_properties;

    LogicalIdAccessor(WebuiProperties a_properties) {
        m_properties = a_properties;
    }

    /** @return the logical id of that name, or null. */
    public LogicalId getByName(String a_name) {
        for (LogicalId logicalId : getAll()) {
            if (logicalId.getName().equals(a_name)) {
                return logicalId;
            }
        }
        return null;
    }

    public List<LogicalId> getAll() {
        List<LogicalId> logicalIds = new ArrayList<LogicalId>();
        for (HierarchicalConfiguration node : m_properties.getConfig().configurationsAt(LOGICAL_IDS + "/" + LOGICAL_ID)) {
            logicalIds.add(new LogicalId(node));
        }
        return logicalIds;
    }

    /** Removes the logical id of that name; an unknown name is ignored. */
    public void delete(String a_name) {
        List<LogicalId> logicalIds = getAll();
        for (int i = 0; i < logicalIds.size(); i++) {
            if (logicalIds.get(i).getName().equals(a_name)) {
                // XPath indexes count from 1, so list position i is node i + 1; the second logical
                // id, at i = 1, is cleared as logicalid[2]. Only the first match is removed.
                m_properties.getConfig().clearTree(LOGICAL_IDS + "/" + LOGICAL_ID + "[" + (i + 1) + "]");
                return;
            }
        }
    }

    public LogicalId create(String a_name) {
        // No check for an existing name; with duplicates, getByName and delete act on the first in
        // file order.
        return new LogicalId(m_properties.addNode(LOGICAL_IDS, LOGICAL_ID, "name", a_name));
    }
}
