/*
 * Supplies the date input field's stylesheet and its trigger, month/year and paging buttons. The
 * generated bundle implements DateInputField.Resources, so images() returns it and css() delegates
 * to it; the @Override marks show that a supertype declares both accessors.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.widgets.DateInputField;

public class DateInputFieldResources implements Theme.Resources<DateInputField.DefaultResources>
{
  private final ResourceBundle m_bundle = GWT.create( ResourceBundle.class );

  @Override
  public CssResource css()
  {
    return m_bundle.css();
  }

  @Override
  public DateInputField.Resources images()
  {
    return m_bundle;
  }

  public interface ResourceBundle extends ClientBundle, DateInputField.Resources
  {
    @Source( "css/DateInputField.css" )
    CssResource css();

    @Override
    @Source( "images/datepicker/icn_datePicker.png" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource btn_trigger_enabled();

    @Override
    @Source( "images/datepicker/icn_monthYearView.png" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource btn_month_year_enabled();

    /**
     * With flipRtl, the previous and next arrows are mirrored horizontally in right-to-left
     * locales, so their pointing direction follows the reading direction.
     */
    @Override
    @Source( "images/datepicker/icn_prev.png" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource btn_prev();

    @Override
    @Source( "images/datepicker/icn_next.png" )
    @ImageResource.ImageOptions( flipRtl = true )
    ImageResource btn_next();
  }
}
