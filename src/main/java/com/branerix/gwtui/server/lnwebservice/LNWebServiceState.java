/*
 * Keeps the per-application state for a web-service client that reaches the backend through one
 * BackendConnection owned by this object. A caller connects it with a connection spec and
 * authenticates it, either through the configured credential validator or through the backend
 * itself. Backend requests then run over that same connection: BDE calls, raw DLL calls, the init
 * call, and file transfers. Transfer paths sit in a directory per backend user below a fixed
 * server temp root, with separate upload and download subfolders. destroy closes the connection
 * before the base class tears down.
 */
package com.branerix.gwtui.server.lnwebservice;

import com.branerix.component.shared.Pair;
import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.HasUser;
import com.branerix.gwtui.server.LoginException;
import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.User;
import com.branerix.gwtui.server.erp.BackendConnection;
import com.branerix.gwtui.server.erp.CreateTmpFileCall;
import com.branerix.gwtui.server.io.FileDownloader;
import com.branerix.gwtui.server.io.FileUploader;
import com.branerix.gwtui.shared.CallInfoBase;
import com.branerix.gwtui.shared.ClientInfo;
import com.branerix.gwtui.shared.ConnectResult;
import com.branerix.gwtui.shared.GetFormFieldDataCallInfo;
import com.branerix.gwtui.shared.SaveCustomizationsInfo;
import com.branerix.gwtui.shared.SelectActivityInfo;
import com.branerix.gwtui.shared.UpdateList;
import com.branerix.gwtui.shared.dem.DemProperties;
import com.branerix.gwtui.shared.dem.ProcessDiagram;
import com.branerix.gwtui.shared.dem.Role;
import com.branerix.gwtui.shared.navigation.FolderNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;

import javax.resource.ResourceException;
import javax.servlet.ServletContext;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Element;

public class LNWebServiceState extends ApplicationState
{
    private static final Logger LOG = ESAPI.getLogger(LNWebServiceState.class);

    /**
     * The single backend link for this state, created with the object and shared by every backend
     * call below; destroy closes it.
     */
    private final BackendConnection m_connection = new BackendConnection(0);
    /**
     * Only stored and returned through the accessors below; null until setEnvironment is called.
     */
    private String m_environment;

    /**
     * ESAPI keeps the current user per thread, so clearing it here leaves the thread with no user
     * until authenticate succeeds and sets one.
     */
    public LNWebServiceState(final String a_applicationId, final SessionState a_sessionState)
    {
        super(a_applicationId, a_sessionState);
        // trying to clear security context
        ESAPI.authenticator().clearCurrent();
    }

    /**
     * Delegates to the shared connection; isConnected reports the outcome afterwards.
     */
    public void connect(final ConnectionSpecImpl a_spec) throws ResourceException
    {
        LOG.info(Logger.EVENT_SUCCESS, "connect()");
        m_connection.connect(a_spec);
    }

    @Override
    public void destroy()
    {
        LOG.info(Logger.EVENT_SUCCESS, "destroy()");
        // Releases the backend connection first, then lets the base class drop its own state.
        m_connection.close();
        super.destroy();
    }

    /**
     * When a_secure is true, only a_user is checked, by the configured validator, and a_spec is
     * ignored; otherwise only a_spec is sent to the backend for authentication. On success a_user
     * is recorded on this state and becomes the ESAPI current user of this thread, so a_user must
     * be non-null then. On failure nothing changes and false is returned.
     */
    public boolean authenticate(final boolean a_secure,
                                final User a_user,
                                final ConnectionSpecImpl a_spec) throws LoginException
    {
        LOG.info(Logger.EVENT_SUCCESS, "authenticate()");
        boolean authenticated = false;
        if(a_secure)
        {
            authenticated = isAuthenticated(a_user);
        }
        else
        {
            authenticated = m_connection.backendAuthenticate(a_spec);
        }
        if(authenticated)
        {
            setAuthenticated(a_user);
            // Counterpart of the clearCurrent in the constructor: from here on, ESAPI calls on
            // this thread see the authenticated user.
            ESAPI.authenticator().setCurrentUser(a_user.getCurrentUser());
            LOG.info(Logger.EVENT_SUCCESS,
                         String.format("authenticate(): user '%s' authenticated",
                                     a_user.getDisplayName()));
        }
        return authenticated;
    }

