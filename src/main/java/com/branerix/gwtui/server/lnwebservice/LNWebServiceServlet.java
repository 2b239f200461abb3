/*
 * Serves an HTTP/XML web service that lets a client open a stateful backend session, run BDE and
 * DLL calls and move files through it. Every GET and POST first checks a per-session enabled flag
 * read once from configuration. GET then dispatches connect, disconnect, ping and file download.
 * POST requires an authenticated LNWebServiceState stored in the HTTP session under APP_ID before
 * it dispatches BDE calls, DLL calls and uploads. doConnect must therefore run first, since it
 * creates and authenticates that state. Failures go back as a JAXB-marshalled ErrorResponse, with
 * status 500, or 401 for rejected credentials.
 */
package com.branerix.gwtui.server.lnwebservice;

import com.branerix.component.shared.Pair;
import com.branerix.erpln.jca.BDEException;
import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.SessionState;
import com.branerix.gwtui.server.User;
import com.branerix.gwtui.server.admin.session.Activation;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.ContextListener;
import com.branerix.gwtui.server.config.Environment;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.login.authentication.BasicAuthenticator;
import com.branerix.gwtui.server.rpc.BackendService;
import com.branerix.gwtui.server.util.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * <p>This servlet handles HTTP/XML connections. These connections are stateful and use
 * the HTTP session.</p>
 * <p>The stateful approach limits an open connection to a specific WVC server,
 * as the session is also tied to the browser window/tab.</p>
 * <p>The caller is responsible for session management and must <b>always</b>
 * disconnect when the session is not needed anymore. Losing the session will
 * make the current (opened) environment unrecoverable. Proper disconnect guarantees
 * proper resource cleanup and recovery on the server side.</p>
 * <p>All type B: DLL calls require an active client session on the server</p>
 *
 */
public class LNWebServiceServlet extends HttpServlet
{
   /**
    * Session attribute caching the result of isWebserviceEnabled, so configuration is read at most
    * once per session.
    */
   private static final String WEBSERVICE_ENABLED = "webserviceEnabled";
   
   /**
    * Names of the query or form parameters read through getParameter.
    */
   private static class URLParameters
   {
      public static final String METHOD = "method";
      public static final String TENANT = "tenant";
      public static final String ENVIRONMENT = "environment";
      public static final String COMPANY = "company";
      public static final String COMMAND = "command";
      public static final String BDENAME = "bdename";
      public static final String BDEMETHOD = "bdemethod";
      public static final String FILENAME = "filename";
   }

   /**
    * Marshalled through its getter/setter pairs, so it produces properties such as message,
    * disconnected and info. JAXB leaves out properties that are null.
    */
   @XmlRootElement(name="error")
   private static class ErrorResponse
   {
      /**
       * A Boolean rather than a boolean, so the flag stays null, and is left out of the XML,
       * unless sendDisconnectResponse sets it.
       */
      private Boolean m_disconnected;
      private String m_message;
      private String m_info;
      private String m_stackTrace;

      public void setMessage( String a_message )
      {
         m_message = a_message;
      }

      public String getMessage()
      {
         return m_message;
      }

      public void setDisconnected( Boolean a_disconnected )
      {
         m_disconnected = a_disconnected;
      }

      public Boolean getDisconnected()
      {
         return m_disconnected;
      }

      public void setInfo( String a_info )
      {
         m_info = a_info;
      }

      public String getInfo()
      {
         return m_info;
      }

      public void setStacktrace( String a_stackTrace )
      {
         m_stackTrace = a_stackTrace;
      }

      public String getStacktrace()
      {
         return m_stackTrace;
      }
   }

   /**
    * Mobile methods
    */
   private enum Method
   {
      CONNECT,
      DISCONNECT,
      PING,
      BDECALL,
      DLLCALL,
      FILE_DOWNLOAD,
      FILE_UPLOAD,
      UNDEFINED;

