/*
 * Provides the dialog window stylesheet from a GWT-generated bundle, and as a Theme.VoidResources
 * the class exposes only css(). The bundle also declares five message-type icons (generic, error,
 * warning, confirmation and information), which a GWT CssResource can reference by method name
 * through the @sprite rule.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;

public class DialogWindowResources implements Theme.VoidResources
{
  private final ResourceBundle m_bundle = GWT.create( ResourceBundle.class );

  @Override
  public CssResource css()
  {
    return m_bundle.css();
  }
  
  public interface ResourceBundle extends ClientBundle
  {
    @Source("css/DialogWindow.css")
    CssResource css();
    
    /**
     * Every icon carries flipRtl and is mirrored horizontally in right-to-left locales. These are
     * dialogbox files, separate from the field error icon in CoreResources.
     */
    @Source("images/dialogbox/icn_generic.png")
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource icn_generic();
    
    @Source("images/dialogbox/icn_error.png")
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource icn_error();
    
    @Source("images/dialogbox/icn_warning.png")
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource icn_warning();
      
    @Source("images/dialogbox/icn_confirmation.png")
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource icn_confirmation();
    
    @Source("images/dialogbox/icn_information.png")
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource icn_information();
  }
}
