/*
 * Provides the field-set styling of the ux3 theme. GWT generates the client bundle at compile
 * time, and the class hands out that bundle's stylesheet. The bundle also declares a collapsed
 * icon and an expanded icon.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;

public class FieldSetResources implements Theme.VoidResources
{

   private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

   public CssResource css()
   {
      return m_bundle.css();
   }

   public interface ResourceBundle extends ClientBundle
   {
      @Source("css/FieldSet.css")
      CssResource css();

      /**
       * flipRtl makes GWT mirror this image horizontally when the page runs in a right-to-left
       * locale, and the same applies to the expanded icon.
       */
      @ImageResource.ImageOptions(flipRtl = true)
      @Source("images/fieldset/icn_collapsed.png")
      ImageResource icnCollapsed();

      @ImageResource.ImageOptions(flipRtl = true)
      @Source("images/fieldset/icn_expanded.png")
      ImageResource icnExpanded();
   }
}
