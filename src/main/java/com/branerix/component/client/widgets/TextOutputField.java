/*
 * Shows read-only text in a wrapped Label, with two optional modes that change what setText puts
 * on screen. In password mode the real text is kept in m_text and the label shows one mask
 * character per character, so getText reads m_text instead of the label. With hyperlinks enabled,
 * setText checks whether the shown text is exactly one URI; if so it adds the "Hyperlink" style
 * and keeps the canonical URI, which a click on the label opens in a new window. Color, id,
 * alignment and multi-line calls go straight to the label.
 */
package com.branerix.component.client.widgets;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.ValueBoxBase;
import com.branerix.component.client.utils.JsWindow;
import com.branerix.component.client.utils.UriUtils;

import java.util.Arrays;

public class TextOutputField  extends Composite implements HasId, HasColor, HasTooltip,
        HasText, HasPassword, HasFlexibleWidth, HasFlexibleHeight, HasHyperlinks,
        ClickHandler, HasTextAlignment, HasFontSize {

    /**
     * Mask character repeated once per character of the real text while password mode is on.
     */
    private static final char  PASSWORD_CHAR = (char) 0x25CF;
    private static final String STYLENAME = "TextOutputField";

    private final Label m_label;
    private boolean     m_password = false;
    private boolean     m_hyperlinksEnabled = false;
    private String      m_hyperlink = null;
    /**
     * Unmasked text while password mode is on; setPassword(false) sets it back to null.
     */
    private String      m_text = null;

    public TextOutputField() {
        m_label = new Label("");
        initWidget(m_label);
        addStyleName(STYLENAME);
        // Listens for clicks on the label's DOM element so onClick can follow a detected
        // hyperlink.
        m_label.addDomHandler(this, ClickEvent.getType());
    }

    public void setMultiLine(boolean multiline) {
        m_label.setMultiLine(multiline);
    }

    @Override
    public void setForegroundColor(String color) {
        m_label.setForegroundColor(color);
    }

    @Override
    public void setBackgroundColor(String color) {
        m_label.setBackgroundColor(color);
    }

    @Override
    public void setTooltip(String text) {
        Tooltip.setTooltip(this, text);
    }

    @Override
    public void setId(String id) {
        m_label.setId(id);
    }

    @Override
    public String getId() {
        return m_label.getId();
    }

    public String  getText() {
        // In password mode the label holds only mask characters, so the stored real text is
        // returned.
        return m_password ? m_text : m_label.getText();
    }

    public void setText(String text) {
        // Evaluate text for password output.
        if (m_password) {
            // Keeps the real text, then replaces it with a mask of the same length, e.g. "abc"
            // becomes three PASSWORD_CHAR; text must be non-null here because its length is taken.
            m_text = text;
            char [] password = new char[text.length()];
            Arrays.fill(password, PASSWORD_CHAR);
            text = new String(password);
        }

        // Evaluate text for hyperlinks.
        if (m_hyperlinksEnabled) {
            // Runs on the text about to be displayed, so in password mode the mask string is what
            // gets tested.
            checkHyperlink(text);
        }

        // Update label.
        m_label.setText(text);
    }

    private void checkHyperlink(String value) {
        UriUtils.UriMatch[] matches = UriUtils.findUris(value);
        if (matches.length == 1 && matches[0].getStart() == 0 && matches[0].getLength() == value.length()) {
            addStyleName("Hyperlink");
            m_hyperlink = matches[0].getCanonicalUri();
        } else {
            removeStyleName("Hyperlink");
            m_hyperlink = null;
        }
    }

    @Override
    public void setPassword(boolean enabled) {
        if (m_password != enabled) {
            if (enabled) {
                // Reads the visible text and sets the flag before calling setText, so setText
                // stores the text and shows its mask.
                m_text = m_label.getText();
                m_password = true;
                setText(m_text);
            } else {
                // Writes the stored text straight to the label, bypassing setText, so hyperlink
                // detection is not run again here.
                m_label.setText(m_text);
                m_password = false;
                m_text = null;
            }
        }
    }

    @Override
    public boolean getPassword() {
        return m_password;
    }

    @Override
    public void setHyperlinksEnabled(boolean enabled) {
        m_hyperlinksEnabled = enabled;
    }

    @Override
    public boolean getHyperlinksEnabled() {
        return m_hyperlinksEnabled;
    }

    public void onClick(ClickEvent event) {
        if (m_hyperlinksEnabled) {
            if (m_hyperlink != null) {
                // Opens the URI stored by the last setText in a new window; text without a
                // full-URI match has no stored URI, so the click does nothing.
                JsWindow.open(m_hyperlink, "_blank");
            }
        }
    }

    @Override
    public void setTextAlignment(ValueBoxBase.TextAlignment alignment) {
        // An alignment outside these four cases leaves the label's alignment as it was.
        switch (alignment) {
            case JUSTIFY:
                m_label.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_JUSTIFY);
                break;
            case LEFT:
                m_label.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
                break;
            case RIGHT:
                m_label.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
                break;
            case CENTER:
                m_label.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
                break;
        }
    }

    @Override
    public void setFontSize(String size) {
        // The style goes on this composite's element, which initWidget made the label's element.
        getElement().getStyle().setProperty("fontSize", size);
    }

    @Override
    public String getFontSize() {
        return getElement().getStyle().getProperty("fontSize");
    }
}
