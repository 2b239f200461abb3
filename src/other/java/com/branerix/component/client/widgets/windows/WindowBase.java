/*
 * Provides a base window as a focus panel that remembers which descendant element last took focus
 * and can put focus back there later. The constructor builds one capturing focus listener, which
 * onAttach installs on the root element and onDetach removes. Each focus event records the target
 * and whether it lies inside a toolbar. restoreFocus then uses that record together with an
 * optional nested restore target. The window also holds its title, session type and id, and a
 * shortcut handler where cancel and go-to-toolbar commands are registered.
 */
package com.branerix.component.client.widgets.windows;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.core.client.JavaScriptObject;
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

public abstract class WindowBase extends FocusPanel implements HasId, RequiresResize, ProvidesResize, HasCloseHandlers<WindowBase>,
                                                               HasRestoreFocus {
	private static final String STYLENAME = "WindowBase";
	private final WindowManager m_windowManager;
	/**
	 * Holds the named commands this window registers, such as "file.close.escape" and
	 * "goto.session.toolbar".
	 */
	private final ShortcutHandler m_shortcutHandler = new ShortcutHandler(this, false);
	private final WindowBase m_parent;
	private String m_title = null;
	/**
	 * Last focused descendant and whether it sat under an element with the toolbar role; both are
	 * only written together in onFocusCapture.
	 */
	private Element m_focusedElement = null;
	private boolean m_focusedElementInToolbar = false;
	private JavaScriptObject m_focusCaptureHandler;
	private HasRestoreFocus m_nestedRestoreFocus;
	private SessionType m_sessionType = SessionType.NONE;
	private String m_sessionId = null;

	/**
	 * Constructor
	 */
	protected WindowBase(WindowManager windowManager, WindowBase parent) {
		m_windowManager = windowManager;
		m_parent = parent;
		setStylePrimaryName(STYLENAME);

		// Built once so that onDetach passes removeEventListener the same function object that
		// onAttach added; a newly created function would leave the old listener in place.
		m_focusCaptureHandler = createFocusCaptureHandler();
	}

	@Override
	protected void onAttach() {
		super.onAttach();
		// The capture flag is true because focus events do not bubble, so only a capturing
		// listener on the root sees focus landing on any descendant.
		addFocusCaptureHandler(getElement(), m_focusCaptureHandler);
	}

	@Override
	protected void onDetach() {
		removeFocusCaptureHandler(getElement(), m_focusCaptureHandler);
		super.onDetach();
	}

	@Override
	public boolean restoreFocus(boolean ignoreToolbar) {
		// The order is remembered toolbar element, then the nested target, then the remembered
		// element. For example, if ignoreToolbar is true and the last focus was in a toolbar, step
		// one is skipped, but if the nested target returns false, step three still focuses that
		// toolbar element.
		boolean restored = false;
		if(!ignoreToolbar && m_focusedElement != null && m_focusedElementInToolbar) {
			m_focusedElement.focus();
			restored = true;
		}

		if(m_nestedRestoreFocus != null && !restored) {
			restored = m_nestedRestoreFocus.restoreFocus(ignoreToolbar);
		}

		if(m_focusedElement != null && !restored) {
			m_focusedElement.focus();
			restored = true;
		}

		return restored;
	}

	public Element getFocusedElement() {
		return m_focusedElement;
	}

	protected void onFocusCapture(Event e) {
		final EventTarget eventTarget = e.getEventTarget();
		if(Element.is(eventTarget)) {
			final Element element = Element.as(eventTarget);
			Element parentElement = element;

			// Detect if focus element is in a toolbar.
			boolean inToolbar = false;
			// Walks from the target itself up through every ancestor and stops at the first one
			// whose role attribute equals the toolbar role name.
			while(parentElement != null) {
				if(Roles.getToolbarRole().getName().equals(parentElement.getAttribute("role"))) {
					inToolbar = true;
					break;
				}
				parentElement = parentElement.getParentElement();
			}

			// Focus on the window's own element is not recorded, so the previously focused
			// descendant stays the restore target.
			if(element != getElement()) {
				m_focusedElement = element;
				m_focusedElementInToolbar = inToolbar;
			}

			// Runs even when the window element itself took focus; passing false aligns the
			// element's bottom with the visible area.
			scrollIntoView(element);
		}
	}

	public native void scrollIntoView(Element dlg) /*-{
		dlg.scrollIntoView(false);
	}-*/;

	private native void addFocusCaptureHandler(Element element, JavaScriptObject focusCaptureHandler) /*-{
		element.addEventListener("focus", focusCaptureHandler, true);
	}-*/;

	private native void removeFocusCaptureHandler(Element element, JavaScriptObject focusCaptureHandler) /*-{
		element.removeEventListener("focus", focusCaptureHandler, true);
	}-*/;

	private native JavaScriptObject createFocusCaptureHandler()
	/*-{
		var that = this;
		return $entry(function(e) {
			return that.@com.branerix.component.client.widgets.windows.WindowBase::onFocusCapture(Lcom/google/gwt/user/client/Event;)(e);
		});
	}-*/;

	public void setCancelCommand(Command command) {
		m_shortcutHandler.addCommand("file.close.escape", command);
	}

	/**
	 * Returns the window manager that controls this window.
	 **/
	public final WindowManager getWindowManager(){
		return m_windowManager;
	}

	/**
	 * Returns window that this window belongs too, may be `null` if the
	 * window does not belong to another `<code>Window</code>`.
	 **/
	public final WindowBase getParentWindow(){
		return m_parent;
	}

	/**
	 * Sets the title of the window.
	 *
	 * @param title
	 *            The title of the window.
	 */
	public void setTitle(String title) {
		m_title = title;
	}
	/**
	 * Return current window title.
	 **/
	public String getTitle() {
		return m_title;
	}

	public void setSessionType(SessionType a_sessionType) {
		if(m_sessionType != a_sessionType) {
			m_sessionType = a_sessionType;
		}
	}

	public SessionType getSessionType() {
		return m_sessionType;
	}

	/**
	 * Sets the id of the widget.
	 */
	@Override
	public void setId(String id) {
		getElement().setId(id);
	}

	/**
	 * @return Id of the widget.
	 */
	@Override
	public final String getId() {
		return getElement().getId();
	}

	public final ShortcutHandler getShortcutHandler()
	{
		return m_shortcutHandler;
	}

	public abstract void setContent(Widget htmlpanel);

	public HandlerRegistration addCloseHandler(CloseHandler<WindowBase> handler) {
		return addHandler(handler, CloseEvent.getType());
	}

	public void hide() {
		// Fires a CloseEvent with this window as source and target to the handlers added through
		// addCloseHandler; the method itself does not detach the widget.
		CloseEvent.fire(this, this);
	}

	@Override
	public void onResize() {
		// Passes the resize only to the single child widget, and only when it implements
		// RequiresResize.
		if(getWidget() instanceof RequiresResize) {
			((RequiresResize)getWidget()).onResize();
		}
	}

	public void setToolbarContainer(final ToolbarContainer a_toolbarContainer) {
		if(a_toolbarContainer != null) {
			// Makes this window the container's restore-focus target, so focus can come back here
			// from the toolbar.
			a_toolbarContainer.setRestoreFocus(this);
			Command gotoToolbar = new Command() {
				@Override
				public void execute() {
					a_toolbarContainer.setFocus();
				}
			};

			m_shortcutHandler.addCommand("goto.session.toolbar", gotoToolbar);
		}
	}

	public void setRestoreFocus(HasRestoreFocus a_restoreFocus) {
		// restoreFocus consults this target before falling back to the remembered element; null
		// disables that step.
		m_nestedRestoreFocus = a_restoreFocus;
	}

	public void setSessionId(String a_sessionId) {
		m_sessionId = a_sessionId;
	}

	public String getSessionId() {
		return m_sessionId;
	}
}
