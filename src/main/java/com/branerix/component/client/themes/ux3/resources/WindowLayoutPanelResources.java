/*
 * Exposes the window layout panel stylesheet through a GWT client bundle, and css() forwards to
 * it.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.branerix.component.client.themes.Theme;

public class WindowLayoutPanelResources implements Theme.VoidResources {

  public static interface ResourceBundle extends ClientBundle {
    @Source("css/WindowLayoutPanel.css")
    CssResource css();
    
  }
  
  private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

  /**
   * Returns the window layout panel css.
   */
  public CssResource css() {
    return m_bundle.css();
  }
}
