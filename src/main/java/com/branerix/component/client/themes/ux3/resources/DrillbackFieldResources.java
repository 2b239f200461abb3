/*
 * Supplies the drillback field's stylesheet and its enabled-button image from one generated bundle
 * that also implements DrillbackField.Resources, so images() hands out the bundle itself and css()
 * delegates to it.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.widgets.DrillbackField;

public class DrillbackFieldResources implements Theme.Resources<DrillbackField.DefaultResources>
{
  private final ResourceBundle m_bundle = GWT.create( ResourceBundle.class );

  public CssResource css()
  {
    return m_bundle.css();
  }
  
  public DrillbackField.Resources images()
  {
    return m_bundle;
  }
  
  public interface ResourceBundle extends ClientBundle, DrillbackField.Resources
  {
    @Source( "css/DrilldownField.css" )
    CssResource css();

    /**
     * The button reuses images/grid/icn_drilldown.png, the same file the drilldown header column
     * bundle uses, so replacing that file changes both widgets.
     */
    @Override
    @ImageResource.ImageOptions( flipRtl = true )
    @Source( "images/grid/icn_drilldown.png" )
    ImageResource btn_drillback_enabled();
  }
}