      /**
       * Matches case-insensitively by upper-casing, so "bdecall" or "BdeCall" give BDECALL and
       * "file_download" gives FILE_DOWNLOAD. Any failure, such as an unknown name or a null
       * argument, maps to UNDEFINED instead of throwing.
       */
      public static Method toEnum( String a_str )
      {
         try
         {
            return valueOf( a_str.toUpperCase() );
         }
         catch( Exception ex )
         {
            return UNDEFINED;
         }
      }
   }

   private static final Logger LOG = ESAPI.getLogger( LNWebServiceServlet.class );

   private static final String REALM = "LNWebService";   

   /**
    * Key of the application state in SessionState, shared by getWebServiceState, doConnect and
    * doDisconnect; a different key would leave POST calls unable to find the connected state.
    */
   private static final String APP_ID = "LNWebService";

   /**
    * Response header carrying a BDEException's return value while its result is still sent as the
    * body.
    */
   private static final String INFOR_BDEEXCEPTION_HEADER = "X-Infor-BDEException";

   /**
    * Built once at class load and passed to ESAPI's file name validation in doFileDownload.
    */
   private static final List<String> s_allowedExtensions = initAllowedExtensions();

   /**
    * Servicing GET request.
    *
    * @param a_request servlet request
    * @param a_response servlet response
    */
   @Override
   public void doGet( HttpServletRequest a_request,
            HttpServletResponse a_response ) throws IOException
   {
      LOG.info( Logger.EVENT_UNSPECIFIED, "doGet()" ); //$NON-NLS-1$

      if( LOG.isInfoEnabled() )
         logRequest( a_request );
   
      // Also creates the HTTP session if there is none, so later getSession(false) calls in this
      // request find one.
      if (getWebserviceEnabled( a_request ))
      {
         try
         {
            // Throws an IOException for a missing or unknown method; the catch below turns it into
            // an error response.
            Method method = getMethod( a_request );
            switch( method )
            {
               case CONNECT:
                  doConnect( a_request, a_response );
                  break;
               case DISCONNECT:
                  doDisconnect( a_request, a_response );
                  break;
               case PING:
                  // Obtaining the session marks it accessed, which keeps it from timing out; no
                  // body is written.
                  a_request.getSession();
                  break;
               case FILE_DOWNLOAD:
                  LNWebServiceState webServiceState = getWebServiceState( a_request );
                  // Only download needs the connected state here; CONNECT, DISCONNECT and PING run
                  // without it.
                  if( webServiceState != null && webServiceState.isAuthenticated() )
                  {
                     doFileDownload( a_request, a_response, webServiceState );
                  }
                  else
                  {
                     /*
                      * Session timed out or disconnected
                      */
                     sendDisconnectResponse( a_response );
                  }
                  break;
               // Reached by the POST-only methods, such as BDECALL sent with GET.
               default:
                  throw new IOException( "Unexpected method" );
            }
         }
         catch( Exception e )
         {
            // The exception's own message, possibly null, becomes the response message.
            String message = e.getMessage();
            LOG.error( Logger.EVENT_FAILURE, message, e );
            sendErrorResponse( a_response, message, e );
         }
       }
       else
       {
          sendErrorMessageServerDisabled( a_response );
       }
   }

