package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.MouseEvent;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.ValueBoxBase;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.utils.AccessibilityUtils;
import com.branerix.component.client.utils.JsWindow;
import com.branerix.component.client.utils.StringUtils;
import com.branerix.component.client.utils.UriUtils;

/**
 * A <code>TextInputField</code> is a single-row text input field with alignment support.
 */
public class TextInputField extends TextBox implements HasId, HasColor, HasTooltip, HasFlexibleWidth, HasTextSelection,
        HasReadOnly, HasPassword, HasHyperlinks, ClickHandler, MouseMoveHandler, MouseOutHandler,
        HasTextAlignment, HasFontSize {

    /** The CSS style-name for the <code>TextInputField</code> widget. */
    private static final String STYLENAME = "TextInputField";

    /** Whether hyperlink support is enabled for the field. */
    private boolean m_hyperlinksEnabled = false;

    /** Current hyperlink, or <code>null</code> if no hyperlink is active. */
    private String m_hyperlink = null;

    /** Whether the text-field has a custom tooltip set. */
    private boolean m_hasTooltip = false;

    /**
     * Constructor.
     */
    public TextInputField() {
        super();

        setStylePrimaryName(STYLENAME);
        // Turns off automatic text direction estimation, so direction does not follow the typed
        // text.
        setDirectionEstimator(false);

        // Key events must be sunk for onBrowserEvent to see key-down.
        sinkEvents(Event.KEYEVENTS);
        // The field handles its own clicks and mouse moves for Ctrl-click hyperlinks.
        addClickHandler(this);
        addMouseOutHandler(this);
        addMouseMoveHandler(this);
        setStaticAria();
    }

    /**
     * Constructor.
     *
     * @param text The initial text.
     */
    public TextInputField(String text) {
        this();
        setText(text);
        // Hyperlinks start disabled, so this clears the hyperlink style and, with no custom
        // tooltip, the tooltip as well.
        setHyperlinksEnabled(getHyperlinksEnabled());
    }

    /* (non-Javadoc)
     * @see com.google.gwt.user.client.ui.TextBoxBase#setText(java.lang.String)
     */
    @Override
    public void setText(String text) {
        // check for hyperlink
        super.setText(text);
        // The text is set first, so the check sees the new content. With hyperlinks off, the
        // styling is left as it is.
        if (m_hyperlinksEnabled) {
            checkHyperlink(text);
        }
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
     * @see com.branerix.component.client.widgets.HasPassword#setPassword(boolean)
     */
    @Override
    public void setPassword(boolean isPassword) {
        getElement().setPropertyString("type", isPassword ? "password" : "text");
    }

    /* (non-Javadoc)
     * @see com.branerix.component.client.widgets.HasPassword#getPassword()
     */
    @Override
    public boolean getPassword() {
        return "password".equals(getElement().getPropertyString("type"));
    }

    /* (non-Javadoc)
     * @see com.branerix.component.client.widgets.HasTooltip#setTooltip(java.lang.String)
     */
    @Override
    public void setTooltip(String text) {
        // m_hasTooltip decides whether hyperlink handling may set or clear the tooltip.
        m_hasTooltip = StringUtils.isNotEmpty(text);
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

    /* (non-Javadoc)
     * @see com.google.gwt.user.client.ui.TextBoxBase#onBrowserEvent(com.google.gwt.user.client.Event)
     */
    @Override
    public void onBrowserEvent(Event event) {
        switch (event.getTypeInt()) {
            case Event.ONKEYDOWN:
                // Editing and caret keys stop propagating, so enclosing key handlers ignore them.
                // Up, Down, Enter and Tab are left to propagate.
                switch (event.getKeyCode()) {
                    case KeyCodes.KEY_DELETE:
                    case 45: // insert
                    case KeyCodes.KEY_BACKSPACE:
                    case KeyCodes.KEY_LEFT:
                    case KeyCodes.KEY_RIGHT:
                    case KeyCodes.KEY_HOME:
                    case KeyCodes.KEY_END:
                        event.stopPropagation();
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
        super.onBrowserEvent(event);

        // This is updated after super, so text changed by this event counts. The style is
        // refreshed only on browser events.
        setStyleDependentName("empty", getText().isEmpty());
    }

    //-- URI hyperlink support --//

    /**
     * Checks whether the current field content counts as a hyperlink or not.
     *
     * @param value The field content to check.
     */
    private void checkHyperlink(String value) {
        // hyperlink support
        UriUtils.UriMatch[] matches = UriUtils.findUris(value);
        // The whole content must be exactly one URI: one match starting at 0 and as long as the
        // text. A 20-character value counts only if the match has start 0 and length 20.
        if (matches.length == 1 && matches[0].getStart() == 0 && matches[0].getLength() == value.length()) {
            addStyleName("Hyperlink");
            // The canonical form is what a Ctrl-click opens.
            m_hyperlink = matches[0].getCanonicalUri();

            if (!m_hasTooltip) {
                // add hyperlink tooltip, if no tooltip already exists
                Tooltip.setTooltip(this, LabelConstants.INSTANCE.ClickToOpenLink());
            }
        } else {
            // clear hyperlink style
            clearHyperlinkStyle();
        }

        // Runs after either branch, so the link role follows m_hyperlink.
        updateDynamicAria();
    }

    /**
     * Clears the hyperlink styling from the field.
     */
    private void clearHyperlinkStyle() {
        // A custom tooltip is left in place; only the hyperlink tooltip is removed.
        if (!m_hasTooltip) {
            Tooltip.setTooltip(this, null);
        }

        removeStyleName("Hyperlink");
        setStyleDependentName("hover", false);
        m_hyperlink = null;
    }

    /* (non-Javadoc)
     * @see com.branerix.component.client.widgets.HasHyperlinks#setHyperlinksEnabled(boolean)
     */
    @Override
    public void setHyperlinksEnabled(boolean enabled) {
        m_hyperlinksEnabled = enabled;
        if (enabled) {
            // Enabling re-checks the current text at once instead of waiting for the next setText.
            checkHyperlink(getText());
        } else {
            clearHyperlinkStyle();
            updateDynamicAria();
        }
    }

    /* (non-Javadoc)
     * @see com.branerix.component.client.widgets.HasHyperlinks#getHyperlinksEnabled()
     */
    @Override
    public boolean getHyperlinksEnabled() {
        return m_hyperlinksEnabled;
    }

    /* (non-Javadoc)
     * @see com.google.gwt.event.dom.client.ClickHandler#onClick(com.google.gwt.event.dom.client.ClickEvent)
     */
    @Override
    public void onClick(ClickEvent event) {
        // Only a left click with Ctrl and no other modifier opens the link; a plain click places
        // the caret as usual.
        if (m_hyperlink != null && event.getNativeButton() == NativeEvent.BUTTON_LEFT && hasUriOpenModifiers(event)) {
            JsWindow.open(m_hyperlink, "_blank");
            // The default is prevented only when the link was opened.
            event.preventDefault();
            event.stopPropagation();
        }
    }

    /* (non-Javadoc)
     * @see com.google.gwt.event.dom.client.MouseOutHandler#onMouseOut(com.google.gwt.event.dom.client.MouseOutEvent)
     */
    @Override
    public void onMouseOut(MouseOutEvent event) {
        setStyleDependentName("hover", false);
    }

    /* (non-Javadoc)
     * @see com.google.gwt.event.dom.client.MouseMoveHandler#onMouseMove(com.google.gwt.event.dom.client.MouseMoveEvent)
     */
    @Override
    public void onMouseMove(MouseMoveEvent event) {
        // Recomputed on every move, because Ctrl may be pressed or released while the pointer
        // stays over the field.
        setStyleDependentName("hover", (m_hyperlink != null && hasUriOpenModifiers(event)));
    }

    /**
     * Returns whether a mouse event has the correct modifiers for opening
     * hyperlinks, which is when a ctrl key is down and no other modifiers
     * are active.
     *
     * @param event The event.
     *
     * @return <code>true</code> if the event can be used to open a hyperlink.
     */
    private static boolean hasUriOpenModifiers(MouseEvent<?> event) {
        return event.isControlKeyDown() && !event.isAltKeyDown() && !event.isMetaKeyDown() && !event.isShiftKeyDown();
    }

    /* (non-Javadoc)
     * @see com.branerix.component.client.widgets.HasTextAlignment#setTextAlignment(com.google.gwt.user.client.ui.ValueBoxBase$TextAlignment)
     */
    @Override
    public void setTextAlignment(ValueBoxBase.TextAlignment aligment) {
        setAlignment(aligment);
    }

    /**
     * Returns the foreground color of the field.
     *
     * @return The foreground color.
     */
    public String getForegroundColor() {
        String result = getElement().getStyle().getColor();
        return result;
    }

    /**
     * Returns whether the whole field content is selected.
     *
     * @return <code>true</code> if all content is selected.
     */
    public boolean isAllContentSelected() {
        // An empty field counts as fully selected, since both lengths are 0.
        return getSelectionLength() == getText().length();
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
        return getElement().getStyle().getFontSize();
    }

    /** Set the static ARIA markup. */
    private void setStaticAria() {
        if (!AccessibilityUtils.getAriaEnabled()) {
            return;
        }

        Roles.getTextboxRole().set(getElement());
    }

    /** Update the dynamic ARIA markup. */
    private void updateDynamicAria() {
        if (!AccessibilityUtils.getAriaEnabled()) {
            return;
        }

        if (m_hyperlink == null) {
            Roles.getLinkRole().remove(getElement());
        } else {
            Roles.getLinkRole().set(getElement());
        }
    }
}
