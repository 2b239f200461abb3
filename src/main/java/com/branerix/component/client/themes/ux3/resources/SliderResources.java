/*
 * Supplies the slider stylesheet by creating a GWT client bundle when the object is built and
 * forwarding css calls to it.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.branerix.component.client.themes.Theme;

/**
 * Resources used by the Slider component.
 *
 */
public class SliderResources implements Theme.VoidResources  {

  public interface ResourceBundle extends ClientBundle {

    /**
     * Typed as plain CssResource, so callers get the stylesheet text and injection but no
     * class-name accessors.
     */
    @Source("css/Slider.css")
    CssResource css();
  }

  private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

  public CssResource css() {
    return m_bundle.css();
  }
}