   /**
    * Servicing POST request.
    *
    * @param a_request servlet request
    * @param a_response servlet response
    */
   @Override
   public void doPost( HttpServletRequest a_request,
            HttpServletResponse a_response ) throws IOException
   {
      LOG.info( Logger.EVENT_UNSPECIFIED, "doPost()" ); //$NON-NLS-1$

      if( LOG.isInfoEnabled() )
         logRequest( a_request );

      if (getWebserviceEnabled( a_request ))
      {
         try
         {
            LNWebServiceState webServiceState = getWebServiceState( a_request );
            // The state is checked before the method is parsed, so an unauthenticated POST with a
            // bad method gets the disconnect response, not an error.
            if( webServiceState != null && webServiceState.isAuthenticated() )
            {
               Method method = getMethod( a_request );
               switch( method )
               {
                  case BDECALL:
                     doBdeCall( a_request, a_response, webServiceState );
                     break;
                  case DLLCALL:
                     doDllCall( a_request, a_response, webServiceState );
                     break;
                  case FILE_UPLOAD:
                     doFileUpload( a_request, a_response, webServiceState );
                     break;
                  default:
                     throw new IOException( "Unexpected method" );
               }
            }
            else
            {
               /*
                * Session timed out or disconnected
                */
               sendDisconnectResponse( a_response );
            }
         }
         catch( Exception e )
         {
            // Unlike doGet, a fixed message; the exception text only reaches the client through
            // the info element.
            String message = "POST request failed";
            LOG.error( Logger.EVENT_FAILURE, message, e );
            sendErrorResponse( a_response, message, e );
         }
      }
      else
      {
         sendErrorMessageServerDisabled( a_response );
      }
   }

   /**
    * Builds the list given to ESAPI's file name validation.
    */
   private static List<String> initAllowedExtensions(){
      ArrayList<String> extensions = new ArrayList<>();
      extensions.add( "" );
      extensions.add( "*" );
      return extensions;
   }

   /**
    * Returns null when there is no session or when the state under APP_ID is absent or of another
    * type. In doGet and doPost the session already exists, so null there comes from the stored
    * state.
    */
   private LNWebServiceState getWebServiceState( HttpServletRequest a_request )
   {
      HttpSession session = a_request.getSession( false );
      if( session != null )
      {
         SessionState sessionState = SessionState.getSessionState( session );
         ApplicationState appState = sessionState.getApplicationState( APP_ID );
         if( appState instanceof LNWebServiceState )
         {
            return (LNWebServiceState) appState;
         }
      }
      return null;
   }

   /**
    * After due authentication a stateful session is started for the
    * user to control his LN environment. To control such an
    * environment, the user name, password and environment are required;
    * company, tenant and command are optional.
    *
    * @param a_request servlet request
    * @param a_response servlet response
    */
   private void doConnect( HttpServletRequest a_request,
            HttpServletResponse a_response ) throws Exception
   {
      // A missing or unusable Basic header answers with a challenge and leaves the session
      // untouched.
      User user = BasicAuthenticator.processAuthHeader( a_request );
      if( user == null )
      {
         BasicAuthenticator.sendAuthChallenge( a_response, REALM );
         return;
      }
      
      /*
       * Get new or existing application state
       */
      SessionState sessionState = SessionState.getSessionState( a_request.getSession() );
      // Returns the state already stored under APP_ID or a new one, so a repeated connect reuses
      // the open connection.
      LNWebServiceState applicationState = sessionState.createLNWebServiceState( APP_ID );
      applicationState.setUserAgent( a_request.getHeader( "User-Agent" ) );
      /*
       * A stateful session is only started if it is not yet connected
       */
      if( !applicationState.isConnected() )
      {
         // Environment is mandatory; a blank value throws, and doGet reports it as an error.
         String environmentName = getParameter( URLParameters.ENVIRONMENT, true, a_request );

         String company = getParameter( URLParameters.COMPANY, false, a_request );
         String command = getParameter( URLParameters.COMMAND, false, a_request );

         ConfigManager manager = applicationState.getConfigManager();
         WebuiProperties properties = manager.getProperties();
         Environment environment = properties.getNamedEnvironment( environmentName );
         if( environment == null )
         {
            // An unknown environment name ends with a 500 error response rather than an exception.
            sendErrorResponse( a_response, String.format( "Environment: '%s', not found", environmentName ), null );
            return;
         }

         String tenantId = getParameter( URLParameters.TENANT, false, a_request );
         // An empty tenant is allowed; only a non-empty one must pass the validity check. The
         // SecurityException is reported through doGet's catch.
         if( !tenantId.isEmpty() && !TextUtils.isTenantValid( tenantId ) )
         {
            throw new SecurityException( "Illegal Tenant ID: " + tenantId );
         }

         // Must come before createConnectionSpec, which reads the tenant back from the user.
         user.setTenant( tenantId );

         Activation activation = Activation.valueOf( environment.getActivation() );

         // The secure flag decides whether the password is copied into the spec.
         ConnectionSpecImpl spec = createConnectionSpec( environment, user, command, company, activation.isSecure() );

         // Rejected credentials answer 401 with an XML message and leave the state unconnected, so
         // the next connect tries again.
         if( !applicationState.authenticate( activation.isSecure(), user, spec ) )
         {
            a_response.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
            ErrorResponse content = new ErrorResponse();
            content.setMessage( "wrong username/password" );
            sendXmlResponse( a_response, content );
            return;
         }

         // Recorded only after successful authentication and before the connection is opened.
         applicationState.setEnvironment( environmentName );

         applicationState.connect( spec );
      }

      /*
       * Initialize connection: determine protocol + license preferences.
       * This can only be done on a fully initialized connection.
       */
      ConnectResponse content = applicationState.initConnection();

      // Reached on both a fresh and an already connected state, so every successful connect
      // returns a ConnectResponse.
      sendXmlResponse( a_response, content );
   }

