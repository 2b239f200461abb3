package com.branerix.gwtui.server.lnwebservice;

import com.branerix.gwtui.server.AuthenticationType;
import com.branerix.gwtui.server.HasUser;
import com.branerix.gwtui.server.User;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.ifs.BasicStsClient;

import waffle.windows.auth.IWindowsAuthProvider;
import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.impl.WindowsAuthProviderImpl;

/**
 * Base class and factory method for the preferred way of validating credentials (username, password)
 * on the backend.
 */
public abstract class CredentialValidator
{
   /**
    * Create a {@link HasUser}
    *
    * @return An instance depending on the {@link AuthenticationType}
    */
   public static HasUser getInstance( ConfigManager configManager )
   {
      HasUser instance;

      AuthenticationType authType = configManager.getProperties().getAuthenticationType();
      if( authType == AuthenticationType.SSO_IWA )
      {
         instance = new IwaValidator();
      }
      else if( authType == AuthenticationType.SSO_ADFS )
      {
         instance = new BasicStsClient( configManager.getIfsConfigDir() );
      }
      else
      {
         instance = new DefaultValidator();
      }

      return instance;
   }
   
   /**
    * Null-object pattern, user not authenticated when using this implementation class.
    * This class never throws an exception.
    */
   private static class DefaultValidator implements HasUser
   {
      @Override
      public boolean isAuthenticated( User user )
      {
         return false;
      }

      @Override
      public Exception getLastException()
      {
         return null;
      }
   }

   /**
    * This class uses IWA.
    *
    * @see HasUser
    */
   private static class IwaValidator implements HasUser
   {

      private final IWindowsAuthProvider m_iwaProvider = new WindowsAuthProviderImpl();
      private Exception lastException;

      @Override
      public boolean isAuthenticated( User user )
      {
         lastException = null;
         IWindowsIdentity id = null;
         try
         {
            id = m_iwaProvider.logonUser( user.getName(), user.getPassword() );
         }
         catch( RuntimeException e )
         {
            lastException = e;
         }
         return id != null;
      }
      
      @Override
      public Exception getLastException()
      {
         return lastException;
      }

      @Override
      public String toString()
      {
         return "Windows Authentication (" + m_iwaProvider.getCurrentComputer().getComputerName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
   }
}
