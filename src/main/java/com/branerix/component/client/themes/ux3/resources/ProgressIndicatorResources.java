/*
 * Wraps a GWT-generated ClientBundle that holds the progress indicator stylesheet and bar image,
 * and css() delegates to that bundle field.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;

/**
 * Progress indicator theme: a stylesheet plus the bar image.
 */
public class ProgressIndicatorResources implements Theme.VoidResources 
{

   /**
    * The field is assigned once at construction and never reassigned, so every css() call reads
    * the same bundle.
    */
   private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

   public CssResource css()
   {
      return m_bundle.css();
   }

   public interface ResourceBundle extends ClientBundle
   {
      @Source("css/ProgressIndicator.css")
      CssResource css();

      /**
       * The bar image is mirrored in right-to-left locales.
       */
      @ImageResource.ImageOptions(flipRtl = true)
      @Source("images/progress/progress-bar.png")
      ImageResource progressBar();
   }
}