    public String getEnvironment()
    {
        return m_environment;
    }

    public void setEnvironment(final String a_environment)
    {
        m_environment = a_environment;
    }

    public byte[] executeBDE(final String bdeName, final String bdeMethod, final byte [] xmlRequest)
        throws ResourceException
    {
        // Only the BDE name and method are logged; the request bytes are not.
        LOG.info(Logger.EVENT_SUCCESS,
                 String.format("executeBDE(bdeName=%s, bdeMethod: %s)", bdeName, bdeMethod));
        return m_connection.executeBDE(bdeName, bdeMethod, xmlRequest);
    }

    public byte[] executeRawDLL(final byte[] xmlRequest) throws ResourceException
    {
        LOG.info(Logger.EVENT_SUCCESS, String.format("executeRawDLL()"));
        return m_connection.executeRawDLL(xmlRequest, null);
    }

    public boolean isConnected()
    {
        return m_connection.isConnected();
    }

    /**
     * Runs the init call on a fresh DLL call from the shared connection. It then sets the backend
     * user name and this state's inactivity timeout on the response, so these two values come from
     * here, whatever the call itself returned.
     */
    public ConnectResponse initConnection()
            throws BaanDLLCallException, ResourceException
    {
        InitMobileCall call = new InitMobileCall(m_connection.createBaanDllCall());
        ConnectResponse response = call.doCall();
        response.setLnuser(m_connection.getBackendUserName());
        response.setTimeout(getMaxInactiveInterval());
        return response;
    }

    private boolean isAuthenticated(final User a_user)
    {
        // The validator is fetched from the config manager on every check, not cached in this
        // object.
        final HasUser authenticator = CredentialValidator.getInstance(getConfigManager());

        LOG.info(Logger.EVENT_UNSPECIFIED,
                "Username/password authentication with " + authenticator);

        return authenticator.isAuthenticated(a_user);
    }

    @Override
    public void waitForConnected() throws Exception
    {
    }

    @Override
    public ConnectResult initUIConnection(final ClientInfo a_clientInfo) throws Exception
    {
        return null;
    }

    @Override
    public UpdateList getFormFieldData(final GetFormFieldDataCallInfo a_callInfo)
            throws Exception
    {
        return null;
    }

    @Override
    public UpdateList sendCall(final CallInfoBase a_callInfo) throws Exception
    {
        return null;
    }

    @Override
    public FolderNode getRootNodes(final boolean a_dem, final int a_levels)
            throws Exception
    {
        return null;
    }

    @Override
    public FolderNode getChildNodes(final FolderNode a_parent) throws Exception
    {
        return null;
    }

    @Override
    public String getPackageVersion(final String a_package) throws Exception
    {
        return null;
    }

    @Override
    public void killSessions(final String a_windowId, final Set<String> a_sessions)
            throws Exception
    {
    }

    @Override
    public ProcessDiagram getProcessDiagram(final String a_process) throws Exception
    {
        return null;
    }

    @Override
    public Element getDemHelp(final String a_helpId) throws Exception
    {
        return null;
    }

    @Override
    public List<Role> getRoles(final String a_process) throws Exception
    {
        return null;
    }

    @Override
    public void saveCustomizations(final SaveCustomizationsInfo a_customizationInfo)
            throws Exception
    {
    }

    @Override
    public String getSystemMessage() throws Exception
    {
        return null;
    }

    @Override
    public String setNonInteruptingMessageMode(final boolean a_set) throws Exception
    {
        return null;
    }

    @Override
    public DemProperties getDemProperties(final String a_process) throws Exception
    {
        return null;
    }
    @Override
    public String setActivityContext(final SelectActivityInfo a_info) throws Exception
    {
        return null;
    }

