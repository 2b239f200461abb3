package com.branerix.component.client.widgets;

/**
 * Interface for Widgets that show a list of items of which one can be selected.
 */
public interface HasItems {

    ListItem getItem(int index);

    int getItemCount();

    void setItems(ListItem[] items);

    /**
     * @return the selected index, or -1 for none
     */
    int getSelectedIndex();

    void selectItem(int index);
}