   /**
    * Without a session there is nothing to close; either way no body is written, so the
    * container's default status is sent.
    */
   private void doDisconnect( HttpServletRequest a_request,
            HttpServletResponse a_response )
   {
      HttpSession session = a_request.getSession( false );
      if( session != null )
      {
         BackendService.doDisconnect( APP_ID, "", session ); //$NON-NLS-1$
      }
   }

   /**
    * A missing or unknown Content-Length (0 or -1) skips the call and sends an empty response.
    * readFully reads exactly contentLength bytes and throws if the body is shorter.
    */
   private void doBdeCall( HttpServletRequest a_request,
            HttpServletResponse a_response, LNWebServiceState a_webServiceState ) throws Exception
   {
      ServletInputStream inputStream = null;
      ServletOutputStream outputStream = null;

      try
      {
         /*
          * Get the required BDE name and method
          */
         String bdeName = getParameter( URLParameters.BDENAME, true, a_request );
         String bdeMethod = getParameter( URLParameters.BDEMETHOD, true, a_request );

         /*
          * Execute BDE call
          */
         int contentLength = a_request.getContentLength();
         inputStream = a_request.getInputStream();
         if( contentLength > 0 && inputStream != null )
         {
            // Headers are set before the output stream is obtained, so they are in place once
            // writing starts.
            setXmlResponseHeaders( a_response );

            byte[] xmlRequest = new byte[contentLength];
            IOUtils.readFully( inputStream, xmlRequest );

            byte[] result;

            try
            {
               result = a_webServiceState.executeBDE( bdeName, bdeMethod, xmlRequest );
            }
            catch( BDEException bdeException )
            {
               // A failed BDE call still returns its result bytes with the normal status; only the
               // extra header marks the failure.
               result = bdeException.getResult();
               a_response.setIntHeader( INFOR_BDEEXCEPTION_HEADER, bdeException.getReturnValue() );
            }

            // Content-Length comes from the result array, e.g. 512 bytes gives "Content-Length:
            // 512".
            a_response.setIntHeader( "Content-Length", result.length );
            outputStream = a_response.getOutputStream();
            outputStream.write( result );
            outputStream.flush();
         }
      }
      finally
      {
         // Both streams are closed quietly even if the call throws; the exception still reaches
         // doPost.
         IOUtils.closeQuietly( inputStream );
         IOUtils.closeQuietly( outputStream );
      }
   }

