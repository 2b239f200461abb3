/*
 * Declares the synchronous GWT RPC contract for user lookup, served at the "lookup" path relative
 * to the module base, returning a list of LookupUser entries.
 */
package com.branerix.gwtui.shared.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.branerix.gwtui.shared.LookupUser;
import com.branerix.gwtui.shared.ServerRPCException;

import java.util.List;

@RemoteServiceRelativePath("lookup")
public interface ILookupService extends RemoteService {

    List<LookupUser> getUsers(String a_applicationId, final List<LookupUser> a_request) throws ServerRPCException;


}
