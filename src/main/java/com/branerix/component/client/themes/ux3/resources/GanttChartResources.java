/*
 * Provides the ux3 Gantt chart styling, where one generated stylesheet object serves both as the
 * CSS to apply and as the chart's source of properties.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.widgets.gantt.GanttChart;

public class GanttChartResources implements Theme.Resources<GanttChart.DefaultProperties>
{

   private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

   public CssResource css()
   {
      return m_bundle.css();
   }

   public GanttChart.Properties properties()
   {
      // Returns the same object as css(), because CustomCssResource extends GanttChart.Properties,
      // so the generated CSS object itself implements that interface.
      return m_bundle.css();
   }

   public interface ResourceBundle extends ClientBundle
   {
      @Source("css/GanttChart.css")
      CustomCssResource css();

      public interface CustomCssResource extends CssResource, GanttChart.Properties
      {
      }
   }
}
