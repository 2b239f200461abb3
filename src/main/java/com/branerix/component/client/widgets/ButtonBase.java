package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.Image;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.utils.AccessibilityUtils;

/**
 * Implements a simple push button control.
 */
public abstract class ButtonBase 
	extends FocusWidget
	implements HasId, HasLabel
{
	/* Static Constants */
	private static final String STYLENAME = "Button";
	
	private static final String TEXT_BUTTON_STYLE = "TextButton";
	
	/* Variables */
	private Image m_image;
	private Label m_label;
	/**
	 * True only while onClick dispatches its synthetic click, so that click passes the ONCLICK
	 * check even when m_allowAriaClick is false.
	 */
	private boolean m_allowClick = false;
	private boolean m_hover = false;
	private boolean m_pressed = false;
	private boolean m_focus = false;
	private boolean m_isToggle = false;
	private boolean m_enabled = true;
	private boolean m_stayPressed = false;
	
	/**
	 * Cleared when a mouse up has already fired the click, so that the
	 * following native click is swallowed once.
	 */
	private boolean m_allowAriaClick = true;

	
	/* Constructors */
	/**
	 * Creates an empty button.
	 */
	public ButtonBase() {
		// A div, not a native button, so tab index 0 is needed to make it focusable.
		super( Document.get().createDivElement() );
		setTabIndex( 0 );
		m_label = new Label();
		
		// Hook up events
		sinkEvents( Event.ONCLICK | Event.MOUSEEVENTS | Event.FOCUSEVENTS | Event.KEYEVENTS );
		// dragstart has no event bit, so it is sunk by name.
		sinkBitlessEvent( "dragstart" );
		
		// Apply styles
		setStylePrimaryName( STYLENAME );
		setStaticAria();		
		updateStyle();
	}
	
	/**
	 * Creates a button with a text element.
	 */
	public ButtonBase( final String a_text ) 
	{
		this();
		
		setText( a_text );
	}

	/**
	 * Sets the id of the button and derives the ids of the label and image from it.
	 */
	@Override
	public void setId( String a_id ) {
		getElement().setId( a_id );
		m_label.setId( a_id + "-label" );
		
		if ( m_image != null ) {
			m_image.getElement().setId(a_id + "-image");
		}
	}
	
	@Override
	public String getId() {
		return getElement().getId();
	}
	
	
	/**
	 * Tracks the hover, pressed and focus states and fires clicks from mouse and keyboard.
	 */
	@Override
	public void onBrowserEvent( final Event a_event ) {
		// Handle mouse events
		int type = DOM.eventGetType( a_event );
		
		// A drag ends hover and press unless the button is held pressed.
		if ( "dragstart".equals( a_event.getType() ) ) {
			// Reset the hovering!
			if ( !m_stayPressed ) {
				reset();
			}
		}
		else {
			switch( type ) {
				
				case Event.ONCLICK: {
					// Disabled clicks return before the base class, so click handlers never see
					// them.
					if( !m_enabled ) {
						return;
					}
					a_event.stopPropagation();
					a_event.preventDefault();
					
					// If we are disallowing an aria click, don't focus or anything!
					if ( m_allowClick || m_allowAriaClick ) {
						// A click with no preceding mouse up, such as one from assistive
						// technology, keeps m_allowAriaClick true and goes through.
						setFocus( true );
					}
					else {
						// Swallow exactly one native click after a mouse up already clicked, and
						// skip the base class so handlers are not called twice.
						m_allowAriaClick = true;
						return;
					}
				} break;
				
				case Event.ONMOUSEDOWN: {
					if( !m_enabled ) {
						return;
					}
					// Only the left button presses the button.
					if( a_event.getButton() == Event.BUTTON_LEFT ) {
						setFocus( true );
						m_pressed = true;
						m_hover = true;
						onStateChanged();
					}
				} break;
				
				case Event.ONMOUSEUP: {
					if( !m_enabled ) {
						return;
					}
					// The release must follow a press on this button while still hovering; a
					// held-pressed button only releases when it is a toggle.
					if( m_pressed && isHovering() && ( a_event.getButton() == Event.BUTTON_LEFT )
							&& ( !m_stayPressed || isToggle() ) ) {
						m_pressed = false;
						onStateChanged();
						
						// The browser sends its own click after this mouse up; this flag makes
						// ONCLICK drop it.
						m_allowAriaClick = false;
						onClick();
					}
				} break;
				
				case Event.ONMOUSEOVER: {
					if( !m_enabled ) {
						return;
					}
					Element from = DOM.eventGetFromElement( a_event );
					// Moving over from a child element is not an entry.
					if( ( from == null ) || !getElement().isOrHasChild( from ) ) {
						m_hover = true;
						onStateChanged();
					}
				} break;
				
				case Event.ONMOUSEOUT: {
					if( !m_enabled ) {
						// Unlike other disabled events, mouse out and move still reach the base
						// class.
						super.onBrowserEvent( a_event );
						return;
					}
					Element to = DOM.eventGetToElement( a_event );
					// Leaving the window clears the state even when held pressed; moving onto a
					// child keeps it.
					if( ( to == null ) || ( !( getElement().isOrHasChild( to ) ) && !m_stayPressed ) ) {
						m_pressed = false;
						m_hover = false;
						onStateChanged();
					}
				} break;
				
				case Event.ONMOUSEMOVE: {
					if( !m_enabled ) {
						super.onBrowserEvent( a_event );
						return;
					}
				} break;
				
				case Event.ONFOCUS: {
					if( !m_enabled ) {
						return;
					}
					if( !m_focus ) {
						m_focus = true;
						onStateChanged();
					}
				} break;
				
				case Event.ONBLUR: {
					if( !m_enabled ) {
						return;
					}
					if( m_focus ) {
						m_focus = false;
						onStateChanged();
					}
				} break;
			}
		}
		
		super.onBrowserEvent( a_event );
		
		// Handle key events.
		if( ( a_event.getTypeInt() & Event.KEYEVENTS ) != 0 ) {
			
			int keyCode = a_event.getKeyCode();
			
			switch( type ) {
				
				case Event.ONKEYDOWN: {
					// preventDefault stops Space from scrolling the page.
					if( keyCode == KeyCodes.KEY_SPACE ) {
						m_focus = true;
						setPressed( true );
						a_event.preventDefault();
						a_event.stopPropagation();
					}
				} break;
				
				case Event.ONKEYUP: {
					// Release needs focus only, not a prior press.
					if( m_focus && ( keyCode == KeyCodes.KEY_SPACE ) ) {
						if( !m_stayPressed ) {
							setPressed( false );
						}
						onClick();
						a_event.preventDefault();
						a_event.stopPropagation();
					}
				} break;
			}
		}
	}
	
	/**
	 * Update the styles on the widget according to the state.
	 */
	private final void updateStyle() {
		// Apply styles
		setStyleDependentName( "disabled", !m_enabled );
		setStyleDependentName( "focus", m_enabled && m_focus );
		setStyleDependentName( "pressed", m_enabled && m_pressed );
		// Hover is not shown while pressed, and no state style is shown while disabled.
		setStyleDependentName( "hover", m_enabled && !m_pressed && m_hover );
		
		updateDynamicAria();
	}
	
	/**
	 * Physically fires a click event.
	 */
	public void onClick() {
		// Modifier keys of the current event are copied onto the synthetic click; the first
		// argument is the click count of 1.
		m_allowClick = true;
		
		boolean cntrlKey = false;
		boolean altKey = false;
		boolean shiftKey = false;
		boolean metaKey = false;
		
		Event currentEvent = Event.getCurrentEvent();
		if( currentEvent != null ) {
			cntrlKey = currentEvent.getCtrlKey();
			altKey = currentEvent.getAltKey();
			shiftKey = currentEvent.getShiftKey();
			metaKey = currentEvent.getMetaKey();
		}
		
		getElement().dispatchEvent(
				Document.get().createClickEvent( 1, 0, 0, 0, 0,
						cntrlKey, altKey, shiftKey, metaKey ) );
		
		// dispatchEvent runs the handlers synchronously, so the flag can be cleared right after.
		m_allowClick = false;
	}
	
	public void setText( final String a_text ) {
		String oldText = getText();
		
		boolean hasNewText = a_text != null && !a_text.isEmpty();
		boolean hadOldText = oldText != null && !getText().isEmpty();
		// The label element is inserted only when text appears and removed only when it
		// disappears, and it is kept after the image.
		if( hasNewText && !hadOldText ) {
			if( m_image != null ) {
				getElement().insertAfter( m_label.getElement(), m_image.getElement() );
			}
			else {
				getElement().insertFirst( m_label.getElement() );
			}
			addStyleName( TEXT_BUTTON_STYLE );
		}
		else if( !hasNewText && hadOldText ) {
			getElement().removeChild( m_label.getElement() );
			removeStyleName( TEXT_BUTTON_STYLE );
		}
		
		m_label.setText( a_text );
		
		updateDynamicAria();
	}
	
	public String getText() {
		return m_label.getText();
	}
	
	/**
	 * Retrieves the element of the button's text label.
	 * @return The element.
	 */
	public Element getLabelElement() {
		return m_label.getElement();
	}
	
	public Accelerator getAccelerator() {
		return m_label.getAccelerator();
	}
	
	public void setAccelerator( final Accelerator a_accelerator ) {
		m_label.setAccelerator( a_accelerator );
	}
	
	public void setImage( final Image a_image ) {
		// Setting the same image again changes no DOM but still refreshes the ARIA.
		if( a_image != m_image ) {
			if( a_image != null ) {
				if( m_image != null ) {
					// Replace the image if we already had one.
					getElement().replaceChild( a_image.getElement(), m_image.getElement() );
				}
				else if( m_label.getElement().getParentElement() != getElement() ) {
					// First image and no label, make it the first layer.
					getElement().insertFirst( a_image.getElement() );
				}
				else {
					// Position it before the label.
					getElement().insertBefore( a_image.getElement(), m_label.getElement() );
				}
			}
			else if( m_image != null ) {
				getElement().removeChild( m_image.getElement() );
			}
			
			m_image = a_image;
		}
		
		updateDynamicAria();
	}
	
	public Image getImage() {
		return m_image;
	}
	
	public void setEnabled( final boolean a_enabled ) {
		// Disabling also clears focus, press, hover and held press, so a re-enabled button starts
		// idle.
		if( a_enabled == m_enabled ) {
			return;
		}
		
		m_enabled = a_enabled;
		if( !m_enabled ) {
			m_focus = false;
			reset();
		}
		onStateChanged();
	}
	
	public boolean isEnabled() {
		return m_enabled;
	}

	protected final boolean isPressed() {
		return m_pressed;
	}
	
	public void setPressed( final boolean a_pressed ) {
		m_pressed = a_pressed;
		// An explicit press always ends a held press.
		m_stayPressed = false;
		onStateChanged();
	}

	/**
	 * Setting stayPressed causes the widget to stay pressed when returning to primary state.
	 * @param a_pressed
	 */
	public void stayPressed( final boolean a_pressed ) {
		m_stayPressed = a_pressed;
		m_pressed = a_pressed;
		// Hover is set together with press so that a following mouse up can release a toggle.
		m_hover = a_pressed;
		onStateChanged();
	}

	public boolean isStayPressed() {
		return m_stayPressed;
	}

	public void reset() {
		// reset the state back
		m_stayPressed = false;
		m_pressed = false;
		m_hover = false;
		
		onStateChanged();
	}
	
	public void setIsToggle( final boolean a_isToggle ) {
		m_isToggle = a_isToggle;
	}
	
	public boolean isToggle() {
		return m_isToggle;
	}

	/**
	 * Whether the mouse cursor is over the button.
	 * @return Whether the mouse cursor is over the button.
	 */
	protected final boolean isHovering() {
		return m_hover;
	}

	protected final boolean hasFocus() {
		return m_focus;
	}
	
	/**
	 * Callback for state changes.
	 */
	protected void onStateChanged() {
		updateStyle();
	}
	
	/**
	 * Sets the ARIA for the component
	 */
	protected void setStaticAria() {
		if (!AccessibilityUtils.getAriaEnabled()) {
			return;
		}
		
		Roles.getButtonRole().set(getElement());
		Roles.getPresentationRole().set(m_label.getElement());
	}
	
	/**
	 * Update the dynamic ARIA.
	 */
	public void updateDynamicAria() {
		if (!AccessibilityUtils.getAriaEnabled()) {
			return;
		}
		
		// Disabled
		Roles.getButtonRole().setAriaDisabledState(getElement(), !m_enabled);

		// If we have an image and text, hide the image from the ARIA
		if(m_image != null) {
			if(getText() != null && !getText().isEmpty()) {
				Roles.getButtonRole().setAriaHiddenState(m_image.getElement(), true);
			}
			else {
				Tooltip tooltip = Tooltip.getTooltip(this);
				
				// Expose the image again in case it was hidden while text was shown
				Roles.getButtonRole().setAriaHiddenState(m_image.getElement(), false);
				
				// Disallow clicking
				Roles.getButtonRole().setAriaDisabledState(m_image.getElement(), !m_enabled);

				// Override role
				Roles.getButtonRole().set(m_image.getElement());

				// Preferrably, we have a tool tip that describes this button
				if (tooltip != null) {
					Roles.getButtonRole().setAriaLabelProperty(m_image.getElement(),
							tooltip.getText());
				}
				else
				{
					// Don't have a tooltip, this isn't accessable
					Roles.getButtonRole().setAriaLabelProperty(m_image.getElement(),
							LabelConstants.INSTANCE.Unlabeled());
				}
			}
		}
	}

	@Override
	public Label getLabel() {
		return m_label;
	}
}
