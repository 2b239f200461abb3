/*
 * Attaches hover tooltips to widgets: setTooltip stores one Tooltip per widget as a property
 * object on the widget's element, and the Tooltip registers mouse-move, click and mouse-out
 * handlers there. Pointer moves inside the widget restart a show timer. When that timer fires, the
 * popup panel is built lazily, positioned below or above the widget (clipped to the nearest
 * scrolling ancestor and the window) and faded in, and a hide timer cancels it after the hide
 * delay. A static reference keeps at most one tooltip registered as active, and a static forced
 * flag set by showTooltip makes cancel do nothing until hideTooltip clears it. One drag-start
 * handler on the root panel hides the active tooltip and suppresses new ones for one show delay
 * after a drag.
 */
package com.branerix.component.client.widgets;

import com.google.gwt.animation.client.Animation;
import com.google.gwt.aria.client.Id;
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

import java.util.ArrayList;
import java.util.Date;

/**
 * A Tooltip class
 */
public class Tooltip implements MouseMoveHandler
{
    /**
     * Element property key under which each widget's Tooltip is stored, so getTooltip can find it
     * again from the widget alone.
     */
    private static final String PROPERTY_NAME = "userdata.tooltip";

    /**
     * Popup holding an arrow div and an HTML label inside a flow panel; as an inner class it reads
     * the enclosing tooltip's m_widget and m_panel.
     */
    private final class Panel extends PopupPanelEx
    {
        private final static String STYLENAME = "Tooltip";

        private HTML m_label;

        private PointerArrow m_arrow;

        /**
         * Fades the enclosing tooltip's m_panel from opacity 1 to 0 over 500 ms, and only then
         * calls the real hide through a timer of the same length, so the popup stays attached
         * while it fades.
         */
        @Override
        public void hide()
        {
            FadeAnimation fadeAnimation = new FadeAnimation(1.0, 0, m_panel);
            fadeAnimation.run(500);

            Timer timer = new Timer()
            {
                @Override
                public void run()
                {
                    Panel.super.hide();

                }
            };
            timer.schedule(500);
        }

        public void setText(String a_text)
        {
            m_label.setHTML(a_text);
        }

        public Panel(String a_text)
        {
            super(false, false);

            FlowPanel panel = new FlowPanel();

            m_arrow = new PointerArrow();
            panel.add(m_arrow);
            add(panel);

            m_label = new HTML();
            m_label.setHTML(a_text);
            panel.add(m_label);
            setStylePrimaryName(STYLENAME);
            // Highest possible z-index, so the tooltip is drawn above other positioned content.
            getElement().getStyle().setZIndex(Integer.MAX_VALUE);

            Roles.getTooltipRole().set(getElement());

            // The id becomes the widget's id plus "-tooltip" when the widget exposes an id, e.g.
            // "save-tooltip"; otherwise each such tooltip uses the plain id "tooltip".
            String id = "tooltip";
            if (m_widget instanceof HasId) {
                id = ((HasId) m_widget).getId() + "-" + id;
            }
            getElement().setId(id);

            // Points the widget's aria-describedby at this popup's id, so assistive tools read the
            // tooltip text as the widget's description.
            Roles.getTooltipRole().setAriaDescribedbyProperty(m_widget.getElement(), Id.of(this.getElement()));
        }

        private final class PointerArrow extends Widget
        {
            private PointerArrow()
            {
                this.setElement(Document.get().createDivElement());
                this.setStyleName("PointerArrow");
            }
        }

        /**
         * a_ontop is true when the popup sits below the widget with the arrow on its upper edge.
         * The arrow's left edge is placed 10 px left of a_pointerx. The 2 px margin nudges the
         * popup away from the widget, downward when it is below and upward (-2 px) when it is
         * above.
         */
        public void placeArrow(int a_offsetWidth, int a_offsetHeight, int a_pointerx, boolean a_ontop)
        {
            m_arrow.setStyleDependentName("top", a_ontop);
            m_arrow.setStyleDependentName("bottom", !a_ontop);
            m_arrow.getElement().getStyle().setLeft(a_pointerx - 10, Style.Unit.PX);

            if (!a_ontop) {
                getElement().getStyle().setMarginTop(-2, Style.Unit.PX);
            }
            else if (a_ontop) {
                getElement().getStyle().setMarginTop(2, Style.Unit.PX);
            }
        }
    }

