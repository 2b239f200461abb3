/*
 * Provides the warning header column icon from a generated ClientBundle; unlike the sibling
 * classes there is no stylesheet, and images() returns the bundle typed as
 * WarningHeaderColumn.Resources.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.widgets.grid.column.WarningHeaderColumn;

/**
 * Warning header column theme with one icon, exposed through images().
 */
public class WarningHeaderColumnResources implements Theme.Resources<WarningHeaderColumn.DefaultResources>
{
  private final ResourceBundle m_bundle = GWT.create( ResourceBundle.class );

  public WarningHeaderColumn.Resources images()
  {
    return m_bundle;
  }

  public interface ResourceBundle extends ClientBundle, WarningHeaderColumn.Resources
  {
    /**
     * The warning icon is mirrored in right-to-left locales because of flipRtl.
     */
    @Override
    @Source("images/grid/icn_warning.png")
    @ImageResource.ImageOptions(flipRtl = true)
    ImageResource warning();
  }
}
