/*
 * Bundles the time input field stylesheet and its trigger icon in one generated ClientBundle;
 * css() gives the stylesheet, and images() gives the same bundle seen as TimeInputField.Resources.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.widgets.TimeInputField;

/**
 * Time input field theme: a stylesheet plus the trigger icon, exposed through images().
 */
public class TimeInputFieldResources implements Theme.Resources<TimeInputField.DefaultResources>
{
  private final ResourceBundle m_bundle = GWT.create( ResourceBundle.class );

  public CssResource css()
  {
    return m_bundle.css();
  }

  /**
   * Returning the bundle itself works because ResourceBundle extends TimeInputField.Resources.
   */
  public TimeInputField.Resources images()
  {
    return m_bundle;
  }

  public interface ResourceBundle extends ClientBundle, TimeInputField.Resources
  {
    @Source("css/TimeInputField.css")
    CssResource css();

    /**
     * flipRtl mirrors the icon horizontally in right-to-left locales.
     */
    @Override
    @Source("images/timepicker/icn_timePicker.png")
    @ImageResource.ImageOptions(flipRtl = true)
    ImageResource btn_trigger_enabled();
  }
}