    /**
     * Interpolates the target panel's CSS opacity from the start value to the end value as the
     * animation progress runs from 0 to 1.
     */
    private static class FadeAnimation extends Animation
    {
        private double startOpacity = 0.0;

        private double endOpacity = 1.0;

        private Panel m_target = null;

        /**
         * Constructor.
         * 
         * @param a_startValue
         * @param a_endValue
         * @param a_panel
         */
        public FadeAnimation(double a_startValue, double a_endValue, Panel a_panel)
        {
            m_target = a_panel;
            startOpacity = a_startValue;
            endOpacity = a_endValue;
        }

        protected void onUpdate(double progress)
        {
            double opacity = getFade(progress);
            m_target.getElement().getStyle().setOpacity(opacity);
        }

        private double getFade(double progress)
        {
            // Linear in the progress received. For example, start 1.0, end 0 and progress 0.25
            // give 1.0 - 1.0 * 0.25 = 0.75.
            double newOpacity = startOpacity - (startOpacity - endOpacity) * progress;
            return newOpacity;
        }
    }

    /**
     * Milliseconds the pointer must rest before showing, and also the quiet time after a drag
     * start; zero shows at once.
     */
    private static int s_tooltipShowDelay = 1000;

    /**
     * Milliseconds a shown tooltip stays up before the hide timer cancels it; show schedules that
     * timer only when this value is positive.
     */
    private static int s_tooltipHideDelay = 5000;

    /**
     * Fires after the show delay. It does nothing while a forced tooltip is up or within one show
     * delay of the last drag start; otherwise it shows only if the last pointer position is still
     * inside the widget.
     */
    private Timer m_showTimer = new Timer()
    {
        @Override
        public void run()
        {
            if (Tooltip.s_forcedTooltip) {
                return;
            }

            long time = new Date().getTime();
            // For example, with the default 1000 ms, a drag started 400 ms ago gives time -
            // s_lastDraggedTime = 400, so this show is skipped.
            if (time - s_lastDraggedTime < s_tooltipShowDelay) {
                return;
            }

            show(true);
        }
    };

    /**
     * Set by showTooltip and cleared by hideTooltip. While it is true, cancel returns early, so
     * mouse-out, clicks and the hide timer all leave the forced tooltip up.
     */
    private static boolean s_forcedTooltip = false;

    // Time of the last drag start; tooltips are not shown shortly after a drag.
    private static long s_lastDraggedTime;
    /**
     * Makes sure the root drag-start handler is registered only once, on the first setTooltip
     * call.
     */
    private static boolean s_dragHandlerAdded = false;

    /**
     * With checkMouseOver set, the recorded pointer must lie inside the widget, and a null text
     * always blocks showing. Any other active tooltip is cancelled before this one registers
     * itself as active.
     */
    private void show(boolean checkMouseOver)
    {
        if ((!isMouseOverWidget() && checkMouseOver) || m_text == null) {
            return;
        }

        Tooltip activeTooltip = getActiveTooltip();
        if (activeTooltip != null) {
            // A forced show still replaces the tooltip that is currently visible.
            boolean forced = s_forcedTooltip;
            // The flag is cleared only around the cancel call, because cancel returns early while
            // it is set; it is then restored so this tooltip stays forced.
            s_forcedTooltip = false;
            activeTooltip.cancel();
            s_forcedTooltip = forced;
        }
        setActiveTooltip(this);

        // The panel is built once, on the first show, and reused after that; later text changes
        // reach it through setText.
        if (m_panel == null) {
            m_panel = new Panel(m_text);
        }

        // The callback receives the popup's measured size before the popup becomes visible, so
        // position can centre it; the fade-in then starts from opacity 0.
        m_panel.setPopupPositionAndShow(new PopupPanel.PositionCallback()
        {
            public void setPosition(int a_offsetWidth, int a_offsetHeight)
            {
                Tooltip.position(m_widget, m_panel, a_offsetWidth, a_offsetHeight);
                FadeAnimation fadeAnimation = new FadeAnimation(0, 1, m_panel);
                fadeAnimation.run(500);
            }
        });

        // Scheduling again replaces any pending hide, so the tooltip disappears s_tooltipHideDelay
        // ms after the latest show.
        if (s_tooltipHideDelay > 0) {
            m_hideTimer.schedule(s_tooltipHideDelay);
        }

    }

