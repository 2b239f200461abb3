/*
 * Serves the ODM RPC calls for one application: opening its ODM connection, reading object data
 * and getting a download file handle for an attachment. Each call looks up the application by id
 * and acts only when it is an ERP application. Exceptions are passed to handleRpcException
 * together with the application. Every call clears the thread-local application state in its
 * finally block, so none of them leaves it set on the thread once the try block has been entered.
 */
package com.branerix.gwtui.server.rpc;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.erp.ERPApplicationState;
import com.branerix.gwtui.server.odm.OdmState;
import com.branerix.gwtui.shared.ServerRPCException;
import com.branerix.gwtui.shared.odm.Attachment;
import com.branerix.gwtui.shared.odm.ODMObjectData;
import com.branerix.gwtui.shared.odm.Tables;
import com.branerix.gwtui.shared.rpc.IODMService;

public class ODMService extends BaseService implements IODMService
{
    @Override
    public void connect(String a_applicationId ) throws ServerRPCException
    {
        ApplicationState application = getApplicationState(a_applicationId);
        try
        {
            // Non-ERP applications are skipped silently, so connect returns normally without
            // opening anything.
            if( application instanceof ERPApplicationState )
            {
                ((ERPApplicationState)application).openOdmConnection();
            }
        }
        catch (Exception ex) 
        {
            // If handleRpcException returns instead of throwing, connect ends normally.
            handleRpcException(application, ex);
        } finally
        {
            ApplicationState.setThreadLocalApplicationState(null);
        }
    }
  
    @Override
    public ODMObjectData getObjectData(String a_applicationId, Tables tables) throws ServerRPCException 
    {
        ApplicationState application = getApplicationState(a_applicationId);
        try
        {
            if( !(application instanceof ERPApplicationState) )
            {
                // A null result covers three cases: not an ERP application, no ODM state yet, or
                // an exception that handleRpcException did not rethrow.
                return null;
            }
            final OdmState odmState = ((ERPApplicationState)application).getOdmState();
            // The ODM state can be absent, for example when no connection has been opened for this
            // application.
            if( odmState == null )
            {
                return null;
            }
            return odmState.getObjectData(tables);
        }
        catch (Exception ex) 
        {
            handleRpcException(application, ex);
            return null;
        } finally
        {
            ApplicationState.setThreadLocalApplicationState(null);
        }
    }
    
    @Override
    public int getDownloadFileHandle(String a_applicationId, Attachment ident) throws ServerRPCException 
    {
        ApplicationState application = getApplicationState(a_applicationId);
        try
        {
            if( !(application instanceof ERPApplicationState) )
            {
                // -1 is the "no handle" result, returned for non-ERP applications, a missing ODM
                // state, or after a handled exception.
                return -1;
            }
            final OdmState odmState = ((ERPApplicationState)application).getOdmState();
            if( odmState == null )
            {
                return -1;
            }
            return odmState.getDownloadFileHandle(ident);
        }
        catch (Exception ex) 
        {
            handleRpcException(application, ex);
            return -1;
        } finally
        {
            ApplicationState.setThreadLocalApplicationState(null);
        }
    }
}
