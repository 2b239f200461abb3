/*
 * Gives the ux3 lookup field its button images by returning a generated GWT bundle that implements
 * LookupField.Resources; no stylesheet is declared here.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.widgets.LookupField;

public class LookupFieldResources implements Theme.Resources<LookupField.DefaultResources>
{
   private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

   public LookupField.Resources images()
   {
      return m_bundle;
   }

   public interface ResourceBundle extends ClientBundle, LookupField.Resources
   {
      @Override
      @Source("images/lookup/icn_lookup.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource btn_lookup_enabled();
      
      @Override
      @Source("images/lookup/icn_autosuggest.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource btn_auto_suggest_enabled();
   }
}
