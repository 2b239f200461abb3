/*
 * Supplies the dropdown listbox stylesheet and three selection marks through a generated bundle,
 * exposing only css() as a Theme.VoidResources.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;

public class DropdownListboxResources implements Theme.VoidResources
{
  private final ResourceBundle m_bundle = GWT.create( ResourceBundle.class );

  @Override
  public CssResource css()
  {
    return m_bundle.css();
  }

  public interface ResourceBundle extends ClientBundle
  {
    @Source( "css/DropdownListbox.css" )
    CssResource css();

    /**
     * The selected, unselected and partial marks reuse the checkbox image files, so replacing
     * those files changes both the checkbox and this listbox; here all three are mirrored under
     * right-to-left locales, while CheckboxResources leaves its selected image unmirrored.
     */
    @ImageResource.ImageOptions( flipRtl = true )
    @Source( "images/checkbox/checkbox_selected.png" )
    ImageResource selected();

    @ImageResource.ImageOptions( flipRtl = true )
    @Source( "images/checkbox/checkbox_unselected.png" )
    ImageResource unselected();
    
    @Source( "images/checkbox/checkbox_partial.png" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource partial();
  }
}
