/*
 * A tab panel that stacks its contents in a deck layout panel below a header holding the tab bar.
 * Showing a tab switches the deck and then calls onResize on the shown child if it supports
 * resizing. replaceTab swaps a tab's content widget in place by casting the contents back to the
 * nested deck subclass, so it depends on the panel the constructor passes to the base class.
 */
package com.branerix.component.client.widgets.container;

import com.google.gwt.uibinder.client.UiChild;
import com.google.gwt.user.client.ui.ComplexPanel;
import com.google.gwt.user.client.ui.DeckLayoutPanel;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.widgets.HasFlexibleHeight;
import com.branerix.component.client.widgets.HasFlexibleWidth;

public class TabLayoutPanel extends TabPanelBase<DeckLayoutPanel> implements HasFlexibleWidth, HasFlexibleHeight
{
    private static class FlexibleDeckLayoutPanel extends DeckLayoutPanel implements HasFlexibleWidth, HasFlexibleHeight
    {
        public void replaceWidget(int index, Widget w)
        {
            // Checked before removal, because afterwards the index no longer refers to this
            // widget.
            boolean wasVisible = getVisibleWidgetIndex() == index;
            remove(index);
            insert(w, index);
            // Only a replaced widget that was showing is re-shown, so replacing a hidden tab keeps
            // the current selection.
            if (wasVisible)
                showWidget(index);
        }
    }

    public TabLayoutPanel()
    {
        super(new FlexibleDeckLayoutPanel());
    }

    @UiChild
    public void addTab(Widget widget, String text)
    {
        add(widget, text);
    }

    @Override
    protected Panel createPanel(TabBar tabBar, ComplexPanel contents)
    {
        HeaderLayoutPanel panel = new HeaderLayoutPanel();
        panel.setHeaderWidget(tabBar);
        panel.setContentWidget(contents);
        return panel;
    }

    @Override
    protected void showWidget(ComplexPanel contents, int index)
    {
        ((DeckLayoutPanel)contents).showWidget(index);
        
        // notify child widget to resize itself
        Widget w = getWidget(index);
        // This runs after the deck switch, so the child lays itself out while it is the visible
        // widget.
        if (w instanceof RequiresResize)
            ((RequiresResize)w).onResize();
    }
    
    /**
     * Replaces the widget at the specified index with a new one.
     * @param index  The index that the widget needs to be replaced
     * @param w  The widget that replaces the original one
     */
    public void replaceTab(int index, Widget w)
    {
        ((FlexibleDeckLayoutPanel)getContents()).replaceWidget(index, w);
    }
}