    @Override
    public FileUploader getFileUploader()
    {
        return null;
    }

    @Override
    public FileDownloader getFileDownloader(final ServletContext a_servletContext)
    {
        return null;
    }

    @Override
    public UpdateList getStartupSessions(String a_windowId) throws Exception
    {
        return null;
    }

    @Override
    public boolean hideMenu(final String parentCode, final int nodeOrder) throws Exception
    {
        return false;
    }

    /**
     * The ${BSE_TMP} placeholder is not expanded in this class; paths built from it go to the
     * connection unchanged. The trailing slash lets the user name be appended directly.
     */
    private static final String SERVER_DIR = "${BSE_TMP}/filetransfer/";

    private String getUploadDirectory() throws ResourceException
    {
        return getServerDirectory() + "/upload";
    }

    private String getDownloadDirectory() throws ResourceException
    {
        return getServerDirectory() + "/download";
    }

    /**
     * Builds the per-user root; for example, backend user "user1" gives
     * "${BSE_TMP}/filetransfer/user1", and the upload folder becomes ".../user1/upload". Throws
     * ResourceException if the user name can't be read from the connection.
     */
    private String getServerDirectory() throws ResourceException
    {
        StringBuffer buf = new StringBuffer();
        buf.append(SERVER_DIR);
        buf.append(m_connection.getBackendUserName());
        return buf.toString();
    }

    /**
     * The name is checked before any path is built, so the result can only point directly inside
     * the user's download folder. For example, "report.txt" opens ".../download/report.txt", while
     * "../x" is rejected with a logged IOException because it contains '/'.
     */
    public InputStream openDownloadFile(final String fileName) throws ResourceException,
                                                                      IOException
    {
        if (!isPlainFileName(fileName))
        {
            String message = "Invalid download file name:" + fileName;
            LOG.error(Logger.EVENT_FAILURE, message);
            throw new IOException(message);
        }
        String path = getDownloadDirectory() + "/" + fileName;
        return m_connection.openForRead(path, false);
    }

    private static boolean isPlainFileName(final String fileName)
    {
        // Accepts a single path component only: non-null, non-empty, no '/' or '\\', no NUL, and
        // not exactly "." or "..". Names such as "a..b" still pass, since only the two exact dot
        // names are refused.
        return fileName != null
            && !fileName.isEmpty()
            && fileName.indexOf('/') < 0
            && fileName.indexOf('\\') < 0
            && fileName.indexOf('\0') < 0
            && !".".equals(fileName)
            && !"..".equals(fileName);
    }

    public Pair<OutputStream, String> openUploadFile()
                                        throws ResourceException,
                                               BaanDLLCallException,
                                               IOException
    {
        // The backend creates a new temp file inside the upload folder and returns its full path.
        // That file is opened for writing, and only its bare name is returned next to the stream.
        String dirPath = getUploadDirectory();
        String filePath = createServerTmpFile(dirPath);
        OutputStream stream = m_connection.openForWrite(filePath, false);
        // Exclude directory part of newly created filePath
        // Strip the folder location from the filePath and leave out only the filename.
        int index = Math.max( filePath.lastIndexOf('/'), filePath.lastIndexOf('\\') );
        // index > 0 rules out a path with no separator (-1) or one only at position 0. index + 1 <
        // length rules out a trailing separator that would leave an empty name; both cases end in
        // a logged IOException.
        if (index > 0 && index + 1 < filePath.length())
        {
            String fileName = filePath.substring(index + 1);
            Pair<OutputStream, String> result = new Pair<OutputStream, String>(stream, fileName);
            return result;
        }
        else
        {
            String message = "Unexpected filePath returned:" + filePath;
            LOG.error(Logger.EVENT_FAILURE, message);
            throw new IOException(message);
        }
    }

    private String createServerTmpFile(final String path) throws BaanDLLCallException
    {
        // Returns the full server path of the file the backend created inside the given directory.
        CreateTmpFileCall call = new CreateTmpFileCall(m_connection.createBaanDllCall());
        return call.doCall(path);
    }

}
