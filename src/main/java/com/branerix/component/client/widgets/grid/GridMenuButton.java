package com.branerix.component.client.widgets.grid;

import com.branerix.component.client.widgets.MenuButton;

/**
 * The small icon button of the grid and of the filter controls that opens a menu (grid menu,
 * filter menu, filter operators). {@link #onClick()} opens the menu as a click does.
 */
public class GridMenuButton extends MenuButton {
  private static final String STYLENAME = "GridMenuButton";

  public GridMenuButton() {
    addStyleName(STYLENAME);
  }
}
