package com.branerix.component.client.widgets.container;

import com.google.gwt.event.dom.client.HasFocusHandlers;
import com.google.gwt.event.logical.shared.HasBeforeSelectionHandlers;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.IndexedPanel;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.utils.dnd.DragData;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.focus.AbstractFocusManager;
import com.branerix.component.client.widgets.focus.FocusChain;
import com.branerix.component.client.widgets.focus.SimpleFocusChain;

/**
 * A panel of pages with one tab each. The panel takes focus through its tab bar and listens to the
 * selection of its own tabs.
 */
public interface IsTabPanel extends IsWidget, IndexedPanel.ForIsWidget, HasId, Focusable, HasFocusHandlers,
        HasBeforeSelectionHandlers<Integer>, HasSelectionHandlers<Integer>, SelectionHandler<Integer>, FocusChain {

    void add(IsWidget w, String text);

    void add(IsWidget w, String text, Widget titleWidget);

    /**
     * Index -1 appends.
     */
    void insert(IsWidget w, String text, Widget titleWidget, int beforeIndex);

    /**
     * Like the 4-argument insert; a non-null dragData lets the tab be dragged.
     */
    void insert(Widget child, String text, Widget titleWidget, DragData<?> dragData, int beforeIndex);

    String getWidgetText(Widget child);

    int getSelectedIndex();

    void selectTab(int index);

    void selectTab(int index, boolean fireEvents);

    void selectNextTab();

    void selectPreviousTab();

    void ensureVisible(int index);

    void hideTabs();

    boolean hasFocus();

    void attachFocusManager(AbstractFocusManager focusManager);

    SimpleFocusChain getFocusChain(int index);

    void setFocusChain(SimpleFocusChain chain, int index);
}
