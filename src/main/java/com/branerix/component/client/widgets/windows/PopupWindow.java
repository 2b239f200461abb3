/*
 * Shows a popup above the page, either centred in the browser viewport, at a fixed offset from a
 * widget, or as a tooltip beside a widget or the mouse position. Each show method passes a
 * position callback that receives the popup's measured size and then sets its position. The
 * tooltip builds a title, an arrow image and the content, and keeps the popup inside a 10-pixel
 * viewport margin. When it does not fit horizontally, it flips to the other side of the target and
 * turns the arrow to match.
 */
package com.branerix.component.client.widgets.windows;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.MouseEvent;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.themes.ThemedResources;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.Label;
import com.branerix.component.client.widgets.PopupPanelEx;
import com.branerix.component.client.widgets.container.FlowLayoutPanel;

public class PopupWindow extends PopupPanelEx implements HasId
{
    private static final String STYLENAME = "PopupWindow";

    public static interface Resources
    {
	ImageResource arrowLeft();

	ImageResource arrowRight();
    }

    public static interface DefaultResources extends Resources, ThemedResources
    {
    }

    /**
     * Deferred binding supplies the arrow images shared by all instances.
     */
    private static final Resources DEFAULT_RESOURCES = GWT.create(DefaultResources.class);

    public PopupWindow()
    {
	this(false);
    }

    public PopupWindow(boolean autoHide)
    {
	super(autoHide, false);

	setStylePrimaryName(STYLENAME);

	// The highest int z-index, so it stacks over positioned elements with a lower z-index.
	getElement().getStyle().setZIndex(Integer.MAX_VALUE);
    }

    @Override
    public String getId()
    {
	return getElement().getId();
    }

    @Override
    public void setId(String id)
    {
	getElement().setId(id);
    }

    public void showCenter()
    {
	setPopupPositionAndShow(new PopupPanel.PositionCallback()
	{
	    public void setPosition(int offsetWidth, int offsetHeight)
	    {
		// Integer halves of the leftover space, e.g. a 1000-pixel viewport and a 300-pixel popup
		// give left 350.
		int left = (Window.getClientWidth() - offsetWidth) / 2;
		int top = (Window.getClientHeight() - offsetHeight) / 2;

		setPopupPosition(left, top);
	    }
	});
	show();
    }
    
    public final void showRelativeTo(final UIObject target, final int offsetLeft, final int offsetTop)
    {
	setPopupPositionAndShow(new PopupPanel.PositionCallback()
	{
	    public void setPosition(int offsetWidth, int offsetHeight)
	    {
		int targetLeft = target.getAbsoluteLeft();
		int targetTop = target.getAbsoluteTop();
		
		// Offsets are added to the target's page position, e.g. an offsetTop equal to the target's
		// height puts the popup just below it.
		int left = targetLeft + offsetLeft;
		int top = targetTop + offsetTop;

		setPopupPosition(left, top);
	    }
	});
	show();
    }

    public final void showTooltip(final MouseEvent<?> event, String title, Widget content, final boolean rightOfTarget)
    {
	// The event's client coordinates stand in for the target's position.
	showTooltip(null, event, title, content, rightOfTarget);
    }

    public final void showTooltip(final UIObject target, String title, Widget content, final boolean rightOfTarget)
    {
	showTooltip(target, null, title, content, rightOfTarget);
    }

