/*
 * Supplies the toolbar stylesheet and two toolbar icons through a GWT client bundle created when
 * this object is built. The css accessor forwards to that bundle, while the resizer and overflow
 * icons are declared on the bundle with no accessor here.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;

/**
 * Defines the resources for the toolbar.
 * 
 */
public class ToolbarResources implements Theme.VoidResources {

  public static interface ResourceBundle extends ClientBundle {
    @Source("css/Toolbar.css")
    CssResource css();
    
    /**
     * flipRtl mirrors the image horizontally in right-to-left locales, so the icon points the
     * right way there.
     */
    @Source("images/toolbar/icn_toolbarResizer.png")
    @ImageResource.ImageOptions(flipRtl = true)
    ImageResource icnResizer();
    
    @Source("images/toolbar/icn_overflow.png")
    @ImageResource.ImageOptions(flipRtl = true)
    ImageResource icnOverflow();
    
  }
  
  private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

  /**
   * Returns the toolbar css.
   */
  public CssResource css() {
    return m_bundle.css();
  }
}
