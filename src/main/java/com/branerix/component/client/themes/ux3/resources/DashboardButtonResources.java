/*
 * Provides the dashboard button stylesheet from a GWT-generated bundle created once per instance.
 * Only css() is exposed, since the class implements Theme.VoidResources rather than a typed
 * Resources view.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;

public class DashboardButtonResources implements Theme.VoidResources
{
  private final ResourceBundle m_bundle = GWT.create( ResourceBundle.class );

  public CssResource css()
  {
    return m_bundle.css();
  }
  
  public interface ResourceBundle extends ClientBundle
  {
    @Source("css/DashboardButton.css")
    CssResource css();
    
    /**
     * Because of flipRtl, the checked mark is mirrored under right-to-left locales.
     */
    @Source("images/dashboardbutton/icn_checked.png")
    @ImageResource.ImageOptions(flipRtl = true)
    ImageResource icn_checked();
  }
}
