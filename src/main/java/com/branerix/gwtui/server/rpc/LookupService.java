/*
 * Serves the lookup RPC: it resolves the application state for the id, hands the caller's list to
 * the attribute service client's doLookup, and returns that same list.
 */
package com.branerix.gwtui.server.rpc;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.ifs.AttrSvcClient;
import com.branerix.gwtui.shared.LookupUser;
import com.branerix.gwtui.shared.ServerRPCException;
import com.branerix.gwtui.shared.rpc.ILookupService;

import java.util.List;

public class LookupService extends BaseService implements ILookupService {

    @Override
    public List<LookupUser> getUsers(final String a_applicationId, final List<LookupUser> a_request)
            throws ServerRPCException {
        final ApplicationState application = this.getApplicationState(a_applicationId);
        try {
            final AttrSvcClient client = application.getConfigManager().getIfsAttrSvcClient();
            client.doLookup(a_request);
        } catch (Exception e) {
            handleRpcException(application, e);
        } finally {
            // Runs in finally so the thread-local state is cleared on success and on failure
            // alike.
            ApplicationState.setThreadLocalApplicationState(null);
        }
        // Returns the request list object itself, as doLookup left it.
        return a_request;
    }

}
