package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.branerix.component.client.themes.Theme;

/**
 * Window manager theme: the stylesheet of the window area and its modal glass.
 */
public class WindowManagerResources implements Theme.VoidResources
{
  private final ResourceBundle m_bundle = GWT.create( ResourceBundle.class );

  public CssResource css()
  {
    return m_bundle.css();
  }

  public interface ResourceBundle extends ClientBundle
  {
    @Source("css/WindowManager.css")
    CssResource css();
  }
}
