/*
 * Holds a GWT client bundle for the split button stylesheet and returns its CSS resource, with the
 * bundle built once in the field initializer.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.branerix.component.client.themes.Theme;

/**
 * Resources used by SplitButton component
 *
 */
public class SplitButtonResources implements Theme.VoidResources {

  public interface ResourceBundle extends ClientBundle {

    @Source("css/SplitButton.css")
    CssResource css();
  }

  private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

  /**
   * Only returns the resource and does not inject it into the page.
   */
  public CssResource css() {
    return m_bundle.css();
  }
}
