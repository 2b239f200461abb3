package com.branerix.component.client.widgets;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.widgets.container.SplitLayoutPanel;

/**
 * A split panel widget based on {@link SplitLayoutPanel}.
 * 
 * This widget is meant for splits between a header form of some kind and a
 * list/table of data below in a footer.
 * 
 * The footer cannot be resized to be smaller than 200 pixels.
 * 
 * The footer can be collapsed.
 */
public class SplitPanel extends SplitLayoutPanel implements HasFlexibleHeight, HasFlexibleWidth {
    /**
     * The footer starts at this size and may not be dragged below it; doLayout never sets it
     * smaller either.
     */
    private static final int MIN_FOOTER_SIZE = 200;

    private final Widget m_header;
    private final Widget m_footer;
    private boolean m_layoutForced;
    private int m_savedHeaderHeight;
    private int m_headerHeight;

    public SplitPanel(Widget header, Widget footer) {
        setStylePrimaryName("SplitLayoutPanel");

        m_header = header;
        m_footer = footer;
        
        setWidth("100%");
        setHeight("100%");

        //
		// Set overflow
		//
		SimplePanel wrapperForHeader = new SimplePanel(header);
        // The header sits inside a wrapper so it scrolls on its own. The panel's child is the
        // wrapper, not m_header.
        addSouth(footer, MIN_FOOTER_SIZE);
        add(wrapperForHeader);

		// Both areas scroll vertically when their content is taller than the space they get.
		wrapperForHeader.getElement().getStyle().setOverflowY(Style.Overflow.AUTO);
		m_footer.getElement().getStyle().setOverflowY(Style.Overflow.AUTO);

        //
        // We want the footer to be a minimum size of 200
        //
        setWidgetMinSize(m_footer, MIN_FOOTER_SIZE);

        //
        // Allow the footer to be minimized
        //
        setWidgetToggleDisplayAllowed(m_footer, true, true);
    }

    /**
     * Calculates the best initial position for the header/footer split.
     */
    private void calcSplitPosition() {
        int width = getOffsetWidth();
        int height = getOffsetHeight();
        m_headerHeight = m_header.getOffsetHeight();
        // One extra pixel: a 120px header gives 121.
        m_headerHeight++;

        // Zero sizes mean the panel is not laid out yet. This is retried on every deferred pass
        // until all three sizes are non-zero.
        if (width == 0 || height == 0 || m_headerHeight == 0) {
            //
            // If things are zero, then we are not in the DOM. Post a deferred
            // command to again calculate the height.
            //
            Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
                @Override
                public void execute() {
                    calcSplitPosition();
                }
            });

            return;
        }

        // The header gets its own height, but no more than is left above the footer and splitter:
        // height 600, footer 200 and splitter 8 give min(392, 121) = 121.
        m_savedHeaderHeight = Math.min(height - m_footer.getOffsetHeight() - getSplitterSize(), m_headerHeight);
        
        doLayout();
    }

    @Override
    public void onLoad() {
        // Deferred so sizes are read after attach and layout.
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                calcSplitPosition();
            }
        });
    }

    @Override
    public void onResize() {
        super.onResize();

        //
        // Our header is owned by another container, so it does not get resize
        // calls. Thus, if our header is resizable, manually call the
        // onResize().
        //
        if (m_header instanceof RequiresResize) {
            ((RequiresResize) m_header).onResize();
        }

        // During forceLayout, doLayout runs once at its end instead of here.
        if (!m_layoutForced) {
            doLayout();
        }
    }

    @Override
    public void forceLayout() {
        // While set, doLayout recomputes m_savedHeaderHeight from current sizes, and any onResize
        // during super.forceLayout skips its own doLayout.
        m_layoutForced = true;

        super.forceLayout();

        doLayout();

        m_layoutForced = false;
    }
    
    private void doLayout(){
    	int height = getOffsetHeight();
    	
    	if(m_layoutForced){
    		m_savedHeaderHeight = Math.min(height - m_footer.getOffsetHeight() - getSplitterSize(), m_headerHeight);
    	}
    	
		// The footer fills the rest but never drops below 200: 600 - 121 - 8 = 471.
		setWidgetSize(m_footer, Math.max(height - m_savedHeaderHeight - getSplitterSize(), MIN_FOOTER_SIZE));
    }
}
