/*
 * Models a Tomcat Context descriptor for JAXB marshalling: the root element carries a docBase
 * attribute and nests Parameter, JarScanner and Manager elements. Each setter for an optional
 * value either builds a named Parameter holding the value or clears it to null, so JAXB leaves
 * that element out of the output. The JarScanner and Manager elements are fixed and are always
 * written.
 */
package com.branerix.gwtui.util;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@XmlRootElement(name = "Context")
public class TomcatContext
{
   @XmlAttribute(name = "docBase")
   public String getDocBase()
   {
      return m_docBase;
   }

   public void setDocBase(String docBase)
   {
      m_docBase = docBase;
   }

   /**
    * Only null or empty input clears the parameter, so a value of only spaces still yields a
    * ConfigPath element, unlike the two setters below, which use isNotBlank.
    */
   public void setConfigDir(String configDir)
   {
      if (StringUtils.isEmpty(configDir))
      {
         m_configPath = null;
      }
      else
      {
         m_configPath = new Parameter("ConfigPath");
         m_configPath.setValue(configDir);
      }
   }


   /**
    * Null, empty or whitespace-only input clears the field, so no ParentList parameter is written.
    */
   public void setParentURLs(String parentURLs)
   {
      if (StringUtils.isNotBlank(parentURLs))
      {
         m_parentURLs = new Parameter("ParentList");
         m_parentURLs.setValue(parentURLs);
      }
      else
      {
         m_parentURLs = null;
      }
   }

   public void setTokenServiceURL(String tokenServiceURL)
   {
      if (StringUtils.isNotBlank(tokenServiceURL))
      {
         m_tokenServiceURL = new Parameter("TokenService");
         m_tokenServiceURL.setValue(tokenServiceURL);
      }
      else
      {
         m_tokenServiceURL = null;
      }
   }

   /**
    * Writes one JarScanFilter element whose pluggability and TLD scan flags are both false.
    */
   private static class JarScanner
   {
      @XmlElement(name = "JarScanFilter")
      private final JarScannerFilter jarScannerFilter = new JarScannerFilter();
   }

   private static class JarScannerFilter
   {
      @XmlAttribute(name = "defaultPluggabilityScan")
      private final boolean m_defaultPluggabilityScan = false;

      @XmlAttribute(name = "defaultTldScan")
      private final boolean m_defaultTldScan = false;
   }

   /**
    * The Manager element always has an empty pathname attribute.
    */
   private static class Manager
   {
      @XmlAttribute(name = "pathname")
      private final String m_pathname = "";
   }

   /**
    * The name is fixed when the object is built, override is always false, and the value is set
    * afterwards through setValue.
    */
   private static class Parameter
   {
      public Parameter(String name)
      {
         m_name = name;
      }

      @XmlAttribute(name = "name")
      private final String m_name;

      @XmlAttribute(name = "override")
      private final boolean m_override = false;

      @XmlAttribute(name = "value")
      public String getValue()
      {
         return m_value;
      }

      public void setValue(String value)
      {
         m_value = value;
      }

      private String m_value;
   }

   private String m_docBase;

   /**
    * All three fields use the element name Parameter, so each non-null one becomes its own
    * element, told apart by its name attribute.
    */
   @XmlElement(name = CONTEXT_PARAMETER)
   private Parameter m_configPath;

   @XmlElement(name = "Parameter")
   private Parameter m_parentURLs;

   @XmlElement(name = "Parameter")
   private Parameter m_tokenServiceURL;

   /**
    * These two fields are final and set at creation, so their elements appear in every marshalled
    * document.
    */
   @XmlElement(name = "JarScanner")
   private final JarScanner m_jarScanner = new JarScanner();

   @XmlElement(name = "Manager")
   private final Manager m_manager = new Manager();

   private static final String CONTEXT_PARAMETER = "Parameter";
}