   /**
    * Sends the raw request body to the backend and returns its bytes unchanged, under the same
    * length rule as doBdeCall: nothing is done when Content-Length is 0 or unknown.
    */
   private void doDllCall( HttpServletRequest a_request,
            HttpServletResponse a_response, LNWebServiceState a_webServiceState ) throws Exception
   {
      ServletInputStream inputStream = null;
      ServletOutputStream outputStream = null;

      try
      {
         /*
          * Execute DLL call
          */
         int contentLength = a_request.getContentLength();
         inputStream = a_request.getInputStream();
         if( contentLength > 0 && inputStream != null )
         {
            setXmlResponseHeaders( a_response );

            byte[] dllRequest = new byte[contentLength];
            IOUtils.readFully( inputStream, dllRequest );

            byte[] result;
            result = a_webServiceState.executeRawDLL( dllRequest );

            a_response.setIntHeader( "Content-Length", result.length );
            outputStream = a_response.getOutputStream();
            outputStream.write( result );
            outputStream.flush();
         }
      }
      finally
      {
         IOUtils.closeQuietly( inputStream );
         IOUtils.closeQuietly( outputStream );
      }
   }

   /**
    * Download of single file from backend filesystem.
    *
    */
   private void doFileDownload( HttpServletRequest a_request, HttpServletResponse a_response,
            LNWebServiceState webServiceState )
            throws Exception
   {
      // The file name is mandatory, and ESAPI validation below throws when the name is not
      // acceptable; doGet then reports an error.
      String fileName = getParameter( URLParameters.FILENAME, true, a_request );
      fileName = ESAPI.validator().getValidFileName( "LNWebServiceServlet", fileName, s_allowedExtensions, false );

      ServletOutputStream os = null;
      InputStream is = null;

      try
      {
         is = webServiceState.openDownloadFile(fileName);
         
         // The file bytes are streamed as-is; no content type or length is set.
         os = a_response.getOutputStream();

         IOUtils.copy( is, os );
      }
      finally
      {
         IOUtils.closeQuietly( is );
         IOUtils.closeQuietly( os );

         // Logged in finally, so the message also appears when opening or copying the file failed.
         LOG.info( Logger.EVENT_UNSPECIFIED, "file download completed: " + fileName );
      }
   }

   /**
    * Upload of single files to backend filesystem.
    *
    * @param a_request servlet request
    * @param a_response servlet response
    */
   private void doFileUpload( HttpServletRequest a_request,
            HttpServletResponse a_response, LNWebServiceState webServiceState ) throws Exception
   {
      // Copies the whole request body into the stream from openUploadFile, then answers with the
      // pair's string as UTF-8 plain text. The body is not buffered and its length is not checked.
      ServletInputStream inputStream = null;
      ServletOutputStream outputStream = null;
      Pair<OutputStream, String> result = null;

      try
      {
         inputStream = a_request.getInputStream();

         result = webServiceState.openUploadFile();

         /*
          * Stream body of POST request to disk, no need to save it in memory here
          */

         IOUtils.copy( inputStream, result.getLeft() );

         a_response.setContentType( "text/plain; charset=utf-8" );
         outputStream = a_response.getOutputStream();
         outputStream.write( result.getRight().getBytes( "UTF-8" ) ); //$NON-NLS-1$

      }
      finally
      {
         IOUtils.closeQuietly( inputStream );
         IOUtils.closeQuietly( outputStream );

         if( result != null )
         {
            // Closing the upload stream happens only when openUploadFile returned a pair; the
            // other streams close regardless.
            IOUtils.closeQuietly( result.getLeft() );

            LOG.info( Logger.EVENT_UNSPECIFIED, "file upload completed:" + result.getRight() );
         }
      }
   }

   /**
    * Combines the mandatory parameter check with case-insensitive enum lookup, so a blank value
    * and an unknown name both become IOExceptions.
    */
   private Method getMethod( HttpServletRequest a_request ) throws IOException
   {
      String methodStr = getParameter( URLParameters.METHOD, true, a_request );

      Method method = Method.toEnum( methodStr );

      if( Method.UNDEFINED == method ) throw new IOException( "Unknown method parameter" );

      return method;
   }

