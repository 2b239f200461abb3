/*
 * Supplies ux3 image field styling along with its browse, delete and processing icons. All of them
 * come from one generated GWT bundle, which images() returns as ImageField.Resources.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.widgets.ImageField;

public class ImageFieldResources implements Theme.Resources<ImageField.DefaultResources>
{
   private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

   @Override
   public CssResource css()
   {
      return m_bundle.css();
   }

   @Override
   public ImageField.Resources images()
   {
      return m_bundle;
   }

   public interface ResourceBundle extends ClientBundle, ImageField.Resources
   {
      @Source("css/ImageField.css")
      CssResource css();

      @Source("images/image/icn_browse.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource icnBrowse();

      @Source("images/image/icn_delete.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource icnDelete();

      /**
       * This reuses the images/core processing animation that the loading indicator bundle also
       * points to, and requests it mirrored in right-to-left locales.
       */
      @Source("images/core/icn_processing.gif")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource icnProcessing();
   }

}