    /**
     * Hides through cancel, which has no effect while a tooltip is forced.
     */
    private Timer m_hideTimer = new Timer()
    {
        @Override
        public void run()
        {
            Tooltip.this.cancel();
        }
    };

    /**
     * Widget.
     */
    private final Widget m_widget;

    /**
     * Popup panel.
     */
    private Panel m_panel = null;

    /**
     * Last pointer position in viewport coordinates. cancel resets it to -1, which lies outside
     * any widget placed at non-negative viewport coordinates.
     */
    private int m_mouseX = -1;

    private int m_mouseY = -1;

    /**
     * Escaped HTML that the panel displays; null blocks show.
     */
    private String m_text = null;

    /**
     * The text exactly as passed to setText; getText returns it while m_text is non-null.
     */
    private String m_plainText = null;

    /**
     * Registrations of the three DOM handlers added in the constructor, removed together by
     * unbind.
     */
    private ArrayList<HandlerRegistration> m_handlers = new ArrayList<HandlerRegistration>();

    /**
     * The one tooltip currently shown or being shown, shared by all instances.
     */
    private static Tooltip s_activeTooltip = null;

    private static synchronized void setActiveTooltip(Tooltip a_tooltip)
    {
        s_activeTooltip = a_tooltip;
    }

    private static synchronized Tooltip getActiveTooltip()
    {
        return s_activeTooltip;
    }

    /**
     * Set the tooltip delay in milli seconds. Negative values are set to zero.
     * Zero means no delay.
     * 
     * @param a_delay delay in milli seconds.
     */
    public static void setTooltipDelay(int a_delay)
    {
        // This also changes the quiet time after a drag, since the show timer compares against the
        // same value.
        s_tooltipShowDelay = Math.max(0, a_delay);
    }

