/*
 * Async counterpart of the lookup RPC; the result list arrives through the callback.
 */
package com.branerix.gwtui.shared.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.branerix.gwtui.shared.LookupUser;

import java.util.List;

public interface ILookupServiceAsync {
    void getUsers(String a_applicationId, List<LookupUser> a_request, AsyncCallback<List<LookupUser>> callback);

}
