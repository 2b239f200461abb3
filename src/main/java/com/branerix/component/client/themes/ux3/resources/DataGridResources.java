/*
 * Gathers the grid's three stylesheets, its icons and a row height from one generated
 * ClientBundle. Each css accessor forwards to the bundle. images() returns the bundle itself,
 * because it also implements DataGrid.ImageResources. rowHeight() reads a numeric value out of the
 * grid stylesheet, so the height is set in DataGrid.css rather than in Java.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.widgets.grid.DataGrid;

/**
 * Supplies three separate stylesheets for the grid, filter control and select button, plus the
 * grid images and the row height.
 */
public class DataGridResources implements Theme.Resources<DataGrid.DefaultResources>
{
  private final ResourceBundle m_bundle = GWT.create( ResourceBundle.class );

  public CssResource cssDataGrid()
  {
    return m_bundle.cssDataGrid();
  }
  
  public CssResource cssFilterControl()
  {
    return m_bundle.cssFilterControl();
  }
  
  public CssResource cssSelectButton()
  {
    return m_bundle.cssSelectButton();
  }
  
  /**
   * No wrapper is needed, because the bundle's overridden image methods already satisfy
   * DataGrid.ImageResources.
   */
  public DataGrid.ImageResources images()
  {
    return m_bundle;
  }
  
  /**
   * Goes through the typed GridCssResource, so callers get exactly the value the stylesheet
   * defines; changing the row height means editing DataGrid.css, not this method.
   */
  public int rowHeight()
  {
    return m_bundle.cssDataGrid().rowHeight();
  }
  
  public interface ResourceBundle extends ClientBundle, DataGrid.ImageResources
  {
    /**
     * Typed as GridCssResource so that rowHeight() can be called on it; the other two sheets need
     * no extra accessors and stay plain CssResource.
     */
    @Source( "css/DataGrid.css" )
    GridCssResource cssDataGrid();

    @Source( "css/FilterControl.css" )
    CssResource cssFilterControl();

    @Source("css/GridSelectButton.css")
    CssResource cssSelectButton();

    /**
     * Every grid icon is mirrored in right-to-left locales, including the sort and paging arrows.
     */
    @Override
    @Source( "images/grid/icn_menu-grid.png" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource menuGrid();

    @Override
    @Source( "images/grid/icn_menu-filter.png" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource menuFilter();

    @Override
    @Source( "images/grid/icn_sort-ascending.png" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource sortAscending();
    
    @Override
    @Source( "images/grid/icn_sort-descending.png" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource sortDescending();

    @Override
    @Source( "images/grid/icn_page-first.png" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource pageFirst();

    @Override
    @Source( "images/grid/icn_page-prev.png" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource pagePrev();

    @Override
    @Source( "images/grid/icn_page-next.png" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource pageNext();

    @Override
    @Source( "images/grid/icn_page-last.png" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource pageLast();

    //Describing a CSS interface allows us to get CSS properties from the code.
    interface GridCssResource extends CssResource
    {
      int rowHeight();
    }

  }
}
