/*
 * Places up to three widgets in fixed slots, each inside its own absolutely positioned div, and
 * works out the content div's top and height from the measured header and footer divs. setWidget
 * and remove keep m_widgets, each container's display and the widgets' parent links in step, then
 * schedule a deferred layout through m_layoutCmd. onLoad also schedules a layout, while onResize
 * lays out at once. Layout runs only while attached, because it reads offset and client heights
 * from the DOM.
 */
package com.branerix.component.client.widgets.container;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.ProvidesResize;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.utils.SingleShotCommand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A panel with a header, a content and a footer widget, each optional. Header and footer keep
 * their natural height; the content is sized to fill the height left between them and is told to
 * resize whenever the panel lays out.
 */
public class HeaderLayoutPanel extends Panel implements RequiresResize, ProvidesResize {
    private static final int HEADER = 0;
    private static final int CONTENT = 1;
    private static final int FOOTER = 2;

    /**
     * Both arrays are indexed by slot; a null widget means the slot is empty and its container is
     * hidden with display none.
     */
    private final Widget[] m_widgets = new Widget[3];
    private final Element[] m_containers = new Element[3];

    private final SingleShotCommand m_layoutCmd = new SingleShotCommand(new Scheduler.ScheduledCommand() {
        @Override
        public void execute() {
            doLayout();
        }
    });

    public HeaderLayoutPanel() {
        setElement(Document.get().createDivElement());
        getElement().getStyle().setPosition(Style.Position.RELATIVE);
        getElement().getStyle().setOverflow(Style.Overflow.HIDDEN);
        // Containers are appended in slot order and start hidden until filled; header is pinned to
        // the top and footer to the bottom, so only the content container needs computed
        // placement.
        for (int i = HEADER; i <= FOOTER; i++) {
            Element container = Document.get().createDivElement();
            Style style = container.getStyle();
            style.setPosition(Style.Position.ABSOLUTE);
            style.setLeft(0, Style.Unit.PX);
            style.setWidth(100, Style.Unit.PCT);
            style.setDisplay(Style.Display.NONE);
            m_containers[i] = container;
            getElement().appendChild(container);
        }
        m_containers[HEADER].getStyle().setTop(0, Style.Unit.PX);
        m_containers[CONTENT].getStyle().setOverflow(Style.Overflow.HIDDEN);
        m_containers[FOOTER].getStyle().setBottom(0, Style.Unit.PX);
    }

    public Widget getHeaderWidget() {
        return m_widgets[HEADER];
    }

    public void setHeaderWidget(Widget w) {
        setWidget(HEADER, w);
    }

    public Widget getContentWidget() {
        return m_widgets[CONTENT];
    }

    /**
     * The content widget is given the full size of the content area.
     */
    public void setContentWidget(Widget w) {
        setWidget(CONTENT, w);
        if (w != null) {
            w.setSize("100%", "100%");
        }
    }

    public Widget getFooterWidget() {
        return m_widgets[FOOTER];
    }

    public void setFooterWidget(Widget w) {
        setWidget(FOOTER, w);
    }

    /**
     * Replaces the widget of one slot; null empties it.
     */
    private void setWidget(int slot, Widget w) {
        // Setting the widget a slot already holds does nothing, so no orphan and adopt cycle or
        // extra layout happens.
        if (m_widgets[slot] == w) {
            return;
        }
        if (m_widgets[slot] != null) {
            // remove orphans the old widget, hides the container and schedules a layout before the
            // new widget is put in.
            remove(m_widgets[slot]);
        }
        if (w != null) {
            // Detaches w from any earlier parent first; if that parent is this panel, its old slot
            // is emptied through remove, so one widget never fills two slots.
            w.removeFromParent();
            m_containers[slot].appendChild(w.getElement());
            m_containers[slot].getStyle().clearDisplay();
            m_widgets[slot] = w;
            // Adoption comes after the element sits in its container and the slot is recorded, so
            // the widget attaches in its final place.
            adopt(w);
        }
        scheduleLayout();
    }

    @Override
    public void add(Widget w) {
        // Fills the first empty slot: header, then content, then footer.
        for (int slot = HEADER; slot <= FOOTER; slot++) {
            if (m_widgets[slot] == null) {
                if (slot == CONTENT) {
                    setContentWidget(w);
                } else {
                    setWidget(slot, w);
                }
                return;
            }
        }
        // A fourth widget is refused; callers must remove one or use the slot setters, which
        // replace.
        throw new IllegalStateException("HeaderLayoutPanel is full");
    }

    @Override
    public boolean remove(Widget w) {
        for (int slot = HEADER; slot <= FOOTER; slot++) {
            // A null argument matches no slot, so remove(null) returns false.
            if (w != null && m_widgets[slot] == w) {
                try {
                    // Cleanup is in finally so the DOM element, slot and container display are
                    // reset even when orphaning throws.
                    orphan(w);
                } finally {
                    w.getElement().removeFromParent();
                    m_widgets[slot] = null;
                    m_containers[slot].getStyle().setDisplay(Style.Display.NONE);
                }
                scheduleLayout();
                return true;
            }
        }
        return false;
    }

    @Override
    public Iterator<Widget> iterator() {
        // The iterator walks a copy taken now, in header, content, footer order with empty slots
        // skipped, so removing through it does not disturb iteration.
        final ArrayList<Widget> widgets = new ArrayList<>();
        for (Widget w : m_widgets) {
            if (w != null) {
                widgets.add(w);
            }
        }
        return new Iterator<Widget>() {
            private int m_index = -1;

            @Override
            public boolean hasNext() {
                return m_index + 1 < widgets.size();
            }

            @Override
            public Widget next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return widgets.get(++m_index);
            }

            @Override
            public void remove() {
                HeaderLayoutPanel.this.remove(widgets.get(m_index));
            }
        };
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        scheduleLayout();
    }

    @Override
    public void onResize() {
        doLayout();
    }

    private void scheduleLayout() {
        // Nothing is scheduled while detached; onLoad schedules the layout once the panel is
        // attached.
        if (isAttached()) {
            m_layoutCmd.schedule();
        }
    }

    /**
     * Tells header and footer to resize, then places the content below the header and gives it the
     * height that header and footer leave.
     * Example: a 400px panel with a 30px header and a 20px footer gives the content top 30, height
     * 350.
     */
    private void doLayout() {
        if (!isAttached()) {
            return;
        }
        // A step of FOOTER - HEADER, which is 2, visits the header then the footer and skips the
        // content, which is resized only after it has been placed.
        for (int slot = HEADER; slot <= FOOTER; slot += FOOTER - HEADER) {
            if (m_widgets[slot] instanceof RequiresResize) {
                ((RequiresResize) m_widgets[slot]).onResize();
            }
        }
        int headerHeight = m_widgets[HEADER] != null ? m_containers[HEADER].getOffsetHeight() : 0;
        int footerHeight = m_widgets[FOOTER] != null ? m_containers[FOOTER].getOffsetHeight() : 0;
        Style style = m_containers[CONTENT].getStyle();
        style.setTop(headerHeight, Style.Unit.PX);
        // The height is clamped at 0: a 40px panel with a 30px header and 20px footer gives -10,
        // so 0.
        style.setHeight(Math.max(0, getElement().getClientHeight() - headerHeight - footerHeight), Style.Unit.PX);
        // The content is resized after its container gets the new height, so it measures the
        // updated box.
        if (m_widgets[CONTENT] instanceof RequiresResize) {
            ((RequiresResize) m_widgets[CONTENT]).onResize();
        }
    }
}
