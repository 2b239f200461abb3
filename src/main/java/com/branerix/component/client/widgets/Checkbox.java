/*
 * A tri-state checkbox built on ButtonBase, which turns a left mouse up or a space key release
 * into a synthetic click; the click handler here moves the state forward through setValue.
 * setValue stores the state, refreshes the image and ARIA, and can fire a ValueChangeEvent. Base
 * changes to focus, enabled or read-only all pass through onStateChanged into updateState, so the
 * image and ARIA follow them. Read-only is kept as a DOM property on the element, not in a field.
 */
package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.CheckedValue;
import com.google.gwt.aria.client.Roles;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Image;
import com.branerix.component.client.themes.ThemedResources;
import com.branerix.component.client.utils.AccessibilityUtils;

/**
 * Implements a checkbox.
 */
public class Checkbox
	extends ButtonBase
	implements HasReadOnly, HasColor, HasValue<Checkbox.State>, HasText, HasTooltip, HasFontSize
{
	/* Constants */
	private static final String STYLENAME = "Checkbox";
	
	/**
	 * Created by GWT deferred binding and shared by every checkbox made with the no-argument
	 * constructor.
	 */
	private static final Resources DEFAULT_RESOURCES = GWT.create(DefaultResources.class);
	
	/* Enums */
	public static enum State {
		UNSELECTED,
		SELECTED,
		PARTIAL
	}
	
	/* Interfaces */
	public interface DefaultResources
		extends Resources, ThemedResources
	{
	}
	
	public interface Resources {
		
		/**
		 * Checkbox check image.
		 * @return The image.
		 */		
		ImageResource icnOnEnabled();
		
		/**
		 * Checkbox disabled check image.
		 * @return The image.
		 */		
		ImageResource icnOnDisabled();
		
		/**
		 * Checkbox readonly check image.
		 * @return The image.
		 */		
		ImageResource icnOnReadOnly();
		
		/**
		 * Checkbox hover image.
		 * @return The image.
		 */		
		ImageResource icnOnOver();
		


		/**
		 * Checkbox partial image.
		 * @return The image.
		 */		
		ImageResource icnPartialEnabled();
		
		/**
		 * Checkbox disabled partial image.
		 * @return The image.
		 */		
		ImageResource icnPartialDisabled();
		
		/**
		 * Checkbox readonly partial image.
		 * @return The image.
		 */		
		ImageResource icnPartialReadOnly();		
		
		
		
		/**
		 * Checkbox un-selected image.
		 * @return The image.
		 */		
		ImageResource icnOffEnabled();
		
		/**
		 * Checkbox disabled un-selected image.
		 * @return The image.
		 */		
		ImageResource icnOffDisabled();
		
		/**
		 * Checkbox readonly un-selected image.
		 * @return The image.
		 */		
		ImageResource icnOffReadOnly();
		
		/**
		 * Checkbox un-selected with focus image.
		 * @return The image.
		 */		
		ImageResource icnOffFocus();
		
		/**
		 * Checkbox selected with focus image.
		 * @return The image.
		 */		
		ImageResource icnOnFocus();
		
		/**
		 * Checkbox partial with focus image.
		 * @return The image.
		 */		
		ImageResource icnPartialFocus();
	}
	
	/* Variables */
	private State m_state = State.UNSELECTED;
	/**
	 * Compared by identity in updateImage, so the image URL is only rewritten when a different
	 * resource is chosen; starting at null makes the first update always set the image.
	 */
	private ImageResource m_currentResource = null;
	
	/**
	 * One Image is reused for all states and only its URL changes; the first setImage call puts it
	 * into the element.
	 */
	private Image m_image = new Image();
	private final Resources m_resources;
	
	/* Constructors */
	public Checkbox() {
		this( DEFAULT_RESOURCES );
	}
	
	public Checkbox( final Resources a_resources ) {
		// Must be assigned before updateState below, because updateImage reads these resources.
		m_resources = a_resources;
		addStyleName( STYLENAME );
		
		// UNSELECTED goes to SELECTED and SELECTED goes back to UNSELECTED, while PARTIAL goes to
		// SELECTED, never UNSELECTED; each change fires a ValueChangeEvent, and disabled or
		// read-only boxes ignore the click.
		addClickHandler( new ClickHandler() {
			@Override
			public void onClick( final ClickEvent a_event ) {
				if( !isEnabled() || isReadOnly() ) {
					return;
				}
				
				switch( m_state ) {
					case UNSELECTED: {
						setValue( State.SELECTED, true );
					} break;
					
					case SELECTED: {
						setValue( State.UNSELECTED, true );
					} break;
					
					case PARTIAL: {
						setValue( State.SELECTED, true );
					} break;
				}
			}
		});
		
		setStaticAria();		
		// Fields are set by now, so the initial UNSELECTED image and aria-checked state are
		// applied here.
		updateState();
	}
	
	public Checkbox( final String a_label ) {
		this();
		
		setText( a_label );
	}
	
	/* Private */
	private void updateImage() {
		// The state picks the image family, then read-only beats disabled, which beats focus,
		// which beats enabled; for example a SELECTED box that is both read-only and disabled
		// shows icnOnReadOnly. Hover and pressed do not change the image.
		ImageResource imgres = null;
		
		switch( m_state ) {
			case UNSELECTED: {
				
				if(isReadOnly()) {
					imgres = m_resources.icnOffReadOnly();
				}
				else if(!isEnabled()) {
					imgres = m_resources.icnOffDisabled();
				}
				else if( hasFocus() ) {
					imgres = m_resources.icnOffFocus();
				}				
				else {
					imgres = m_resources.icnOffEnabled();
				}
				
			} break;
			
			case PARTIAL:
			  {
				
				if(isReadOnly()) {
					imgres = m_resources.icnPartialReadOnly();
				}
				else if(!isEnabled()) {
					imgres = m_resources.icnPartialDisabled();
				}
				else if( hasFocus() ) {
					imgres = m_resources.icnPartialFocus();
				}				
				else {
					imgres = m_resources.icnPartialEnabled();
				}
				
			} break;
			
			case SELECTED:
			{
				
				if(isReadOnly()) {
					imgres = m_resources.icnOnReadOnly();
				}
				else if(!isEnabled()) {
					imgres = m_resources.icnOnDisabled();
				}
				else if( hasFocus() ) {
					imgres = m_resources.icnOnFocus();
				}				
				else {
					imgres = m_resources.icnOnEnabled();
				}
				
			} break;
		}
		
		if( m_currentResource != imgres ) {
			// Only reached if a resource method returns null; the image is then taken out, and a
			// later non-null resource puts m_image back in.
			if( imgres == null ){ 
				setImage( null );
			}
			else {
				m_image.setUrl( imgres.getSafeUri() );
				setImage( m_image );
			}
			m_currentResource = imgres;
		}
	}

	private void updateState() {
		updateImage();
		
		updateDynamicAria();
	}
	
	@Override
	protected void onStateChanged() {
		// The base call updates the CSS dependent styles first.
		super.onStateChanged();
		
		updateState();
	}
	
	/* Public */
	public HandlerRegistration addValueChangeHandler( final ValueChangeHandler<Checkbox.State> a_handler ) {
		return addHandler( a_handler, ValueChangeEvent.getType() );
	}

	@Override
	public Checkbox.State getValue() {
		return m_state;
	}

	
	@Override
	public void setValue( final Checkbox.State a_object ) {
		// The one-argument form always fires events.
		setValue( a_object, true );
	}
	
	@Override
	public void setValue( final Checkbox.State a_object, final boolean a_fireEvents ) {
		// Setting the current value again does nothing and fires no event.
		if( m_state != a_object ) {
			m_state = a_object;
			updateState();
			
			if (a_fireEvents) {
				ValueChangeEvent.fire(this, a_object);
			}
		}
	}

	@Override
	public boolean isReadOnly() {
		// Stored as a property on the div element; an unset property reads as false.
		return getElement().getPropertyBoolean( "readOnly" );
	}

	@Override
	public void setReadOnly( final boolean a_readonly ) {
		// Returning early skips a redundant state callback.
		if( a_readonly == isReadOnly() ) {
			return;
		}
		
		getElement().setPropertyBoolean( "readOnly", a_readonly );
		setStyleDependentName("readonly", a_readonly);
		
		// Runs the state callback so the read-only image and aria-disabled follow the change.
		onStateChanged();
	}
	
	@Override
	public void setForegroundColor( String a_color ) {
		getElement().getStyle().setColor( a_color );
	}

	@Override
	public void setBackgroundColor( String a_color ) {
		getElement().getStyle().setBackgroundColor( a_color );
	}
	
	
	@Override
	public void setText( final String a_text ) {
		super.setText( a_text );
		// The base adds the TextButton style when text first appears; it is removed again so the
		// checkbox does not take button text styling.
		removeStyleName( "TextButton" );
	}
	
	public void setText( final HasText a_text ) {
		setText( a_text.getText() );
	}
	
	@Override
	public void setTooltip( final String a_toolTipText ) {
		// ARIA is not refreshed here because this class's updateDynamicAria does not read the
		// tooltip.
		Tooltip.setTooltip( this, a_toolTipText );
	}
	
	@Override
	public void setFontSize( final String a_fontSize ) {
		getElement().getStyle().setProperty( "fontSize", a_fontSize );
	}
	
	@Override
	public String getFontSize() {
		return getElement().getStyle().getProperty( "fontSize" );
	}
	
	/**
	 * Sets the ARIA for the component
	 */
	@Override
	public void setStaticAria() {
		// Replaces the base version, so the label gets no presentation role and only the checkbox
		// role is set.
		if (!AccessibilityUtils.getAriaEnabled()) {
			return;
		}
		
		Roles.getCheckboxRole().set(getElement());
	}
	
	/**
	 * Update the dynamic ARIA.
	 */
	@Override
	public void updateDynamicAria() {
		if (!AccessibilityUtils.getAriaEnabled()) {
			return;
		}
		
		// The base method is not called, so none of its image ARIA handling applies to the
		// checkbox.
		CheckedValue value = CheckedValue.FALSE;
		// The ButtonBase constructor calls this override before this class's field initialisers
		// run, so m_state can still be null; it is then read as UNSELECTED and reported as not
		// checked.
		switch(m_state == null ? State.UNSELECTED : m_state)
		{
		case PARTIAL: value = CheckedValue.MIXED; break;
		case SELECTED: value = CheckedValue.TRUE; break;
		default: break;
		}
		
		Roles.getCheckboxRole().setAriaCheckedState(getElement(), value);
		// A read-only box is announced as disabled, just like a disabled one.
		Roles.getCheckboxRole().setAriaDisabledState(getElement(), !isEnabled() || isReadOnly());
	}
	
}
