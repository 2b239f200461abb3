package com.branerix.gwtui.server.admin.session;

import com.branerix.gwtui.server.ifs.IfsWsConsumer;
import com.branerix.gwtui.server.util.TaskRunner;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * The settings of the IFS attribute and provisioning service.
 */
public final class IfsAttributeService {

    /**
     * Asks the IFS configuration web service for the endpoint of the provisioning service.
     */
    public static class IfsGetEndpointTask extends TaskRunner {

        private final String m_ifsWebService;
        private String m_provSvcEndpointURL;

        public IfsGetEndpointTask(String a_ifsWebService) {
            m_ifsWebService = a_ifsWebService;
        }

        @Override
        protected void run() throws Exception {
            m_provSvcEndpointURL = new IfsWsConsumer(m_ifsWebService, new PrintWriter(Writer.nullWriter()))
                    .getProvisioningServiceEndpoint();
        }

        public String getProvSvcEndpointURL() {
            return m_provSvcEndpointURL;
        }
    }

    private IfsAttributeService() {
    }
}
