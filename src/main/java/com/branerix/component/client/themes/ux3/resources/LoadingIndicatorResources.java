/*
 * Builds the ux3 loading indicator theme from one generated GWT bundle that holds both the
 * stylesheet and the spinner image. css() exposes the stylesheet and images() exposes the image.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.widgets.LoadingIndicator;

public class LoadingIndicatorResources implements Theme.Resources<LoadingIndicator.DefaultResources>
{

   private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

   public CssResource css()
   {
      return m_bundle.css();
   }

   public LoadingIndicator.Resources images()
   {
      // The bundle itself implements LoadingIndicator.Resources, so it is returned directly rather
      // than wrapped in another object.
      return m_bundle;
   }

   public interface ResourceBundle extends ClientBundle, LoadingIndicator.Resources
   {
      @Source("css/LoadingIndicator.css")
      CssResource css();
      
      @Override
      @Source("images/core/icn_processing.gif")
      ImageResource img_loadingIndicator();
   }
}