    private final void showTooltip(final UIObject target, final MouseEvent<?> event, String title, Widget content, final boolean rightOfTarget)
    {
	FlowLayoutPanel panel = new FlowLayoutPanel();

	// Title
		
	SimplePanel header = new SimplePanel();
	header.setStylePrimaryName("PopupWindowTitleBar");
	header.add(new Label(title));
	panel.add(header);
	
	// Arrow
	
	final Image arrow = new Image();
	
	// A popup to the right of its target shows the left-pointing arrow, and the reverse.
	if (rightOfTarget)
	{
	    ImageResource arrowRes = DEFAULT_RESOURCES.arrowLeft();
	    arrow.setUrl(arrowRes.getSafeUri());
	}
	else
	{
	    ImageResource arrowRes = DEFAULT_RESOURCES.arrowRight();
	    arrow.setUrl(arrowRes.getSafeUri());
	}
	panel.add(arrow);

	// Content
	
	SimplePanel footer = new SimplePanel();
	footer.setStylePrimaryName("PopupWindowContent");
	footer.add(content);
	panel.add(footer);

	// Set widget

	setWidget(panel);
	
	// Show popup window

	final boolean[] atRightOfTarget = new boolean[] {rightOfTarget};
	// One-element arrays give the callback state that can change across its recursive calls, since
	// the anonymous class can only capture final locals.
	final int[] swapped = new int[]{0};
	final Image[] arrowImage = new Image[]{arrow};
	setPopupPositionAndShow(new PopupPanel.PositionCallback()
	{
	    public void setPosition(int offsetWidth, int offsetHeight)
	    {
		int targetLeft = target != null ? target.getAbsoluteLeft() : event.getClientX();
		int targetTop = target != null ? target.getAbsoluteTop() : event.getClientY();
		// With a widget the popup is centred on its vertical middle; with a mouse event it is
		// centred on the pointer's y.
		int targetVertMiddle = target != null ? targetTop + (int)(.5 * target.getOffsetHeight()) : targetTop;

		arrowImage[0].getElement().getStyle().setPosition(Style.Position.ABSOLUTE);
		
		int margin = 10;
		// Centre vertically, then clamp into the margin; dy records the shift so the arrow still
		// points at the target. E.g. with middle 50 and height 200, top -50 becomes 10, dy is -60,
		// and the arrow top is 100 - 9 - 60 = 31.
		int top = targetVertMiddle - (int)(.5 * offsetHeight);
		int dy = 0;
		if(top < margin)
		{
		    dy = top - margin;
		    top = margin;
		}
		else if (top + offsetHeight > Window.getClientHeight() - margin)
		{
		    dy = top + offsetHeight - Window.getClientHeight() + margin;
		    top = Window.getClientHeight() - offsetHeight - margin;
		}

		int left;
		
		if(atRightOfTarget[0])
		{
		    // A 20-pixel gap beyond the target's right edge, or beyond the pointer.
		    left = target != null ? targetLeft + target.getOffsetWidth() + 20 : targetLeft + 20;
		    arrowImage[0].getElement().getStyle().setLeft(-8, Style.Unit.PX);
		    arrowImage[0].getElement().getStyle().setTop((int)(.5 * offsetHeight) - 9 + dy, Style.Unit.PX);
		}
		else
		{
		    // Left placement ends 20 pixels before the target's left edge or the pointer.
		    left = targetLeft - offsetWidth - 20;
		    arrowImage[0].getElement().getStyle().setRight(-8, Style.Unit.PX);
		    arrowImage[0].getElement().getStyle().setTop((int)(.5 * offsetHeight) - 9 + dy, Style.Unit.PX);
		}
		
		boolean swap = false;
		
		// Clamping into the margin requests a flip, but only on the first two attempts, so the
		// layout cannot recurse without end. E.g. viewport 1000, target at 800 with width 100,
		// popup 200: the right side gives 920, which overflows 990, so it flips to 800 - 200 - 20
		// = 580.
		if(left + offsetWidth > Window.getClientWidth() - margin)
		{
		    left = Window.getClientWidth() - offsetWidth - margin;
		    if(swapped[0] < 2)
		    {
			swap = true;
		    }
		}
		if(left < margin)
		{
		    left = margin;
		    if(swapped[0] < 2)
		    {
			swap = true;
		    }
		}

		if(swap)
		{
		    // Flip to the other side of the target and lay out again
		    swapped[0]++;
		    
		    atRightOfTarget[0] = !atRightOfTarget[0];
		    // Both offsets are cleared so the arrow is not pinned to both sides after the flip.
		    arrowImage[0].getElement().getStyle().clearLeft();
		    arrowImage[0].getElement().getStyle().clearRight();
		    if (atRightOfTarget[0])
		    {
			ImageResource arrowRes = DEFAULT_RESOURCES.arrowLeft();
			arrowImage[0].setUrl(arrowRes.getSafeUri());
		    }
		    else
		    {
			ImageResource arrowRes = DEFAULT_RESOURCES.arrowRight();
			arrowImage[0].setUrl(arrowRes.getSafeUri());
		    }
		    // Recomputes for the other side with the same measured size.
		    setPosition(offsetWidth, offsetHeight);
		}
		else
		{
		    setPopupPosition(left, top);
		}
	    }
	});
    }
}
