/*
 * Exposes the map stylesheet through css() by delegating to a ClientBundle that GWT generates from
 * the nested interface.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.branerix.component.client.themes.Theme;

/**
 * Map theme made of a stylesheet only; css/Map.css resolves against this package.
 */
public class MapResources implements Theme.VoidResources
{

   private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

   public CssResource css()
   {
      return m_bundle.css();
   }

   public interface ResourceBundle extends ClientBundle
   {
      /**
       * A wrong or missing path here fails the GWT compile rather than a lookup at runtime.
       */
      @Source("css/Map.css")
      CssResource css();
   }
}
