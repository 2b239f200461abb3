package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.LabelElement;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.HasDirection;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.DirectionalTextHelper;
import com.google.gwt.user.client.ui.HasAutoHorizontalAlignment;
import com.google.gwt.user.client.ui.HasDirectionalText;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.ValueBoxBase;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.utils.AccessibilityUtils;

/**
 * A Label. 
 */
public class Label
	extends		Widget 
	implements	HasId, 
				HasAutoHorizontalAlignment, 
				HasDirectionalText, 
				HasAccelerator, 
				HasColor,
				HasTextAlignment,
				HasFontSize {
	
	private static final String STYLENAME = "Label";

	private final DirectionalTextHelper m_directionalTextHelper;
	private HasHorizontalAlignment.AutoHorizontalAlignmentConstant m_autoHorizontalAlignment;
	private HasHorizontalAlignment.HorizontalAlignmentConstant m_horzAlign = null;
	private boolean 	m_multiline = false;
	private String		m_text = null;
	private Accelerator m_accelerator;

	/**
	 * Creates a new label
	 */
	public Label() {
		// The root must be a label element, because assign() casts it with LabelElement.as to set
		// its "for" attribute.
		setElement(Document.get().createLabelElement());
		setStylePrimaryName(STYLENAME);
		// The false argument tells the helper the element is not inline.
		m_directionalTextHelper = new DirectionalTextHelper(getElement(), false);
		// With the estimator on, a DEFAULT direction is worked out from the text content, and
		// updateHorizontalAlignment follows that direction.
		m_directionalTextHelper.setDirectionEstimator(true);
	}
	
	/**
	 * Creates a new label with text
	 * 
	 * @param text	the label's text
	 */
	public Label(String text) {
		this();
		setText(text);
	}

	/**
	 * Creates a new label with text
	 * 
	 * @param text	the label's text
	 */
	public Label(HasText text) {
		this();
		setText(text);
	}

	/**
	 * Associates the label with a different control.
	 * 
	 * @param control	the control
	 */
	public void assign(HasId control) {
		String id = control.getId();
		// A control with a null or empty id leaves any earlier association in place.
		if (id != null && !id.isEmpty()) {
			LabelElement.as(getElement()).setHtmlFor(id);
		}
	}

	/**
	 * Makes the label multi-line.
	 * 
	 * @param multiline	whether the label shall be multi-line
	 */
	public void setMultiLine(boolean multiline) {
		m_multiline = multiline;
		// Re-renders the stored text so the new line handling applies. It must run before
		// updateDynamicAria, which reads m_text; m_text is null until the first setText, and this
		// call turns that null into "".
		setText(m_text);	// re-render the text with the new line handling
		setStyleDependentName("multiline", multiline);
		updateDynamicAria();
	}

	/**
	 * @return	whether the label is multi-line
	 */
	public boolean getMultiLine() {
		return m_multiline;
	}
	
	/**
	 * Sets the label's text
	 * 
	 * @param text	 the label's text
	 */
	public void setText(HasText text) {
		setText(text.getText());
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

	/**
	 * @return	the label's text
	 */
	public String getText() {
		return m_text;
	}

	/**
	 * Sets the label's text
	 * 
	 * @param text	the label's text
	 * @param dir	text direction
	 */
	public void setText(String text, HasDirection.Direction dir) {
		// Null and empty text both become "", so after any setText m_text is never null.
		text = text == null || text.isEmpty() ? "" : text;
		setStyleDependentName("empty", text.equals(""));
		// position of the accelerator character, if any
		final int accofs = m_accelerator != null ? m_accelerator.findInString(text) : -1;
		// getText returns this unescaped string, not the markup built below.
		m_text = text;	// store without escaping

		if (accofs < 0) {
			text = SafeHtmlUtils.htmlEscape(text);
		} else {
			// Each part is escaped on its own, so the <u> tags are the only raw markup. Example:
			// "Save" with the accelerator at offset 0 gives "<u>S</u>ave".
			text = SafeHtmlUtils.htmlEscape(text.substring(0, accofs)) + "<u>" +
				SafeHtmlUtils.htmlEscape(text.charAt(accofs)) + "</u>" +
				SafeHtmlUtils.htmlEscape(text.substring(accofs + 1));
		}
		// replace escaped \n
		if (m_multiline) {
			// Runs after escaping, so the inserted <br> stays markup. Both the two-character
			// sequence backslash-n and a real newline end up as a break: "a\\nb" becomes "a<br>b".
			text = text.replace("\\n", "\n");
			text = text.replace("\n", "<br>");
		}

		// use directional text helper for adding HTML
		m_directionalTextHelper.setTextOrHtml(text, dir, true);
		// The new text may change the estimated direction, which content-start and content-end
		// alignments depend on.
		updateHorizontalAlignment();
		updateDynamicAria();
	}
	
	/**
	 * Updates the dynamic ARIA properties of the <code>label</code>
	 */
	private void updateDynamicAria() {
		if (!AccessibilityUtils.getAriaEnabled()) {
			return;
		}
		// update the ARIA properties
		Roles.getPresentationRole().setAriaLabelProperty(getElement(),m_text.equals("") ? LabelConstants.INSTANCE.Unlabeled() : m_text);
		Roles.getTextboxRole().setAriaMultilineProperty(getElement(), m_multiline);
	}
	
	/**
	 * Sets the label's text
	 * 
	 * @param text	the label's text
	 */
	public void setText(String text) {
		setText(text, HasDirection.Direction.DEFAULT);
	}

	
	/* (non-Javadoc)
	 * @see com.google.gwt.user.client.ui.HasDirectionalText#getTextDirection()
	 */
	public HasDirection.Direction getTextDirection() {
		return m_directionalTextHelper.getTextDirection();
	}

	/* (non-Javadoc)
	 * @see com.google.gwt.user.client.ui.HasAutoHorizontalAlignment#getAutoHorizontalAlignment()
	 */
	public HasHorizontalAlignment.AutoHorizontalAlignmentConstant getAutoHorizontalAlignment() {
		return m_autoHorizontalAlignment;
	}
	
	/* (non-Javadoc)
	 * @see com.google.gwt.user.client.ui.HasHorizontalAlignment#getHorizontalAlignment()
	 */
    public HasHorizontalAlignment.HorizontalAlignmentConstant getHorizontalAlignment() {
    	return m_horzAlign;
    }

	/* (non-Javadoc)
	 * @see com.google.gwt.user.client.ui.HasAutoHorizontalAlignment#setAutoHorizontalAlignment(com.google.gwt.user.client.ui.HasAutoHorizontalAlignment.AutoHorizontalAlignmentConstant)
	 */
	public void setAutoHorizontalAlignment(HasHorizontalAlignment.AutoHorizontalAlignmentConstant autoAlignment) {
		m_autoHorizontalAlignment = autoAlignment;
		updateHorizontalAlignment();
	}
	
	/* (non-Javadoc)
	 * @see com.google.gwt.user.client.ui.HasHorizontalAlignment#setHorizontalAlignment(com.google.gwt.user.client.ui.HasHorizontalAlignment.HorizontalAlignmentConstant)
	 */
    public void setHorizontalAlignment(HasHorizontalAlignment.HorizontalAlignmentConstant align) {
    	// A plain alignment constant is stored as the auto alignment; updateHorizontalAlignment
    	// then uses it directly instead of resolving it against the text direction.
    	setAutoHorizontalAlignment(align);
    }

	/**
	 * Updates the label's horizontal alignment
	 */
	protected void updateHorizontalAlignment() {
		HasHorizontalAlignment.HorizontalAlignmentConstant align = null;
		if (m_autoHorizontalAlignment != null) {
			if (m_autoHorizontalAlignment instanceof HasHorizontalAlignment.HorizontalAlignmentConstant) {
				align = (HasHorizontalAlignment.HorizontalAlignmentConstant) m_autoHorizontalAlignment;
			} else {
				// ALIGN_CONTENT_START resolves to the start of the current text direction, and any
				// other auto constant to its end. Example: right-to-left text with content start
				// aligns right.
				align = m_autoHorizontalAlignment == ALIGN_CONTENT_START
						? HasHorizontalAlignment.HorizontalAlignmentConstant.startOf(m_directionalTextHelper.getTextDirection())
						: HasHorizontalAlignment.HorizontalAlignmentConstant.endOf(m_directionalTextHelper.getTextDirection());
			}
		}
		// This is a reference comparison, so the style is written only when the resolved constant
		// changes. A null alignment clears textAlign.
		if (align != m_horzAlign) {
			m_horzAlign = align;
			getElement().getStyle().setProperty("textAlign", m_horzAlign == null ? "" : m_horzAlign.getTextAlignString());
		}
	}

	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasAccelerator#getAccelerator()
	 */
	public Accelerator getAccelerator() {
		return m_accelerator;
	}
	
	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasAccelerator#setAccelerator(com.branerix.component.client.widgets.Accelerator)
	 */
	public void setAccelerator(Accelerator accelerator) {
		m_accelerator = accelerator;
		// Re-renders so the underline moves to the new accelerator, or is dropped when the
		// accelerator is null.
		setText(getText());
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
     * Adds a click handler to the label
     * 
     * @param handler the click handler
     * 
     * @return a registration handler
     */
    public HandlerRegistration addClickHandler(ClickHandler handler) {
      return addDomHandler(handler, ClickEvent.getType());
    }
    
	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasTextAlignment#setTextAlignment(com.google.gwt.user.client.ui.ValueBoxBase.TextAlignment)
	 */
	@Override
	public void setTextAlignment(ValueBoxBase.TextAlignment alignment) {
		HasHorizontalAlignment.HorizontalAlignmentConstant halign;
	    switch (alignment) {
	    case CENTER: 	halign = HasHorizontalAlignment.ALIGN_CENTER; break;
		case JUSTIFY: 	halign = HasHorizontalAlignment.ALIGN_JUSTIFY; break;
	    case RIGHT:		halign = HasHorizontalAlignment.ALIGN_RIGHT; break;
	    // LEFT and any value not listed above map to left alignment.
	    case LEFT:
	    default: 		halign = HasHorizontalAlignment.ALIGN_LEFT;
	    }
	    setHorizontalAlignment(halign);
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
