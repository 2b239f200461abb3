package com.branerix.component.client.widgets;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.widgets.events.StateChangeEvent;

/**
 * Interface used by collapsible widgets.
 * 
 */
public interface IsCollapsible extends IsWidget
{

  /**
   * Expand/collapse the panel.
   * 
   * @param collapse true to collapse the panel.
   * @param animate animate the transition if available.
   */
  void setCollapsed(boolean collapse, boolean animate);

  /**
   * Test whether the panel is collapsed.
   * 
   * @return true if collapsed.
   */
  boolean isCollapsed();

  /**
   * Adds a {@link StateChangeEvent} handler to the widget.
   * 
   * @param handler the handler
   * @return returns the handler registration
   */
  HandlerRegistration addStateChangeHandler(StateChangeEvent.Handler handler);

  /**
   * Get the header widget
   * 
   * @return widget
   */
  Widget getHeaderWidget();

  /**
   * Get the content widget
   * 
   * @return widget
   */
  Widget getContentWidget();

}
