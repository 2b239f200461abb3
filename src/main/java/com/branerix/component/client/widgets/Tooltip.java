/*
 * Shows a popup panel next to a widget once the mouse rests on it, and hides it on click,
 * mouse-out, drag start or after a fixed time. Each widget's Tooltip is stored as a property
 * object on the widget's element, so the static setters and getTooltip find or create it there.
 * The constructor binds mouse-move, click and mouse-out handlers, which unbind removes again. A
 * mouse move records the shared pointer position and restarts the show timer, whose run calls
 * show; show cancels whichever tooltip is active, builds the Panel on first use, places it through
 * position and fades it in. A static forced flag set by showTooltip makes cancel and the show
 * timer do nothing until hideTooltip clears it.
 */
package com.branerix.component.client.widgets;

import com.google.gwt.animation.client.Animation;
import com.google.gwt.aria.client.Roles;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DragStartEvent;
import com.google.gwt.event.dom.client.DragStartHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.utils.AccessibilityUtils;

import java.util.ArrayList;
import java.util.Date;

public class Tooltip implements MouseMoveHandler
{
	/**
	 * Key under which the owning Tooltip is stored on the widget's DOM element; getTooltip reads
	 * it, and setTooltipWidget writes or clears it.
	 */
	private static final String PROPERTY_NAME = "userdata.tooltip";

	/**
	 * For search purposes, methods with name {@link #setStaticAria()}, {@link #updateDynamicAria()} are aria-relevant 
	 */

	private static final class SimpleTextWidget extends HTML
	{
		/**
		 * Keeps the raw, unescaped text, which getText returns and the aria label uses.
		 */
		private String m_text = "";

		public void setText(String a_text)
		{
			m_text = a_text;
			// Existing <br> tags become newlines before escaping so they survive it. For example,
			// "a<br><b>" becomes "a\n<b>", then "a\n&lt;b&gt;", then "a<br>&lt;b&gt;". Literal
			// newlines in the input also end up as <br>.
			String text = a_text.replaceAll("<br>", "\n");
			text = SafeHtmlUtils.htmlEscape(text);
			text = text.replaceAll("\n", "<br>");

			setHTML(text);
		}

		public String getText()
		{
			return m_text;
		}
	}

	/* Animation class implements fade in and fade out animation for the tooltip panel 
	 */
	private static class FadeAnimation extends Animation
	{
		/**
		 * Start the animation from 0 to 100 of an element by default
		 */
		private double startOpacity = 0.0;
		private double endOpacity = 1.0;

		private Panel m_target = null;

		/**
		 * Fades between any two opacities: hide passes 1.0 to 0.0 and show passes 0.0 to 1.0, each
		 * run over 500 ms.
		 */
		public FadeAnimation(double a_startValue, double a_endValue, Panel a_panel)
		{
			m_target = a_panel;
			startOpacity = a_startValue;
			endOpacity = a_endValue;
		}

		@Override
	  protected void onUpdate(double progress) 
		{
	    // Get the current opacity precentage and convert its value for the Element's Opacity Style 
	  	double opacity = getFade(progress);  	
	  	
	  	// Apply the new opacity value
	  	m_target.getElement().getStyle().setOpacity(opacity);
	  }

		/** Take the current percent to calculate the new opacity */
		private double getFade(double progress)
		{
			// Linear interpolation: for a fade from 1.0 to 0.0 at progress 0.25 the opacity is 1.0
			// - (1.0 * 0.25) = 0.75.
			double newOpacity = startOpacity - ((startOpacity - endOpacity)*progress);
			return newOpacity;
		}
	}

	/**
	 * Popup whose FlowPanel holds the pointer arrow at index 0 and the content at index 1, an
	 * order that update relies on. As an inner class it reads the outer Tooltip's m_widget and
	 * m_panel.
	 */
	private final class Panel extends PopupPanelEx
	{
		private static final String STYLENAME = "Tooltip";
		private PointerArrow m_arrow;
		private FlowPanel m_flowPanel = new FlowPanel();
		
