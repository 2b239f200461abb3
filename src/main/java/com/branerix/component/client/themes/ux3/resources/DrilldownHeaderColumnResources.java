/*
 * Supplies only images for the drilldown header column: the generated bundle implements
 * DrilldownHeaderColumn.Resources and images() returns it, while no css() accessor is defined
 * here.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.widgets.grid.column.DrilldownHeaderColumn;

public class DrilldownHeaderColumnResources implements Theme.Resources<DrilldownHeaderColumn.DefaultResources>
{
  private final ResourceBundle m_bundle = GWT.create( ResourceBundle.class );

  public DrilldownHeaderColumn.Resources images()
  {
    return m_bundle;
  }

  public interface ResourceBundle extends ClientBundle, DrilldownHeaderColumn.Resources
  {
    @ImageResource.ImageOptions( flipRtl = true )
    @Source( "images/grid/icn_drilldown.png" )
    ImageResource drilldownEnabled();

    @Source( "images/grid/icn_drilldown.png" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource drilldownDisabled();

    @Source( "images/grid/icn_drilldown.png" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource drilldownHover();

    @ImageResource.ImageOptions( flipRtl = true )
    @Source( "images/grid/icn_drilldown.png" )
    ImageResource drilldownPressed();
  }
}