   /**
    * Blank means null, empty or only whitespace. Mandatory blank parameters throw "missing
    * parameter: <name>". Optional ones return "" rather than null, which lets doConnect call
    * isEmpty on the tenant.
    */
   private String getParameter( String a_parameter, boolean a_mandatory, HttpServletRequest a_request ) throws IOException
   {
      String value = a_request.getParameter( a_parameter );

      if( StringUtils.isBlank( value ) )
      {
         if( a_mandatory )
            throw new IOException( "missing parameter: " + a_parameter );

         return ""; //$NON-NLS-1$
      }

      return value;
   }

   /**
    * Log request.
    *
    * @param request
    */
   private void logRequest( HttpServletRequest request )
   {
      // Logs the full URL with its query string, only the cookie names, and only the scheme of the
      // Authorization header.
      StringBuffer url = request.getRequestURL();
      url.append( "?" ).append( request.getQueryString() );
      /*
       * log cookie names and the authentication scheme if present
       */
      LOG.info( Logger.EVENT_UNSPECIFIED, "GET: " + url );

      Cookie[] cookies = request.getCookies();
      if( cookies != null )
      {
         StringBuffer cookiesBuf = new StringBuffer();
         for( Cookie cookie : cookies )
            cookiesBuf.append( cookie.getName() ).append( "; " );
         LOG.info( Logger.EVENT_UNSPECIFIED, "Cookies:" + cookiesBuf );
      }

      String authHeader = request.getHeader( "Authorization" );
      if( authHeader != null )
      {
         // Keeps the text before the first space, so "Basic xyz" logs only "Basic" and the
         // credentials stay out of the log.
         LOG.info( Logger.EVENT_UNSPECIFIED, "Authorization:" + StringUtils.substringBefore( authHeader, " " ) );

      }
   }

   /**
    * Always answers 500. The info element joins the messages along the cause chain with newlines,
    * stopping at a null or self-referencing cause: an exception "a" caused by one with "b" gives
    * "a\nb". The stack trace only goes to the debug log.
    */
   private void sendErrorResponse( HttpServletResponse a_response, String a_message, Throwable a_throwable ) throws IOException
   {
      a_response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
      ErrorResponse content = new ErrorResponse();
      content.setMessage( a_message );
      if( a_throwable != null )
      {
         Throwable ex = a_throwable;
         StringBuffer info = new StringBuffer();
         info.append( ex.getMessage() );
         while( ex.getCause() != null && ex.getCause() != ex )
         {
            ex = ex.getCause();
            info.append( '\n' ).append( ex.getMessage() );
         }
         String stackTrace = ExceptionUtils.getStackTrace( a_throwable );
         content.setInfo( info.toString() );
         LOG.debug( Logger.EVENT_FAILURE, stackTrace );
      }
      sendXmlResponse( a_response, content );
   }

   /**
    * Uses status 500 like other errors; the disconnected flag lets a client tell a lost session
    * apart from a failed call.
    */
   private void sendDisconnectResponse( HttpServletResponse a_response ) throws IOException
   {
      a_response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
      ErrorResponse content = new ErrorResponse();
      content.setMessage( "disconnected" );
      content.setDisconnected( true );
      sendXmlResponse( a_response, content );
   }

   /**
    * Generic sendXmlResponse for all classes which can be marshalled to XML!
    */
   private <T> void sendXmlResponse( HttpServletResponse a_response, T a_content ) throws IOException
   {
      ServletOutputStream out = null;

      setXmlResponseHeaders( a_response );

      @SuppressWarnings("unchecked")
      Class<T> classType = (Class<T>) a_content.getClass();

      try
      {
         out = a_response.getOutputStream();
         JAXBContext jaxbContext = JAXBContext.newInstance( classType );
         Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
         jaxbMarshaller.marshal( a_content, out );
         out.flush();
      }
      catch( JAXBException e )
      {
         throw new IOException( "XML serialization failed", e );
      }
      finally
      {
         IOUtils.closeQuietly( out );
      }
   }

