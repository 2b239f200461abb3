/*
 * Exposes one stylesheet for the shortcut help dialog through a GWT client bundle, created once
 * per instance and handed out unchanged by the css accessor.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.branerix.component.client.themes.Theme;

/**
 * Resources used by the ShortcutHelpDialog component.
 *
 */
public class ShortcutHelpDialogResources implements Theme.VoidResources {

  public interface ResourceBundle extends ClientBundle {

    @Source("css/ShortcutHelpDialog.css")
    CssResource css();
  }

  /**
   * GWT.create supplies the bundle implementation that GWT generates at compile time.
   */
  private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

  public CssResource css() {
    return m_bundle.css();
  }
}
