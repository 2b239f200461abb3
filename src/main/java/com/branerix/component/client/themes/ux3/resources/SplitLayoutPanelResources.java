/*
 * Provides the split layout panel stylesheet through a GWT client bundle that GWT generates at
 * compile time and this class creates once per object.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.branerix.component.client.themes.Theme;

/**
 * Resources used by SplitLayoutPanel component.
 *
 */
public class SplitLayoutPanelResources implements Theme.VoidResources {

  public interface ResourceBundle extends ClientBundle {

    @Source("css/SplitLayoutPanel.css")
    CssResource css();
  }

  private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

  /**
   * Does not inject the stylesheet; calling ensureInjected on the result adds it to the page.
   */
  public CssResource css() {
    return m_bundle.css();
  }
}
