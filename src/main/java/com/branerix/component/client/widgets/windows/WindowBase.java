package com.branerix.component.client.widgets.windows;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.HasCloseHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.ProvidesResize;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.shortcut.ShortcutHandler;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.HasRestoreFocus;
import com.branerix.component.client.widgets.container.ToolbarContainer;
import com.branerix.component.client.widgets.navigation.SessionType;

/**
 * Base for windows: records the last focused descendant so focus can be restored, owns the
 * window's shortcuts and fires a CloseEvent on hide.
 */
public abstract class WindowBase extends FocusPanel implements HasId, RequiresResize, ProvidesResize,
		HasCloseHandlers<WindowBase>, HasRestoreFocus {

    private static final String STYLENAME = "WindowBase";

    /**
     * The manager for this window.
     */
    private final WindowManager m_windowManager;

    private final ShortcutHandler m_shortcutHandler = new ShortcutHandler(this, false);

    /**
     * The parent window.
     */
    private final WindowBase m_parent;

    /**
     * The window title.
     */
    private String m_title = null;

    /**
     * The latest focused element.
     */
    private Element m_focusedElement = null;
    /**
     * if the latest focused element was in a toolbar
     */
    private boolean m_focusedElementInToolbar = false;

    /**
     * Container for a HasRestoreFocus to which this window will try to restore focus.
     */
    private HasRestoreFocus m_nestedRestoreFocus;

    /**
     * The type of object in the window.
     */
    private SessionType m_sessionType = SessionType.NONE;

    /**
     * The id of the object open in the window (null if none).
     */
    private String m_sessionId = null;

   protected WindowBase(final WindowManager manager, final WindowBase parent) {
        m_windowManager = manager;
        m_parent = parent;
        setStylePrimaryName(STYLENAME);
    }

    @Override
    public void onAttach() {
        // Focus does not bubble, so the listener is registered in the capture phase on the window
        // element to see focus on every descendant. It is added again on each attach.
        super.onAttach();
        // install focus handler (capture phase)
        addFocusCaptureHandler(this, getElement());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // remove focus handler

        removeFocusCaptureHandler(getElement());
    }

    /**
     * Restore the focus to the latest focused element, returns true if the focus could be correctly set.
     */
	@Override
    public boolean restoreFocus(final boolean ignoreToolbar) {
        // Order of preference: a recorded element inside a toolbar (unless ignoreToolbar), then
        // the nested HasRestoreFocus, then any recorded element. Returns false when none applies,
        // e.g. after hide.
        boolean restored = false;
        if ((!ignoreToolbar && (m_focusedElement != null) && m_focusedElementInToolbar)) {
            m_focusedElement.focus();
            restored = true;
        }
        if ((m_nestedRestoreFocus != null) && !restored) {
            restored = m_nestedRestoreFocus.restoreFocus(ignoreToolbar);
        }
        if ((m_focusedElement != null) && !restored) {
            m_focusedElement.focus();
            restored = true;
        }
        return restored;
    }

    public Element getFocusedElement() {
        return m_focusedElement;
    }

    /**
     * The method called when the browser detects a focus on any descendant element.
     *
     * @param e
     *            the focus event
     */
    protected void onFocusCapture(final Event e) {
        // The ancestor walk goes up to the document root, not just to the window, so a toolbar
        // role on any enclosing element counts.
        final EventTarget target = e.getEventTarget();
        if (Element.is(target)) {
            final Element element = Element.as(target);
            Element current = element;
            final String toolbarRole = Roles.getToolbarRole().getName();
            boolean inToolbar = false;
            do {
                if (toolbarRole.equals(current.getAttribute("role"))) {
                    inToolbar = true;
                    break;
                }

                current = current.getParentElement();
            } while (current != null);
            // Focus landing on the window element itself is not recorded, so restoring never
            // returns focus to the container; scrolling still happens.
            if (element != this.getElement()) {
                m_focusedElement = element;
                m_focusedElementInToolbar = inToolbar;
            }
            scrollIntoView(element);
        }
    }

    /**
     * Runs only where scrollIntoViewIfNeeded is defined, yet calls scrollIntoView(false), which
     * aligns the element with the bottom of the visible area. The 200 ms delay lets layout settle
     * first.
     */
    public native void scrollIntoView(final Element element) /*-{
        if (element && element.scrollIntoView && element.scrollIntoViewIfNeeded !== undefined) {
            // use a delay so that the layout is done before calculating the bounds
            setTimeout(function() {
                element.scrollIntoView(false);
            }, 200);
        }
    }-*/;

    /**
     * The window is passed in so the JavaScript closure can call onFocusCapture on this instance.
     */
    private native void addFocusCaptureHandler(WindowBase window, Element elt) /*-{
        var listener = function(e) {
            window.@com.branerix.component.client.widgets.windows.WindowBase::onFocusCapture(Lcom/google/gwt/user/client/Event;)(e);
        };
        elt.__focusCaptureListener = listener;
        elt.addEventListener('focus', listener, true);
    }-*/;

    private native void removeFocusCaptureHandler(Element elt) /*-{
        if (elt.__focusCaptureListener) {
            elt.removeEventListener('focus', elt.__focusCaptureListener, true);
            elt.__focusCaptureListener = null;
        }
    }-*/;

    /**
     * Maps the command to the 'CLOSE' shortcut (Escape).
     *
     * @param command a command
     */
    public void setCancelCommand(final Command command) {
    	m_shortcutHandler.addCommand("file.close.escape", command);
    }

    /**
     * Retrieves the 'manager' of the window
     *
     * @return the window manager
     */
    public final WindowManager getWindowManager() {
        return m_windowManager;
    }

    public final WindowBase getParentWindow() {
        return m_parent;
    }

    /**
     * Set the window title.
     *
     * @param a_title the new title
     */
    public void setTitle(final String a_title) {
        m_title = a_title;
    }

    /**
     * Retrieves the window title.
     *
     * @return the window title
     */
    public String getTitle() {
        return m_title;
    }

    public void setSessionType(final SessionType a_sessionType) {
        if (m_sessionType != a_sessionType) {
          m_sessionType = a_sessionType;
        }
    }

    public SessionType getSessionType() {
        return m_sessionType;
    }

    /**
     * Sets the id of the window element.
     *
     * @param a_objectId the new id
     */
    @Override
    public void setId(final String a_objectId) {
        // Only the window element gets the id; no child ids are derived.
        getElement().setId(a_objectId);
    }

    @Override
    public final String getId() {
       return getElement().getId();
    }

    public final ShortcutHandler getShortcutHandler() {
        return m_shortcutHandler;
    }

    public abstract void setContent(final Widget child);

    @Override
    public HandlerRegistration addCloseHandler(final CloseHandler<WindowBase> handler) {
    	return addHandler(handler, CloseEvent.getType());
    }

    public void hide() {
    	// The event fires before the focused element is cleared, so close handlers can still read
    	// getFocusedElement.
    	CloseEvent.fire(this, this);
        m_focusedElement = null;
    }

    @Override
    public void onResize() {
    	// Only a child implementing RequiresResize is notified; other children get no resize call.
    	if (getWidget() instanceof RequiresResize) {
    		((RequiresResize) getWidget()).onResize();
    	}
	}

    /**
     * Configure the window to receive focus from a Toolbar Container
     *
     * @param a_toolbarContainer the Toolbar to link to this window on the goto session toolbar action
     */
    public void setToolbarContainer(final ToolbarContainer a_toolbarContainer) {
        // A null container is ignored. Otherwise the link goes both ways: the toolbar restores
        // focus into this window, and the "goto.session.toolbar" shortcut moves focus to the
        // toolbar.
        if (a_toolbarContainer != null) {
            // Optionally restore the focus from the toolbar to the last focused object in this window
            a_toolbarContainer.setRestoreFocus(this);
            // Set the command so that the user can focus the toolbar
            final Command gotoToolbar = new Command() {
                @Override
                public void execute() {
                    a_toolbarContainer.setFocus();
                }
            };

            m_shortcutHandler.addCommand("goto.session.toolbar", gotoToolbar);
        }
    }

    /**
     * Helps conform to the HasRestoreFocus interface. To the act of restoring focus, the supplied instance's restoreFocus method will be called
     * if it exists.
     *
     * @param a_restoreFocus
     *            An object with a method that restores focus to a particular element.
     */
    public void setRestoreFocus(final HasRestoreFocus a_restoreFocus) {
    	m_nestedRestoreFocus = a_restoreFocus;
    }

	public void setSessionId(String a_sessionId) {
		m_sessionId = a_sessionId;
	}

	public String getSessionId() {
		return m_sessionId;
	}

}