		@Override
		public void hide()
		{
			/* Fade-out animation for the Tooltip Panel */
			FadeAnimation fadeAnimation = new FadeAnimation(1.0, 0.0, m_panel);			
			// The real hide waits the same 500 ms that the fade-out lasts, so the panel stays
			// attached until it is fully transparent.
			fadeAnimation.run(500);
			/* Start the Hide Function of the Panel when the Animation is finished */			
			Timer hideTooltip = new Timer() 
			{							
				@Override
				public void run() 
				{
					 // Panel.super bypasses this override, which would otherwise start another
					 // fade and another timer.
					 Panel.super.hide();					
				}
			};			
			hideTooltip.schedule(500);			
		}	
		
		public void update()
		{
			// Index 1 is the old content; the arrow at index 0 stays in place, and appending puts
			// the new content back at index 1.
			m_flowPanel.remove(1);
			m_flowPanel.add(Tooltip.this.m_tooltipWidget);
			Tooltip.this.updateDynamicAria();
		}

		public Panel(Widget tooltipWidget)
		{
			super(false, false);

			m_arrow = new PointerArrow();
			m_flowPanel.add(m_arrow);

			add(m_flowPanel);
			m_flowPanel.add(tooltipWidget);
			
			setStylePrimaryName(STYLENAME);
			
			// The maximum z-index draws the tooltip above content with any lower z-index.
			getElement().getStyle().setZIndex(Integer.MAX_VALUE);
			String id = "tooltip";
			// A widget with an id, such as a TriggerInputField with id "x", gives the panel the id
			// "x-tooltip"; otherwise the id is plain "tooltip".
			if (m_widget instanceof HasId)
			{
				id = ((HasId)m_widget).getId() + "-" + id;
			}
			getElement().setId(id);
		}

		private final class PointerArrow extends Widget
		{
			private PointerArrow()
			{
				setElement(Document.get().createDivElement());
				setStyleName("PointerArrow");
			}
		}

		/**
		 * ontop is true when the panel sits below the widget, so the arrow is on its top edge;
		 * pointerx is the arrow's target x relative to the panel, and the arrow's left edge is set
		 * 10 px before it.
		 */
		public void placeArrow(int offsetWidth, int offsetHeight, int pointerx, boolean ontop)
		{
			m_arrow.setStyleDependentName("top", ontop);
		  m_arrow.setStyleDependentName("bottom", !ontop);
			
			m_arrow.getElement().getStyle().setLeft(pointerx - 10, Style.Unit.PX);
			// Moves the panel 2 px up when it sits above the widget and 2 px down when it sits
			// below.
			if (!ontop)
			{
				getElement().getStyle().setMarginTop(-2, Style.Unit.PX);
			} else
			if (ontop)
			{
				getElement().getStyle().setMarginTop(2, Style.Unit.PX);
			}
		}
	}

	/**
	 * Show delay in ms. The static block sets it to 1000, and setTooltipDelay turns negative
	 * values into 0.
	 */
	private static int s_tooltipShowDelay;
	public static void setTooltipDelay(int a_delay)
	{
		s_tooltipShowDelay = Math.max(0, a_delay);
	}
	
	static
	{
		setTooltipDelay(1000);
	}

	/**
	 * Time in ms the panel stays up before the hide timer cancels it; show schedules that timer
	 * only when the value is above 0.
	 */
	private static int s_tooltipHideDelay = 5000;
	private Timer m_showTimer = new Timer()
	{
		public void run()
		{
			// While a tooltip is forced by showTooltip, showing on hover is suppressed.
			if(s_forcedTooltip)
				return;
			
			long time = new Date().getTime();
			
			// Skips showing soon after a drag: with the default delay of 1000 ms, a drag start at
			// time t suppresses a timer that fires at t + 600, but not one that fires at t + 1000.
			if((time - s_lastDraggedTime) < Tooltip.s_tooltipShowDelay)
			{
				return;
			}				
				
			show(true);
		}
	};
	
	/**
	 * Set by showTooltip and cleared by hideTooltip. While it is true, cancel returns at once, so
	 * mouse-out, click and the hide timer leave the panel shown.
	 */
	private static boolean s_forcedTooltip = false;
	/**
	 * Time in ms of the last drag start seen on the root panel.
	 */
	private static long s_lastDraggedTime;
	/**
	 * Makes sure the root drag-start handler is added once for all tooltips.
	 */
	private static boolean s_dragHandlerAdded = false;
	