    /**
     * Show tooltip for the given widget
     * 
     * @param a_widget
     * @return tooltip object
     */
    public static Tooltip showTooltip(Widget a_widget)
    {
        // The flag is set before the deferred show, so any cancel in between (for example, from a
        // mouse-out) leaves the state untouched. It stays set after the show until hideTooltip
        // clears it.
        s_forcedTooltip = true;
        final Tooltip tooltip = getTooltip(a_widget);
        if (tooltip != null) {
            // Showing is deferred until the current event handling ends, and it passes false, so
            // the pointer need not be over the widget.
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

    /**
     * Hide the active tooltip
     */
    public static void hideTooltip()
    {
        // The flag must be cleared first; otherwise cancel would return without hiding anything.
        s_forcedTooltip = false;

        Tooltip activeToolTip = getActiveTooltip();
        if (activeToolTip != null) {
            activeToolTip.cancel();
        }
    }

    /**
     * Returns associated widget for hovered tooltip
     * 
     * @return the associated widget for active tooltip
     */
    public static Widget getWidgetActiveTooltip()
    {
        Tooltip activeToolTip = getActiveTooltip();
        if (activeToolTip == null) {
            return null;
        }
        return activeToolTip.m_widget;
    }

    /**
     * Get the tooltip object for give widget.
     * 
     * @param a_widget Widget to get Tooltip for.
     * @return The tooltip object or null.
     */
    public static Tooltip getTooltip(Widget a_widget)
    {
        // Yields null when setTooltip never attached a tooltip to this widget, or has since
        // removed it.
        Element el = a_widget.getElement();
        Tooltip info = null;
        Object prop = el.getPropertyObject(PROPERTY_NAME);
        if (prop != null) {
            assert (prop instanceof Tooltip);
            info = (Tooltip) prop;
        }
        return info;
    }

    /**
     * Set the tooltip for give widget. Add a tooltip if it does not exists.
     * Removes the tooltip and release resources if a_text is null or empty.
     * 
     * @param a_widget Widget to add or remove tooltip to.
     * @param a_text Tooltip text or null to remove tooltip.
     */
    public static void setTooltip(Widget a_widget, String a_text)
    {
        if (s_dragHandlerAdded == false) {
            s_dragHandlerAdded = true;
            Widget container = RootPanel.get();
            container.addDomHandler(new DragStartHandler()
            {
                @Override
                public void onDragStart(DragStartEvent event)
                {
                    // The drag time is recorded before hiding, so the show timer skips shows for
                    // the next show delay; hideTooltip also clears a forced tooltip.
                    s_lastDraggedTime = new Date().getTime();
                    // hide tooltip at begin of drag event.
                    hideTooltip();
                }
            }, DragStartEvent.getType());
        }

        Tooltip info = getTooltip(a_widget);
        Element el = a_widget.getElement();

        // Non-empty text creates the tooltip at most once per widget and otherwise just updates
        // its text. Null or empty text removes the handlers and clears the property, so getTooltip
        // then returns null.
        if (a_text != null && !a_text.isEmpty()) {
            // Create tooltip and attach property.
            if (info == null) {
                info = new Tooltip(a_widget);
                el.setPropertyObject(PROPERTY_NAME, info);
            }
            info.setText(a_text);
        }
        else {
            // Unbind tooltip handlers
            if (info != null) {
                info.unbind();
            }
            el.setPropertyObject(PROPERTY_NAME, null);
        }
    }

    /**
     * Compares the viewport pointer position with the widget's page rectangle shifted by the
     * window scroll. For example, a widget at page left 300 with horizontal scroll 100 spans
     * viewport x from 200 up to, but not including, 200 plus its width.
     */
    private final boolean isMouseOverWidget()
    {
        int left = m_widget.getAbsoluteLeft() - Window.getScrollLeft();
        int top = m_widget.getAbsoluteTop() - Window.getScrollTop();
        int right = left + m_widget.getOffsetWidth();
        int bottom = top + m_widget.getOffsetHeight();
        return (m_mouseX >= left && m_mouseX < right && m_mouseY >= top && m_mouseY < bottom);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.google.gwt.event.dom.client.MouseMoveHandler#onMouseMove(com.google
     * .gwt.event.dom.client.MouseMoveEvent)
     */
    public void onMouseMove(final MouseMoveEvent a_event)
    {
        // Only real pointer movement counts; a repeated event at the same coordinates neither
        // records a position nor restarts the show timer.
        if (m_mouseX != a_event.getClientX() || m_mouseY != a_event.getClientY()) {
            m_mouseX = a_event.getClientX();
            m_mouseY = a_event.getClientY();
            // Each move inside the widget while no panel is showing restarts the show timer, so
            // the tooltip appears once the pointer has rested for the show delay.
            if (isMouseOverWidget() && (m_panel == null || !m_panel.isShowing())) {
                if (s_tooltipShowDelay > 0) {
                    m_showTimer.schedule(s_tooltipShowDelay);
                }
                else {
                    // With zero delay the timer body runs at once, still subject to the forced and
                    // drag checks.
                    m_showTimer.run();
                }
            }
        }
    }

    /**
     * Does nothing while a tooltip is forced. Otherwise it fades out a showing panel, stops both
     * timers and forgets the pointer position. It clears the active reference only if that
     * reference still points at this tooltip, so another tooltip's registration is left intact.
     */
    private void cancel()
    {
        if (s_forcedTooltip) {
            return;
        }

        if (m_panel != null && m_panel.isShowing()) {
            m_panel.hide();
        }
        m_showTimer.cancel();
        m_hideTimer.cancel();
        m_mouseX = -1;
        m_mouseY = -1;

        Tooltip activeTooltip = getActiveTooltip();
        if (activeTooltip == this) {
            setActiveTooltip(null);
        }
    }

    private void unbind()
    {
        // Cancelling first stops a showing panel and pending timers before the handlers are
        // removed.
        cancel();

        for (HandlerRegistration reg : m_handlers) {
            reg.removeHandler();
        }
        m_handlers.clear();
    }

    /**
     * True for any string that is neither null nor empty.
     */
    private static boolean notEmpty(String a_string)
    {
        if (a_string == null || a_string.equals("")) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Treats a widget as a scroll container when overflow, overflow-x or overflow-y is set in its
     * inline style; values that come only from stylesheets are not seen. A null widget or element
     * gives false.
     */
    private static boolean hasOverflow(Widget a_w)
    {
        if (a_w != null && a_w.getElement() != null) {
            if (notEmpty(a_w.getElement().getStyle().getOverflow())) {
                return true;
            }
            if (notEmpty(a_w.getElement().getStyle().getOverflowX())) {
                return true;
            }
            if (notEmpty(a_w.getElement().getStyle().getOverflowY())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Centres the popup under the visible part of the widget and clamps it horizontally into the
     * window with a 5 px margin. It moves the popup above the widget when it would pass the window
     * bottom, and keeps the arrow pointing at the widget's centre.
     */
    private static void position(final Widget a_widget, final Panel a_panel, final int a_offsetWidth,
        final int a_offsetHeight)
    {
        assert (a_panel != null);
        int widgetLeft = a_widget.getAbsoluteLeft();
        int widgetTop = a_widget.getAbsoluteTop();
        int widgetWidth = a_widget.getOffsetWidth();
        int widgetHeight = a_widget.getOffsetHeight();

        int windowRight = Window.getClientWidth() + Window.getScrollLeft();
        int windowLeft = Window.getScrollLeft();
        int windowBottom = Window.getScrollTop() + Window.getClientHeight();

        // Find the first ancestor with a scrollbar, if any
        int visibleWidth = widgetWidth;
        int visibleHeight = widgetHeight;
        Widget parent = a_widget;
        Widget scrollPanel = null;
        // Walks up from the widget's parent and stops at the first ancestor with inline overflow
        // set. Past the root, parent becomes null and hasOverflow(null) is false, which ends the
        // loop.
        while (parent != null) {
            parent = parent.getParent();
            if (hasOverflow(parent)) {
                visibleWidth = parent.getElement().getClientWidth();
                visibleHeight = parent.getElement().getClientHeight();
                scrollPanel = parent;
                break;
            }
        }

        // If a parent scrolling panel is found, change the reference area
        if (scrollPanel != null) {
            // Clips the widget rectangle to the container's client area. For example, a widget at
            // left 80 with width 100, inside a container at left 100, becomes left 100 with width
            // 80.
            if (widgetLeft < scrollPanel.getAbsoluteLeft()) {
                int d = scrollPanel.getAbsoluteLeft() - widgetLeft;
                widgetLeft = scrollPanel.getAbsoluteLeft();
                widgetWidth -= d;
            }
            if (widgetLeft + widgetWidth > scrollPanel.getAbsoluteLeft() + visibleWidth) {
                widgetWidth = scrollPanel.getAbsoluteLeft() + visibleWidth - widgetLeft;
            }
            if (widgetTop < scrollPanel.getAbsoluteTop()) {
                int d = scrollPanel.getAbsoluteTop() - widgetTop;
                widgetTop = scrollPanel.getAbsoluteTop();
                widgetHeight -= d;
            }
            if (widgetTop + widgetHeight > scrollPanel.getAbsoluteTop() + visibleHeight) {
                widgetHeight = scrollPanel.getAbsoluteTop() + visibleHeight - widgetTop;
            }
        }

        // For example, a widget at left 200 with width 100 and a popup of width 60 give left = 200
        // + 50 - 30 = 220. The popup goes 10 px below the widget's bottom, with pointerx 30 at the
        // popup's middle.
        int left = widgetLeft + (int) (0.5 * widgetWidth) - (int) (0.5 * a_offsetWidth);
        int top = widgetTop + widgetHeight + 10;
        int pointerx = (int) (0.5 * a_offsetWidth);
        int pointery = 0;

        // When the popup is clamped, pointerx shifts the opposite way by the same amount. For
        // example, left -20 with window left 0 becomes 5, and pointerx becomes 30 - 5 + (-20) = 5,
        // before the 15 px limit below applies.
        if (left < windowLeft) {
            int newLeft = windowLeft + 5;
            pointerx = pointerx - newLeft + left;
            left = newLeft;
        }
        else if (left + a_offsetWidth > windowRight) {
            int newLeft = windowRight - a_offsetWidth - 5;
            pointerx = pointerx - newLeft + left;
            left = newLeft;
        }
        // Without room below, the popup goes 10 px above the widget's top, and a non-zero pointery
        // tells placeArrow to draw the arrow on the bottom edge.
        if (top + a_offsetHeight > windowBottom) {
            top = widgetTop - a_offsetHeight - 10;
            pointery = a_offsetHeight;
        }

        // Keeps the arrow at least 15 px from each popup edge; for popups narrower than 30 px the
        // second limit wins.
        if (pointerx < 15) {
            pointerx = 15;
        }
        if (pointerx > a_offsetWidth - 15) {
            pointerx = a_offsetWidth - 15;
        }

        a_panel.setPopupPosition(left, top);
        a_panel.placeArrow(a_offsetWidth, a_offsetHeight, pointerx, pointery == 0);

        // If the position changed after we show it, then positions if again
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand()
        {
            public void execute()
            {
                // Runs the positioning again with the rendered size, but only when the height
                // measured after layout differs from the height used and is non-zero. That call
                // schedules the same check again, which stops once the heights match.
                if (a_offsetHeight != a_panel.getOffsetHeight() && a_panel.getOffsetHeight() != 0) {
                    position(a_widget, a_panel, a_panel.getOffsetWidth(), a_panel.getOffsetHeight());
                }
            }
        });
    }

    /**
     * Registers this tooltip as the widget's mouse-move handler and adds click and mouse-out
     * handlers that cancel it; every registration is kept for unbind. The element property is set
     * by setTooltip, not here.
     */
    private Tooltip(Widget a_widget)
    {
        final Tooltip tooltip = this;
        m_widget = a_widget;
        m_handlers.add(m_widget.addDomHandler(this, MouseMoveEvent.getType()));
        m_handlers.add(a_widget.addDomHandler(new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent a_event)
            {
                tooltip.cancel();
            }
        }, ClickEvent.getType()));
        m_handlers.add(a_widget.addDomHandler(new MouseOutHandler()
        {
            @Override
            public void onMouseOut(MouseOutEvent a_event)
            {
                tooltip.cancel();
            }
        }, MouseOutEvent.getType()));
    }

    /**
     * Null or empty text cancels a showing tooltip and is stored as given, and null then blocks
     * show. The unescaped text is kept separately for getText.
     */
    public void setText(String a_text)
    {
        m_plainText = a_text;
        // Escapes the text for HTML but keeps line breaks. Example: "a<br>b&c" becomes
        // "a<br>b&amp;c". A plain "\n" also ends up as <br>.
        if (a_text != null && !a_text.isEmpty()) {
            // SafeHtmlUtils.htmlEscape() converts text with '
            // line breaks' to text with '&lt;br&gt;'
            // (line breaks are not shown in tool tip)
            // therefore we must escape ssh and replace back line breaks
            a_text = a_text.replaceAll("<br>", "\n");
            a_text = SafeHtmlUtils.htmlEscape(a_text);
            a_text = a_text.replaceAll("\n", "<br>");
        }
        else {
            cancel();
        }
        m_text = a_text;
        if (m_panel != null) {
            // An existing panel is updated in place, so a visible tooltip shows the new text at
            // once.
            m_panel.setText(m_text);
        }
    }

    /**
     * @return text
     */
    public String getText()
    {
        // Yields null after setText(null); otherwise the unescaped text last passed in, including
        // an empty one.
        if (m_text == null) {
            return null;
        }
        return m_plainText;
    }

    /**
     * Move tooltip while showing
     */
    public void move()
    {
        // Recomputes the position from the panel's current size; does nothing before the first
        // show.
        if (m_panel != null) {
            Tooltip.position(m_widget, m_panel, m_panel.getOffsetWidth(), m_panel.getOffsetHeight());
        }
    }
}
