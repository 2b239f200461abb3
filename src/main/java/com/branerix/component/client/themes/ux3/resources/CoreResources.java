/*
 * Supplies core field styling plus the shared required, error and processing icons. One generated
 * bundle implements both ClientBundle and CommonResources, so css() delegates to it and images()
 * returns it whole, and callers reach all three icons through the CommonResources view.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.CommonResources;
import com.branerix.component.client.themes.Theme;

public class CoreResources implements Theme.Resources<CommonResources.Default>
{
  private final ResourceBundle m_bundle = GWT.create( ResourceBundle.class );

  public CssResource css()
  {
    return m_bundle.css();
  }

  public CommonResources images()
  {
    return m_bundle;
  }

  public interface ResourceBundle extends ClientBundle, CommonResources
  {
    @Source( "css/Core.css" )
    CssResource css();

    @Override
    @Source( "images/field/icn_required.png" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource icn_required();
    
    @Override
    @Source( "images/field/icn_error.png" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource icn_error();
    
    @Override
    @Source( "images/core/icn_processing.gif" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource icn_processing();
  }
}