	/**
	 * Shows the tooltip panel
	 * @param a_check whether the mouse must be over the widget
	 */
	private void show(boolean a_check)
	{
		
		// Needs content and no temporary hide; a_check false, as passed by showTooltip, skips the
		// pointer test.
		if( (isMouseOverWidget() || !a_check) && (m_tooltipWidget != null && !m_tempHidden) )
		{
			Tooltip activeTooltip = getActiveTooltip();
			// cancel active tooltip
			if (activeTooltip != null)
			{
				// A forced show still replaces the tooltip that is currently visible.
				boolean forced = s_forcedTooltip;
				// cancel returns early while the forced flag is set, so the flag is cleared around
				// the call and then restored.
				s_forcedTooltip = false;
				activeTooltip.cancel();
				s_forcedTooltip = forced;
			}
			
			setActiveTooltip(this);

			// The panel is built on the first show only; later content changes reach it through
			// Panel.update.
			if (m_panel == null)
			{
				m_panel = new Panel(m_tooltipWidget);
				// updateDynamicAria reads m_panel, so it can run only after the panel has been
				// built.
				updateDynamicAria();
			}
			
			setStaticAria();
			
			// The callback gets the panel's measured size before the panel becomes visible, so
			// position can centre it.
			m_panel.setPopupPositionAndShow(new PopupPanel.PositionCallback()
			{
				public void setPosition(int offsetWidth, int offsetHeight)
				{
					position(m_widget, m_panel, offsetWidth, offsetHeight);	
				
					/* Fade-In animation for the Tooltip Panel */
					FadeAnimation fadeAnimation = new FadeAnimation(0.0, 1.0, m_panel);			
					fadeAnimation.run(500);
				}
			});

			// Scheduling restarts the hide timer on each show; in forced mode the cancel it
			// triggers does nothing.
			if (s_tooltipHideDelay > 0)
				m_hideTimer.schedule(s_tooltipHideDelay);
		}
	}

	/**
	 * Needs m_panel to exist; show calls this only after the panel has been built.
	 */
	public void setStaticAria()
	{
		if(!AccessibilityUtils.getAriaEnabled())
			return; 
		Roles.getTooltipRole().set(m_panel.getElement()); 
	}
	
	public void updateDynamicAria()
	{
		if(!AccessibilityUtils.getAriaEnabled())
			return; 
		
		// Only plain-text content gets a label, for example text "Save" gives "Tooltip Save";
		// other widgets leave any earlier label as it is.
		if(m_tooltipWidget instanceof SimpleTextWidget) {
		  Roles.getTooltipRole().setAriaLabelProperty(m_panel.getElement(), "Tooltip " + getText());
	  }
	}
	
	private Timer m_hideTimer = new Timer()
	{
		public void run()
		{
			Tooltip.this.cancel();
		}
	};

	private final Widget m_widget;
	private Panel m_panel = null;

	/**
	 * Last pointer position in client (viewport) coordinates, shared by all tooltips; it is -1
	 * before any move.
	 */
	private static int s_mouseX = -1;
	private static int s_mouseY = -1;

	/**
	 * Content shown in the panel; while it is null, show does nothing.
	 */
	private Widget m_tooltipWidget = null;

	private ArrayList<HandlerRegistration> m_handlers = new ArrayList<HandlerRegistration>();

	/**
	 * While true, show does nothing; a panel that is already visible is not hidden by it.
	 */
	private boolean m_tempHidden = false;
	
	/**
	 * The tooltip most recently shown, cleared by its own cancel; show cancels it before showing
	 * another.
	 */
	private static Tooltip s_activeTooltip = null;
	
	private synchronized static void setActiveTooltip(Tooltip a_tooltip)
	{
		s_activeTooltip = a_tooltip;
	}
	
	private synchronized static Tooltip getActiveTooltip()
	{
		return s_activeTooltip;
	}
	
	public static Tooltip showTooltip(Widget a_widget)
	{
		// When a forced tooltip is already in place, returns this widget's tooltip without showing
		// it.
		if(s_forcedTooltip)
		{
			return getTooltip(a_widget);
		}
		
		s_forcedTooltip = true;
		final Tooltip tooltip = getTooltip(a_widget);

		if (tooltip != null && (tooltip.m_panel == null || !tooltip.m_panel.isShowing()))
		{
			// The show is deferred until the current event handling has finished, and show(false)
			// ignores the pointer position.
			Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand()
			{
				public void execute()
				{
					tooltip.show(false);
				}
			});
		}
		
