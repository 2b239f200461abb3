/*
 * Supplies ux3 menu styling and icons from a single compile-time generated bundle. images()
 * returns that bundle as Menu.Resources, and css() returns its stylesheet.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.widgets.menu.Menu;

public class MenuResources implements Theme.Resources<Menu.DefaultResources>
{

   private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

   public CssResource css()
   {
      return m_bundle.css();
   }

   public Menu.Resources images()
   {
      return m_bundle;
   }

   public interface ResourceBundle extends ClientBundle, Menu.Resources
   {
      @Source("css/Menu.css")
      CssResource css();
      
      /**
       * Every icon in this bundle carries flipRtl, so GWT mirrors each of them when the locale
       * reads right to left.
       */
      @Override
      @Source("images/menu/icn_submenu.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource icn_subMenu();

      @Source("images/menu/icn_radio.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource icn_radio();
      
      @Source("images/menu/icn_check.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource icn_check();

      /**
       * The three quick-flow icons, quick, advanced and disabled, each come from their own file
       * under images/menu.
       */
      @Override
      @Source("images/menu/icn_qflow-quick.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource icn_quickFlowQuick();
      
      @Override
      @Source("images/menu/icn_qflow-advanced.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource icn_quickFlowAdvanced();
      
      @Override
      @Source("images/menu/icn_qflow-disabled.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource icn_quickFlowDisabled();
   }
}
