package com.branerix.component.client.utils.dnd;

import com.google.gwt.event.dom.client.DragEnterEvent;
import com.google.gwt.event.dom.client.DragLeaveEvent;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.user.client.ui.Widget;

/**
 * Interface for drop target. The drag methods are called only for data whose type the target
 * allows.
 */
public interface DropTarget {

    /**
     * Provides the widget which accepts drops.
     *
     * @return Widget or null if no dropping is allowed
     */
    Widget getDropWidget();

    /**
     * @param type the type of the dragged data ("Files" for files from outside the page)
     */
    boolean isDropAllowed(String type);

    /**
     * Shows or hides the hint that tells the user this target accepts the dragged type.
     */
    void showDropHint(String type, boolean show);

    void onDragEnter(DragEnterEvent event, DragData<?> data);

    void onDragOver(DragOverEvent event, DragData<?> data);

    void onDragLeave(DragLeaveEvent event, DragData<?> data);

    void onDrop(DropEvent event, DragData<?> data);
}
