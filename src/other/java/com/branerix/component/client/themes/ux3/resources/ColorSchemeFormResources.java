/*
 * Gives the form color scheme one color, "white", for enabled, disabled, hover and pressed alike,
 * so a state change never alters the returned value.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.branerix.component.client.themes.ColorScheme;
import com.branerix.component.client.themes.Theme;

public class ColorSchemeFormResources implements ColorScheme.Resources, Theme.Resources<ColorScheme.FormResources>
{
  private static final String COLOR = "white";

  @Override
  public String enabled()
  {
    return COLOR;
  }

  @Override
  public String disabled()
  {
    return COLOR;
  }

  @Override
  public String hover()
  {
    return COLOR;
  }

  @Override
  public String pressed()
  {
    return COLOR;
  }
}
