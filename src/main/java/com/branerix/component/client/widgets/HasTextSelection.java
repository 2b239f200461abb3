package com.branerix.component.client.widgets;

/**
 * Interface for Widgets with a text cursor and a text selection.
 */
public interface HasTextSelection {

    int getCursorPos();

    void setCursorPos(int pos);

    String getSelectedText();

    int getSelectionLength();

    /**
     * @param pos the start of the selection
     * @param length the number of characters selected
     */
    void setSelectionRange(int pos, int length);

    void selectAll();
}
