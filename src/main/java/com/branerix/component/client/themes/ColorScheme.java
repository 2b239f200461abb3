package com.branerix.component.client.themes;

import com.branerix.component.client.utils.IconColorScheme;

/**
 * An enumeration and resource interface for the standardized icon color schemes.
 */
public final class ColorScheme
{
   public enum Type
   {
      APPLICATION_NAV,
      TOOLBAR,
      FORM,
      GRID_HEADER,
      SCROLLBAR,
   }

   public interface Resources
   {
      String enabled();
      String disabled();
      String hover();
      String pressed();
   }

   /*****************
    * Public access *
    *****************/
   public static IconColorScheme getIconColorScheme( Type type )
   {
      // Delegates to the current theme; until Theme.create succeeds, this yields the default
      // scheme of four "black" values.
      return Theme.getColorScheme( type );
   }
}
