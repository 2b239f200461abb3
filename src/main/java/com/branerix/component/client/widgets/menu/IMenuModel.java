package com.branerix.component.client.widgets.menu;

import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.branerix.component.client.shortcut.ShortcutKey;
import com.branerix.component.client.widgets.Accelerator;
import com.branerix.component.client.widgets.Checkbox;
import com.branerix.component.client.widgets.events.StateChangeEvent;
import com.branerix.component.shared.QuickFlowState;
import com.branerix.component.shared.VisualState;

public interface IMenuModel extends HasEnabled {

  /**
   * The kind of entry; only SUBMENU entries are expected to have children.
   */
  public enum Type {
    COMMAND, SUBMENU, SEPARATOR;
  }

  /**
   * Returns the number of entries in this {@link IMenuModel}.
   */
  int getItemCount();

  /**
   * Returns the number of enabled entries in this {@link IMenuModel}.
   */
  int getEnabledItemCount();

  /**
   * This interface represents a single {@link IMenuModel} entry.
   */
  public interface MenuItem {
    Type getType();

    String getId();

    ImageResource getImage();

    Checkbox.State getChecked();

    boolean isBold();

    String getText();

    Accelerator getAccelerator();

    ShortcutKey getShortcutKey();

    QuickFlowState getQuickFlowState();

    Command getCommand();

    Command getQuickFlowCommand();

    /**
     * Returns the visual state of this entry.
     */
    VisualState getVisualState();
    
    boolean isRadioItem();

    /**
     * Children come through the callback rather than as a return value, so callers must not assume
     * they arrive before this returns.
     */
    void getChildren(AsyncCallback<IMenuModel> callback);

    /**
     * Notifies listeners when this single entry changes state.
     */
    HandlerRegistration addStateChangeHandler(StateChangeEvent.Handler handler);

    /**
     * Gives this entry its own context menu, separate from the menu it belongs to.
     */
    void setContextMenu(Menu contextMenu);

    Menu getContextMenu();
  }

  /**
   * Returns a menu item by index.
   * 
   * @param index the index
   * @return the item
   */
  MenuItem getItem(int index);

  /**
   * Notifies listeners of state changes on the model as a whole, not on one entry.
   */
  HandlerRegistration addStateChangeHandler(StateChangeEvent.Handler handler);
}
