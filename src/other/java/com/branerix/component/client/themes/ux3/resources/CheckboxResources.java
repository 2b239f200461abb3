/*
 * Supplies checkbox styling and one image for each checked state (on, partial, off) crossed with
 * each interaction mode. The generated bundle implements Checkbox.Resources, so images() returns
 * it directly and css() delegates to it.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.widgets.Checkbox;

public class CheckboxResources implements Theme.Resources<Checkbox.DefaultResources>
{
  /**
   * Created once per CheckboxResources instance through GWT deferred binding; every accessor below
   * reads from this single generated object.
   */
  private final ResourceBundle m_bundle = GWT.create( ResourceBundle.class );
  
  public CssResource css()
  {
    return m_bundle.css();
  }

  public Checkbox.Resources images()
  {
    return m_bundle;
  }
  
  public interface ResourceBundle extends ClientBundle, Checkbox.Resources
  {
    @Source("css/Checkbox.css")
    CssResource css();
    
    /**
     * The four plain "on" states share checkbox_selected.png and carry no flipRtl, so they are not
     * mirrored, unlike the partial and off images.
     */
    @Override
    @Source( "images/checkbox/checkbox_selected.png" )
    ImageResource icnOnEnabled();

    @Override
    @Source( "images/checkbox/checkbox_selected.png" )
    ImageResource icnOnDisabled();
    
    @Override
    @Source( "images/checkbox/checkbox_selected.png" )
    ImageResource icnOnReadOnly();

    @Override
    @Source( "images/checkbox/checkbox_selected.png" )
    ImageResource icnOnOver();

    /**
     * Partial enabled, disabled and read-only share checkbox_partial.png; only the focus variant
     * uses its own -focus file.
     */
    @Override
    @Source( "images/checkbox/checkbox_partial.png" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource icnPartialEnabled();

    @Override
    @Source( "images/checkbox/checkbox_partial.png" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource icnPartialDisabled();
    
    @Override
    @Source( "images/checkbox/checkbox_partial.png" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource icnPartialReadOnly();
    
    @Override
    @Source( "images/checkbox/checkbox_partial-focus.png" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource icnPartialFocus();

    /**
     * Off states follow the same pattern: three share checkbox_unselected.png, focus has its own
     * file, and all are mirrored under right-to-left locales.
     */
    @Override
    @Source( "images/checkbox/checkbox_unselected.png" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource icnOffEnabled();
    
    @Override
    @Source( "images/checkbox/checkbox_unselected.png" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource icnOffDisabled();
    
    @Override
    @Source( "images/checkbox/checkbox_unselected.png" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource icnOffReadOnly();
    
    @Override
    @Source( "images/checkbox/checkbox_unselected-focus.png" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource icnOffFocus();

    /**
     * Like the other on images, the on-focus image has no flipRtl.
     */
    @Override
    @Source( "images/checkbox/checkbox_selected-focus.png" )
    ImageResource icnOnFocus();
  }
}
