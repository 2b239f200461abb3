package com.branerix.gwtui.server.erp;

import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.gwtui.shared.navigation.FolderNode;

/**
 * Reads the application menu from the backend.
 */
public interface IMenuCall {

    /**
     * @return the root folder with its first level, or null if the backend has no menu
     */
    FolderNode getRootNode() throws BaanDLLCallException;

    /**
     * @return the folder with a_levels levels of descendants, or null if the backend has no such
     *         folder
     */
    FolderNode getChildNodes(FolderNode a_parent, int a_levels) throws BaanDLLCallException;
}
