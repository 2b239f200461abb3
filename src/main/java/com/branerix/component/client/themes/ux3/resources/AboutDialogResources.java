/*
 * Supplies the about dialog's stylesheet and images from one GWT-generated bundle. The bundle type
 * extends both ClientBundle and AboutDialog.Resources, so css() delegates to it and images()
 * returns that same instance.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.widgets.windows.AboutDialog;

public class AboutDialogResources implements Theme.Resources<AboutDialog.DefaultResources>
{
  /**
   * GWT.create resolves at compile time to a generated bundle implementation, and each
   * AboutDialogResources object holds one instance of it.
   */
  private final ResourceBundle m_bundle = GWT.create( ResourceBundle.class );
  
  public CssResource css()
  {
    return m_bundle.css();
  }

  public AboutDialog.Resources images()
  {
    return m_bundle;
  }
  
  public interface ResourceBundle extends ClientBundle, AboutDialog.Resources
  {
    @Source("css/AboutDialog.css")
    CssResource css();

    @Override
    @Source("images/dialogbox/logo_with_trademarks.png")
    ImageResource logo();
    
    @Override
    @Source("images/dialogbox/icn_close.png")
    ImageResource dialogCloseButton();
  }
}
