/*
 * Wraps a GWT client bundle holding the tree stylesheet; each instance creates its bundle once and
 * returns its CSS resource on request.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.branerix.component.client.themes.Theme;

/**
 * Resources used by SimpleTree component.
 *
 */
public class SimpleTreeResources implements Theme.VoidResources {

  public interface ResourceBundle extends ClientBundle {

    /**
     * The path resolves relative to this interface's package.
     */
    @Source("css/SimpleTree.css")
    CssResource css();
  }

  private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

  public CssResource css() {
    return m_bundle.css();
  }
}
