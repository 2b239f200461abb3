/*
 * Provides the ux3 picker image for a grid header column through a generated GWT bundle that
 * doubles as PickerHeaderColumn.Resources; this class declares no css() method.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.widgets.grid.column.PickerHeaderColumn;

public class PickerHeaderColumnResources implements Theme.Resources<PickerHeaderColumn.DefaultResources>
{
   
   private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);
   
   public PickerHeaderColumn.Resources images()
   {
      return m_bundle;
   }
   
   public interface ResourceBundle extends ClientBundle, PickerHeaderColumn.Resources
   {
      /**
       * The picker icon is mirrored horizontally in right-to-left locales.
       */
      @Override
      @Source("images/grid/icn_picker.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource picker();
   }
}
