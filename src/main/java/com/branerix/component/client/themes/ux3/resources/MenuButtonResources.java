/*
 * Exposes the ux3 menu-button stylesheet from a GWT client bundle generated at compile time, and
 * css() forwards each call to that bundle.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.branerix.component.client.themes.Theme;

public class MenuButtonResources implements Theme.VoidResources 
{

   private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

   public CssResource css()
   {
      return m_bundle.css();
   }

   public interface ResourceBundle extends ClientBundle
   {
      @Source("css/MenuButton.css")
      CssResource css();
   }
}
