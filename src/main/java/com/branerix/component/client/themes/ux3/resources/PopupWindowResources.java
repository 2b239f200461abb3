/*
 * Supplies the PopupWindow theme with a GWT client bundle holding one stylesheet and two arrow
 * images, served through css() and images().
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.widgets.windows.PopupWindow;

public class PopupWindowResources implements Theme.Resources<PopupWindow.DefaultResources>
{
   private final ResourceBundle m_bundle;

   public PopupWindowResources()
   {
      // GWT.create builds the bundle once per instance, and both accessors reuse it.
      m_bundle = GWT.create(ResourceBundle.class);
   }

   public CssResource css()
   {
      return m_bundle.css();
   }

   /** {@inheritDoc} */
   public PopupWindow.Resources images()
   {
      // The bundle itself is returned because ResourceBundle extends PopupWindow.Resources.
      return m_bundle;
   }

   public static interface ResourceBundle extends ClientBundle, PopupWindow.Resources
   {
      @Source("css/PopupWindow.css")
      public CssResource css();

      @Source("images/popupwindow/tooltiparrow-right.png")
      public ImageResource arrowRight();

      @Source("images/popupwindow/tooltiparrow-left.png")
      public ImageResource arrowLeft();
   }
}
