package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.TextArea;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.branerix.component.client.utils.AccessibilityUtils;
import com.branerix.component.client.utils.BrowserUtils;
import com.branerix.component.client.utils.selection.DocumentSelectionChangeEvent;
import com.branerix.component.client.utils.selection.Selection;

/**
 * <code>TextAreaField</code> is a text-area widget that can listen for selection
 * change events.
 *
 * <h3>CSS Style Rules</h3>
 * <ul>
 * <li>.TextAreaField { default styling for the widget }</li>
 * </ul>
 */
public class TextAreaField extends TextArea implements HasId, HasColor, HasTooltip, HasFlexibleHeight, HasFlexibleWidth,
                                                       HasTextSelection, HasReadOnly, DocumentSelectionChangeEvent.Handler, HasFontSize {

    /** The CSS style-name for the <code>TextAreaField</code> widget. */
    private static final String STYLENAME = "TextAreaField";

    /* On IE9 the cursor position is tracked separately and returned
     * from the recorded value while the text area doesn't have focus.
     */
    private static final boolean s_useIE9Fix = BrowserUtils.isIE9();

    /** The last recorded cursor position. */
    private int m_lastCursorPos = 0;

    /** Contains true if the element currently has focus. */
    private boolean m_focused = false;

    /**
     * Handler registration to clear.
     */
    private HandlerRegistration m_handlerReg = null;

    /** Whether this text-area should accept tab input or not. */
    private boolean m_insertTabs = false;

    /**
     * Constructor.
     */
    public TextAreaField() {
        // disable the spell checker
        getElement().setPropertyBoolean("spellcheck", false);
        setStylePrimaryName(STYLENAME);
        setStaticAria();

        // attach focus, blur and key events
        sinkEvents(Event.FOCUSEVENTS | Event.KEYEVENTS);

        // for IE9 to record the cursor position on input
        if (s_useIE9Fix) {
            sinkCustomEvent(getElement(), "input");
        }
    }

    /**
     * Make this a static ARIA widget.
     */
    private void setStaticAria() {
        if (!AccessibilityUtils.getAriaEnabled()) {
            return;
        }

        Roles.getTextboxRole().setAriaMultilineProperty(getElement(), true);
    }

    /* (non-Javadoc)
     * @see com.google.gwt.user.client.ui.Widget#onAttach()
     */
    @Override
    public void onAttach() {
        super.onAttach();
        // The null check keeps a single registration across repeated attaches. The handler exists
        // only under the IE9 check, where it records the cursor position.
        if (m_handlerReg == null && s_useIE9Fix) {
            m_handlerReg = Selection.addDocumentSelectionChangeHandler(this);
        }
    }

    /* (non-Javadoc)
     * @see com.google.gwt.user.client.ui.Widget#onDetach()
     */
    @Override
    public void onDetach() {
        // Removing it on detach stops a document-wide handler from holding and updating a detached
        // widget.
        if (m_handlerReg != null) {
            m_handlerReg.removeHandler();
            m_handlerReg = null;
        }
        super.onDetach();
    }

    /**
     * Determines whether this text-area should accept tab input or not.
     *
     * @param insertTabs Contains <code>true</code> if the text area should accept tab input.
     */
    public void setInsertTabs(boolean insertTabs) {
        m_insertTabs = insertTabs;
    }

    /**
     * Determines if this text-area should accept tab input or not.
     *
     * @return <code>true</code> if this is a multi-line text area that should accept tabs.
     */
    public boolean getInsertTabs() {
        return m_insertTabs;
    }

    /**
     * Sinks a custom DOM event, since the GWT Event class
     * doesn't support all DOM events.
     *
     * @param elem The element in which to sink the event.
     * @param eventName The DOM event name.
     */
    private native void sinkCustomEvent(Element elem, String eventName) /*-{
    elem.addEventListener(eventName, $entry(function(event) {
      @com.google.gwt.user.client.DOM::dispatchEvent(Lcom/google/gwt/user/client/Event;Lcom/google/gwt/dom/client/Element;)(event, elem);
    }));
  }-*/;

    /* (non-Javadoc)
     * @see com.branerix.component.client.utils.selection.DocumentSelectionChangeEvent$Handler#onDocumentSelectionChange(com.branerix.component.client.utils.selection.DocumentSelectionChangeEvent)
     */
    @Override
    public void onDocumentSelectionChange(DocumentSelectionChangeEvent event) {
        // Only selections inside this element count. super.getCursorPos bypasses the override,
        // which would return the stored value while unfocused.
        if (Selection.get().createRange().getParentElement() == getElement()) {
            m_lastCursorPos = super.getCursorPos();
        }
    }

    /* (non-Javadoc)
     * @see com.google.gwt.user.client.ui.TextBoxBase#onBrowserEvent(com.google.gwt.user.client.Event)
     */
    @Override
    public void onBrowserEvent(Event event) {
        // The input event is sunk only under the IE9 check, so this branch records the position
        // after each edit.
        if ("input".equals(event.getType())) {
            // only sunk on IE9
            m_lastCursorPos = getCursorPos();
        } else {
            switch (event.getTypeInt()) {
                case Event.ONKEYDOWN:
                    // Caret and editing keys stop propagating, so enclosing key handlers don't act
                    // on them. Their default behavior is kept, since nothing is prevented.
                    switch (event.getKeyCode()) {
                        case KeyCodes.KEY_DELETE:
                        case 45: // insert
                        case KeyCodes.KEY_LEFT:
                        case KeyCodes.KEY_UP:
                        case KeyCodes.KEY_RIGHT:
                        case KeyCodes.KEY_DOWN:
                        case KeyCodes.KEY_PAGEDOWN:
                        case KeyCodes.KEY_PAGEUP:
                        case KeyCodes.KEY_HOME:
                        case KeyCodes.KEY_END:
                            event.stopPropagation();
                            break;

                        case KeyCodes.KEY_ENTER:
                            // Enter is kept from enclosing handlers too, while the newline is
                            // still inserted.
                            event.stopPropagation();
                            break;

                        case KeyCodes.KEY_TAB:
                            // Without m_insertTabs the key falls through, and Tab moves focus as
                            // usual.
                            if (m_insertTabs) {
                                // insert tab character in the text
                                int index = getCursorPos();

                                String text = getText();
                                // The tab is inserted at the cursor, and any selected text stays.
                                // With "ab" and the cursor at 1, the text becomes "a", tab, "b".
                                setText(text.substring(0, index) + "\t" + text.substring(index));
                                // setText does not keep the caret, so it is put back just after
                                // the inserted tab, here at 2.
                                setCursorPos(index + 1);

                                // prevent the tab key from changing focus
                                event.preventDefault();
                                event.stopPropagation();
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                case Event.ONFOCUS:
                    // m_focused decides whether getCursorPos reads the live or the recorded
                    // position.
                    m_focused = true;
                    setStyleDependentName("focus", true);
                    break;

                case Event.ONBLUR:
                    m_focused = false;
                    setStyleDependentName("focus", false);
                    break;

                default:
                    break;
            }
        }
        // Always runs, so GWT handlers on this widget still receive every event, including the
        // ones stopped above.
        super.onBrowserEvent(event);
    }

    /* (non-Javadoc)
     * @see com.google.gwt.user.client.ui.TextBoxBase#getCursorPos()
     */
    @Override
    public int getCursorPos() {
        // On IE9, while unfocused, this returns the position recorded by the input and selection
        // handlers instead of the live one.
        return (!m_focused && s_useIE9Fix) ? m_lastCursorPos : super.getCursorPos();
    }

    /* (non-Javadoc)
     * @see com.branerix.component.client.widgets.HasId#setId(java.lang.String)
     */
    @Override
    public void setId(String id) {
        getElement().setId(id);
    }

    /* (non-Javadoc)
     * @see com.branerix.component.client.widgets.HasId#getId()
     */
    @Override
    public String getId() {
        return getElement().getId();
    }

    /* (non-Javadoc)
     * @see com.branerix.component.client.widgets.HasTooltip#setTooltip(java.lang.String)
     */
    @Override
    public void setTooltip(String text) {
        Tooltip.setTooltip(this, text);
    }

    /* (non-Javadoc)
     * @see com.branerix.component.client.widgets.HasColor#setForegroundColor(java.lang.String)
     */
    @Override
    public void setForegroundColor(String color) {
        getElement().getStyle().setColor(color);
    }

    /* (non-Javadoc)
     * @see com.branerix.component.client.widgets.HasColor#setBackgroundColor(java.lang.String)
     */
    @Override
    public void setBackgroundColor(String color) {
        getElement().getStyle().setBackgroundColor(color);
    }

    /**
     * Determines whether this text area should be displayed as a monospace text area or not.
     *
     * @param monospace Contains <code>true</code> if this text area should be displayed as
     * a monospace text area.
     */
    public void setMonospace(boolean monospace) {
        setStyleDependentName("monospace", monospace);
    }

    /* (non-Javadoc)
     * @see com.branerix.component.client.widgets.HasTextSelection#selectAll()
     */
    @Override
    public void selectAll() {
    }

    /* (non-Javadoc)
     * @see com.branerix.component.client.widgets.HasFontSize#setFontSize(java.lang.String)
     */
    @Override
    public void setFontSize(String size) {
        getElement().getStyle().setProperty("fontSize", size);
    }

    /* (non-Javadoc)
     * @see com.branerix.component.client.widgets.HasFontSize#getFontSize()
     */
    @Override
    public String getFontSize() {
        return getElement().getStyle().getProperty("fontSize");
    }
}
