/*
 * Reads an identity provider metadata XML file and exposes the token signing certificate's expiry
 * date and thumbprint, a base URL and the entity ID. The constructor fixes the file once; the two
 * signing getters both go through getCertificate, which parses the file, Base64-decodes the
 * certificate element and caches the certificate in a field. getBaseUrl and getEntityId parse the
 * file again on every call. Parse and decode failures are swallowed, so callers get null or an
 * empty string rather than an exception.
 */
package com.branerix.gwtui.server.ifs;

import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.config.XmlDoc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Wrapper class for the identity provider metadata file (idp.xml).
 * 
 */
public class IfsIdpFile
{
   /**
    * Resolved metadata file; every parse in this class reads it.
    */
   private final File m_file;
   /**
    * Cache filled by getCertificate; it stays null after a failed load, so the next call tries
    * again.
    */
   private X509Certificate m_signingCertificate = null;

    /**
     * @param a_path {@link File java.io.File} pointing to the identity provider
     *           metadata file, or to the directory holding this file.
     */
    public IfsIdpFile( File a_path )
    {
      // A directory argument means the metadata is the file named idp.xml inside it.
      if( a_path.isDirectory() )
      {
         m_file = new File( a_path, "idp.xml" ); //$NON-NLS-1$
      }
      else
      {
         m_file = a_path;
      }
   }

    /**
     * @return Date until when the token signing certificate is valid or null if not found.
     */
   public Date getSigningUntilDate()
   {
      Date until = null;

      X509Certificate certificate = getCertificate();
      if( certificate != null )
      {
         until = certificate.getNotAfter();
      }
      return until;
   }

   /**
    * @return Thumbprint (hash) of token signing certificate.
    */
   public String getSigningThumbprint()
   {
      String thumbprint;
      X509Certificate certificate = getCertificate();
      StringBuilder thumbToBytes = new StringBuilder();
      if( certificate != null )
      {
         try
         {
            // shaHex gives the SHA-1 digest of the DER encoding as 40 lowercase hex characters.
            thumbprint = DigestUtils.shaHex( certificate.getEncoded() );
            for( int i = 0; i < thumbprint.length(); i++ )
            {
               // Puts a space before every even index except the first, grouping the hex into
               // bytes: "a1b2c3" becomes "a1 b2 c3", and 40 characters become 59.
               if( i % 2 == 0 && i > 0 )
               {
                  thumbToBytes.append( " " ); //$NON-NLS-1$
               }
               thumbToBytes.append( thumbprint.charAt( i ) );
            }
         }
         catch( CertificateEncodingException e )
         {
         }
      }
      // Empty when there is no certificate or encoding failed, because the builder is only filled
      // inside the try.
      return thumbToBytes.toString();
   }

    /**
     * @return Token signing certificate
     */
    private X509Certificate getCertificate()
    {
      // Only parses while nothing is cached, so once a certificate is loaded later edits to the
      // file are not seen.
      if( m_signingCertificate == null )
      {
         try
         {
            XmlDoc idp = XmlDoc.parseFrom( m_file );
            String tokenSigningCertificate = idp
                  .getElement(
                        "/EntityDescriptor/IDPSSODescriptor/KeyDescriptor[@use='signing']/KeyInfo/X509Data/X509Certificate" ); //$NON-NLS-1$
            // The element text is Base64 DER; its UTF-8 bytes are decoded before the certificate
            // is built.
            byte[] decoded = Base64.decodeBase64( tokenSigningCertificate.getBytes( "UTF-8" ) ); //$NON-NLS-1$
            m_signingCertificate = X509Certificate.getInstance( new ByteArrayInputStream( decoded ) );
         }
         catch( ConfigurationException e )
         {
         }
         catch( UnsupportedEncodingException e )
         {
         }
         catch( CertificateException e )
         {
         }
      }
      return m_signingCertificate;
   }

   /**
    * Derives the base URL from the artifact resolution endpoint, reparsing the file on each call.
    */
   public String getBaseUrl()
   {
      String url = ""; //$NON-NLS-1$
      try
      {
         XmlDoc idp = XmlDoc.parseFrom( m_file );
         url = idp.getAttribute( "/EntityDescriptor/IDPSSODescriptor/ArtifactResolutionService/@Location" ); //$NON-NLS-1$
         int end = url.indexOf( "artifactresolution" ); //$NON-NLS-1$
         // Keeps everything before "artifactresolution": "h/svc/artifactresolution" gives
         // "h/svc/". A Location without that text gives an empty string.
         url = end >= 0 ? url.substring( 0, end ) : ""; //$NON-NLS-1$
      }
      catch( ConfigurationException e )
      {
      }
      return url;
   }

   /**
    * Empty string when the file cannot be parsed.
    */
   public String getEntityId()
   {
      String entityId = ""; //$NON-NLS-1$
      try
      {
         XmlDoc idp = XmlDoc.parseFrom( m_file );
         entityId = idp.getAttribute( "/EntityDescriptor/@entityID" ); //$NON-NLS-1$
      }
      catch( ConfigurationException e )
      {
      }
      return entityId;
   }
}