		return tooltip;
	}
	
	public static void hideTooltip()
	{
		// Clears the forced flag before cancelling, because cancel returns early while the flag is
		// set.
		s_forcedTooltip = false;
		
		Tooltip tooltip = getActiveTooltip();
	
		if (tooltip != null)
		{
			tooltip.cancel();		
		}
	}

	public static Widget getWidgetActiveTooltip()
	{
		Tooltip tooltip = getActiveTooltip();

		if(tooltip == null)
			return null;
		
		return tooltip.m_widget;
	}
			
	/**
	 * Returns null for a widget that never got a tooltip or whose tooltip was removed.
	 */
	public static Tooltip getTooltip(Widget a_widget)
	{
		Element element = a_widget.getElement();
		Tooltip info = null;
		
		Object object = element.getPropertyObject(PROPERTY_NAME);
		
		if (object != null)
		{
			assert (object instanceof Tooltip);
			info = (Tooltip)object;
		}
		
		return info;
	}
	
	public static void setTooltipWidget(Widget a_widget, Widget a_tooltip)
	{
		if(!s_dragHandlerAdded)
		{
			s_dragHandlerAdded = true;
			
			// A drag start anywhere in the root panel records its time, which the show timer
			// checks, and hides the active tooltip.
			Widget container = RootPanel.get();
			
			container.addDomHandler(new DragStartHandler()
			{
				public void onDragStart(DragStartEvent a_event)
				{
					s_lastDraggedTime = new Date().getTime();
					hideTooltip();
				}
			}, DragStartEvent.getType());
		}
		
		Tooltip info = getTooltip(a_widget);
		Element element = a_widget.getElement();

		// A null a_tooltip unbinds the existing Tooltip and removes it from the element. Otherwise
		// the Tooltip is created on first use and then gets the new content.
		if (a_tooltip == null)
		{
			if (info != null)
			{
				info.unbind();
			}
			element.setPropertyObject(PROPERTY_NAME, null);
			return;
		}

		if (info == null)
		{
			info = new Tooltip(a_widget);
			element.setPropertyObject(PROPERTY_NAME, info);
		}

		info.setTooltipWidget(a_tooltip);
	}

	public static void setTooltip(Widget a_widget, String a_text)
	{
		// Null or empty text removes the tooltip. Otherwise setTooltipWidget creates the Tooltip,
		// after which setText replaces its content with a SimpleTextWidget that holds the text.
		if (a_text != null && !a_text.isEmpty())
		{
			SimpleTextWidget w = new SimpleTextWidget();
			setTooltipWidget(a_widget, w);
			Tooltip tooltip = getTooltip(a_widget);
			tooltip.setText(a_text);

			a_widget.getElement().setAttribute("aria-label", a_text); // enables screen reader for tooltips
		} else
		{
			setTooltipWidget(a_widget, null);
		}
	}

	private final boolean isMouseOverWidget()
	{
		// Absolute position minus page scroll gives viewport coordinates, the same space as
		// clientX and clientY. For example, a widget at absolute top 900 on a page scrolled by 600
		// starts at client y 300.
		int left = m_widget.getAbsoluteLeft() - Window.getScrollLeft();
		int top = m_widget.getAbsoluteTop() - Window.getScrollTop();
		int right = left + m_widget.getOffsetWidth();
		int bottom = top + m_widget.getOffsetHeight();

		// Right and bottom edges are excluded, so a 100 px wide widget at left 0 covers x 0 to 99.
		return (s_mouseX >= left) && (s_mouseX < right) && (s_mouseY >= top) && (s_mouseY < bottom);
	}

	public void onMouseMove(MouseMoveEvent a_event)
	{
		// A move that reports the same position as the last one is ignored, so it does not restart
		// the delay.
		if (s_mouseX != a_event.getClientX() || s_mouseY != a_event.getClientY())
		{
			storeLastKnownMousePosition(a_event.getClientX(), a_event.getClientY());

			if (isMouseOverWidget() && (m_panel == null || !m_panel.isShowing()))
			{
				if(s_tooltipShowDelay > 0)
				{
					// Scheduling again cancels the earlier schedule, so the tooltip appears only
					// after the pointer has rested for the full delay.
					m_showTimer.schedule(s_tooltipShowDelay);
				}
				else 
				{
					// With a delay of 0 the timer body runs at once, still subject to its forced
					// and drag checks.
					m_showTimer.run();
				}
			}
		}
	}

	private static void storeLastKnownMousePosition(int a_clientX, int a_clientY)
	{
		s_mouseX = a_clientX;
		s_mouseY = a_clientY;
	}

	private void cancel()
	{
		if(s_forcedTooltip)
			return;
		
		// hide starts the fade-out; the panel object is kept and reused by the next show.
		if (m_panel != null && m_panel.isShowing())
		{
			m_panel.hide();
		}
		m_showTimer.cancel();
		m_hideTimer.cancel();
		
		// The active slot is cleared only if it still points at this tooltip, so cancelling an
		// inactive tooltip leaves the active one recorded.
		Tooltip activeTooltip = getActiveTooltip();
		
		// cancel active tooltip
		if (activeTooltip == this)
			setActiveTooltip(null);
	}

	private void unbind()
	{
		cancel();
		for (HandlerRegistration reg : m_handlers)
		{
			reg.removeHandler();
		}
		m_handlers.clear();
	}

	private static boolean notEmpty(String a_text)
	{
		if (a_text != null && !a_text.equals(""))
		{
			return true;
		}
		return false;
	}

	private static boolean hasOverflow(Widget a_widget)
	{

		// Looks only at the inline overflow, overflow-x and overflow-y styles; a null widget or
		// element gives false.
		if (a_widget != null && a_widget.getElement() != null)
		{
			if (notEmpty(a_widget.getElement().getStyle().getOverflow()))
			{
				return true;
			} else if (notEmpty(a_widget.getElement().getStyle().getOverflowX()))
			{
				return true;
			} else if (notEmpty(a_widget.getElement().getStyle().getOverflowY()))
			{
				return true;
			}
		}
		return false;

	}

	private static void position(final Widget a_widget, final Panel a_panel, final int a_offsetWidth, final int a_offsetHeight)
	{
		
		// Centres the panel 10 px below the widget, flips it above when it would pass the window
		// bottom, keeps it 5 px inside the window sideways, and points the arrow at the visible
		// centre of the widget.
		assert (a_panel != null);
		// position tooltip under the widget
		int offsetWidth = a_offsetWidth;
		int offsetHeight = a_offsetHeight;
		int widgetLeft = a_widget.getAbsoluteLeft(); // x
		int widgetTop = a_widget.getAbsoluteTop(); // y
		int widgetWidth = a_widget.getOffsetWidth(); // width
		int widgetHeight = a_widget.getOffsetHeight(); // height

		int windowRight = Window.getClientWidth() + Window.getScrollLeft();
		int windowLeft = Window.getScrollLeft();

		int windowBottom = Window.getScrollTop() + Window.getClientHeight();

		// Correct if widget is truncated by some ScrollPanel or similar
		// find parent widget with scrollbar

		int visibleWidth = widgetWidth;
		int visibleHeight = widgetHeight;

		Widget parent = a_widget;
		Widget scrollPanel = null;

		// Walks up to the first parent with an inline overflow style and takes its client size as
		// the visible area; the loop ends when getParent returns null.
		while (parent != null)
		{
			parent = parent.getParent();
			if (hasOverflow(parent))
			{
				visibleWidth = parent.getElement().getClientWidth();
				visibleHeight = parent.getElement().getClientHeight();
				scrollPanel = parent;
				break;
			}
		}

		if (scrollPanel != null)
		{
			// Clips the widget rectangle to that ancestor. For example, ancestor left 200, widget
			// left 180 and width 50 give left 200 and width 30; with a visible width of 20 the
			// right edge is then cut to 220, leaving width 20.
			if (widgetLeft < scrollPanel.getAbsoluteLeft())
			{
				int d = scrollPanel.getAbsoluteLeft() - widgetLeft;
				widgetLeft = scrollPanel.getAbsoluteLeft();
				widgetWidth -= d;
			}

			if ((widgetLeft + widgetWidth) > (scrollPanel.getAbsoluteLeft() + visibleWidth))
			{
				widgetWidth = scrollPanel.getAbsoluteLeft() + visibleWidth - widgetLeft;
			}

			if (widgetTop < scrollPanel.getAbsoluteTop())
			{
				int d = scrollPanel.getAbsoluteTop() - widgetTop;
				widgetTop = scrollPanel.getAbsoluteTop();
				widgetHeight -= d;
			}

			if ((widgetTop + widgetHeight) > (scrollPanel.getAbsoluteTop() + visibleHeight))
			{
				widgetHeight = scrollPanel.getAbsoluteTop() + visibleHeight - widgetTop;
			}
		}

		// Example: widget left 100 and width 40 with a 200 px wide panel give left 20 and pointerx
		// 100.
		int left = widgetLeft + (int)(0.5 * (double)widgetWidth) - (int)(0.5 * offsetWidth);

		int top = widgetTop + widgetHeight + 10;
		int pointerx = (int)(0.5 * offsetWidth);
		int pointery = 0;

		// Continuing that example with a window left of 50: newLeft is 55 and pointerx becomes 100
		// - 55 + 20 = 65, so the arrow still lands at absolute x 120, the widget's centre.
		if (left < windowLeft)
		{
			int newLeft = windowLeft + 5;
			pointerx = pointerx - newLeft + left;
			left = newLeft;
		} else if ((left + offsetWidth) > windowRight)
		{
			int newLeft = windowRight - offsetWidth - 5;
			pointerx = pointerx - newLeft + left;
			left = newLeft;
		}

		// Flips the panel above the widget; pointery then becomes non-zero, which placeArrow
		// receives as ontop false.
		if (top + offsetHeight > windowBottom)
		{
			top = widgetTop - offsetHeight - 10;
			pointery = offsetHeight;
		}
		// Keeps the arrow at least 15 px from either edge of the panel, even when that moves it
		// off the widget's centre.
		if (pointerx < 15)
			pointerx = 15;
		if (pointerx > (offsetWidth - 15))
			pointerx = offsetWidth - 15;

		a_panel.setPopupPosition(left, top);
		a_panel.placeArrow(offsetWidth, offsetHeight, pointerx, pointery == 0);

		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand()
		{
			public void execute()
			{
				// After layout the panel's real height can differ from the size it was placed
				// with, and then the placement runs again with the new size. A height of 0, as for
				// a hidden or detached panel, skips this.
				if (a_offsetHeight != a_panel.getOffsetHeight() && a_panel.getOffsetHeight() != 0)
				{
					position(a_widget, a_panel, a_panel.getOffsetWidth(), a_panel.getOffsetHeight());
				}
			}
		});
	}

	private Tooltip(Widget a_widget)
	{
		m_widget = a_widget;

		// The registrations are kept so unbind can remove them; click and mouse-out both cancel
		// the tooltip.
		m_handlers.add(m_widget.addDomHandler(this, MouseMoveEvent.getType()));
		m_handlers.add(a_widget.addDomHandler(new ClickHandler()
		{
			public void onClick(ClickEvent a_event)
			{
				cancel();
			}
		}, ClickEvent.getType()));

		m_handlers.add(a_widget.addDomHandler(new MouseOutHandler()
		{
			public void onMouseOut(MouseOutEvent a_event)
			{
				cancel();
			}
		}, MouseOutEvent.getType()));
	}

	public void setText(String a_text)
	{
		assert (a_text != null && !a_text.isEmpty());

		// Always builds a new SimpleTextWidget, and swaps it in if the panel already exists.
		SimpleTextWidget w = new SimpleTextWidget();
		w.setText(a_text);
		m_tooltipWidget = w;

		if (m_panel != null)
		{
			m_panel.update();
		}
	}

	public void setTooltipWidget(Widget a_tooltipWidget)
	{
		assert (a_tooltipWidget != null);

		m_tooltipWidget = a_tooltipWidget;

		if (m_panel != null)
		{
			m_panel.update();
		}
	}

	public Widget getTooltipWidget()
	{
		return m_tooltipWidget;
	}

	public String getText()
	{
		if (m_tooltipWidget == null)
		{
			return null;
		}
		// Returns null when there is no content or when the content is not plain text.
		if (m_tooltipWidget instanceof SimpleTextWidget)
		{
			return ((SimpleTextWidget)m_tooltipWidget).getText();
		}
		return null;
	}

	/**
	 * Move tooltip, if its panel has been created
	 */
	public void move()
	{
		if (m_panel != null)
		{
			// Uses the panel's current size; does nothing before the first show has built the
			// panel.
			position(m_widget, m_panel, m_panel.getOffsetWidth(), m_panel.getOffsetHeight());
		}
	}

	/**
	 * Temporally hide tooltip
	 * @param a_hide
	 */
	public void setTempHidden(boolean a_hide)
	{
		m_tempHidden = a_hide;
	}

}
