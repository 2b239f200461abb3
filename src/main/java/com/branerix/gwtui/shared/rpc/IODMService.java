package com.branerix.gwtui.shared.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.branerix.gwtui.shared.ServerRPCException;
import com.branerix.gwtui.shared.odm.Attachment;
import com.branerix.gwtui.shared.odm.ODMObjectData;
import com.branerix.gwtui.shared.odm.Tables;

/**
 * The calls of the document management (ODM) page to the backend application. GWT resolves this
 * service's URL as the module base URL plus odm.
 */
@RemoteServiceRelativePath("odm")
public interface IODMService extends RemoteService {

    /** Opens the application's connection to the document management. */
    void connect(String a_applicationId) throws ServerRPCException;

    ODMObjectData getObjectData(String a_applicationId, Tables a_tables) throws ServerRPCException;

    /** @return the handle under which the attachment is downloaded (DownloadServlet) */
    int getDownloadFileHandle(String a_applicationId, Attachment a_attachment) throws ServerRPCException;
}
