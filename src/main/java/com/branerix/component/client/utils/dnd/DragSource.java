package com.branerix.component.client.utils.dnd;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.user.client.ui.Widget;

/**
 * Interface for drag source.
 */
public interface DragSource {

    /**
     * Provides the widget which will enabled to be dragged.
     *
     * @return Widget or null if no dragging is allowed
     */
    Widget getDragWidget();

    /**
     * Provides the element which will displayed as drag image.
     *
     * @return Element or null if no dragging is allowed
     */
    Element getDragElement();

    /**
     * Actions which are performed when drag starts on source.
     *
     * @param event DomEvent which was fired.
     *
     * @return DragData
     */
    DragData<?> onDragStart(NativeEvent event);

    /**
     * Actions which are performed when drag ends on source.
     */
    void onDragEnd();
}