   /**
    * Builds the connection spec for the given environment and user.
    * The password is only set when the activation is not secure.
    *
    * @param a_envObject environment to connect to
    * @param a_user user to connect as
    * @param a_command command to start, or blank for the environment's command
    * @param a_company numeric company, or blank for none
    * @param a_secure whether the activation is secure
    * @return the connection spec
    * @throws IOException if the company is not numeric
    */
   public ConnectionSpecImpl createConnectionSpec( Environment a_envObject,
            User a_user, String a_command, String a_company, boolean a_secure ) throws IOException
   {
      // Called by doConnect after the tenant has been set on the user.
      ConnectionSpecImpl spec = new ConnectionSpecImpl();

      spec.setBackend( a_envObject.getHost() );
      spec.setActivationType( a_envObject.getActivation() );
      spec.setPort( a_envObject.getPort() );
      spec.setBSE( a_envObject.getBse() );
      // The environment chooses whether the backend sees the user's UPN or plain name.
      spec.setUser( a_envObject.isUseUpn() ? a_user.getUpn() : a_user.getName() );
      // A secure activation sends no password in the spec.
      if( !a_secure ) spec.setPassword( a_user.getPassword() );

      String tenant = a_user.getTenant();
      if( !tenant.isEmpty() )
      {
         spec.setTenant( tenant );
      }

      spec.setBshellName( a_envObject.getBshell() );
      // A blank command falls back to the environment's own command.
      spec.setCommand( StringUtils.isNotBlank( a_command ) ? a_command : a_envObject.getCommand() );

      if( StringUtils.isNotBlank( a_company ) )
      {
         // isNumeric accepts digits only, so "-1" and "1.0" are rejected, while "007" becomes 7; a
         // digit string beyond int range makes parseInt throw NumberFormatException.
         if( !StringUtils.isNumeric( a_company ) )
         {
            throw new IOException( "Company number must be numeric" );
         }

         spec.setCompany( Integer.parseInt( a_company ) );
      }

      return spec;
   }

   /**
    * Marks every XML response as UTF-8 and uncacheable; Expires 0 is the epoch, always in the
    * past.
    */
   private static void setXmlResponseHeaders( HttpServletResponse a_response )
   {
      a_response.setContentType( "application/xml; charset=utf-8" );
      a_response.setHeader( "Pragma", "no-cache" );
      a_response.setHeader( "Cache-Control", "no-cache" );
      a_response.setDateHeader( "Expires", 0 );
   }

   /**
    * parseBoolean is true only for "true" in any case, so an absent or misspelled setting disables
    * the service.
    */
   private boolean isWebserviceEnabled()
   {
      boolean enabled = false;

      ConfigManager configManager = ContextListener.getConfigManager(getServletContext());
      WebuiProperties properties = configManager.getProperties();
      enabled = Boolean.parseBoolean(properties.getValue("general/webserviceenabled"));
      return enabled;
   }

   /**
    * getSession() creates a session if needed. The flag is then cached in it, so a configuration
    * change only affects sessions created afterwards.
    */
   private boolean getWebserviceEnabled( HttpServletRequest a_request )
   {
      boolean enabled = false;
      HttpSession session = a_request.getSession();
      if ( session.getAttribute( WEBSERVICE_ENABLED ) != null )
      {
         enabled = (Boolean)session.getAttribute( WEBSERVICE_ENABLED );
      } else
      {
         enabled = isWebserviceEnabled();
         session.setAttribute( WEBSERVICE_ENABLED, enabled );
      }
      return enabled;
   }

   /**
    * A disabled service answers with a plain 500 error response, without the disconnected flag.
    */
   private void sendErrorMessageServerDisabled( HttpServletResponse a_response ) throws IOException
   {
      String message = "Mobile service disabled";
      sendErrorResponse( a_response, message, null );
   }
}
