package com.branerix.component.client.widgets;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Image;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.branerix.component.client.utils.AsyncResource;

/**
 * This class represents a simple push button.
 * 
 * <p>
 * Icons are handled by supplying an Icon object that encapsulates all relevant
 * information for supported icon states- enabled, disabled, hover, and pressed.
 * Optional text is retrieved from the standard HasText implementation.
 * </p>
 */
public class Button 
	extends ButtonBase
	implements IsButton
{
	/* Variables */
	private Icon m_icon;
	/**
	 * Created only when a non-null icon is set, reused for later icons, and dropped again when the
	 * icon is cleared.
	 */
	private com.google.gwt.user.client.ui.Image m_image;
	/**
	 * Id last set on the button, applied to the internal image when it is created.
	 */
	private String m_id;
	/**
	 * Last resource whose URL was applied, so the URL is set only when the chosen state image
	 * actually changes.
	 */
	private ImageResource m_resource;
	/**
	 * Pending load handler of an asynchronous icon; only one may be pending at a time.
	 */
	private HandlerRegistration m_iconHandlerRegistration;
	
	/* Constructors */
	public Button()
	{
		super();
	}
	
	public Button( final Icon a_icon ) {
		this();
		setIcon( a_icon );
	}
	
	public Button( final AsyncResource<Icon> a_icon ) {
		this();
		setIcon( a_icon );
	}
	
	public Button( final String a_text ) {
		this();
		setText( a_text );
	}

	public Button( final Icon a_icon, final String a_text ) {
		this();
		setText( a_text );
		setIcon( a_icon );
	}
	
	public Button( final AsyncResource<Icon> a_icon, final String a_text ) {
		this();
		setText( a_text );
		setIcon( a_icon );
	}
	
	/* Public */
	public Icon getIcon() {
		return m_icon;
	}

	public void setIcon( final Icon a_icon ) {
		// Drop a pending asynchronous load first, so a late load cannot replace the icon being set
		// now.
		if ( null != m_iconHandlerRegistration ) {
			m_iconHandlerRegistration.removeHandler();
			m_iconHandlerRegistration = null;
		}
		
		m_icon = a_icon;
		
		if ( null == m_icon ) {
			m_image = null;
			m_resource = null;
			setImage( m_image );
		}
		else {
			
			if ( m_image == null ) {
				m_image = new com.google.gwt.user.client.ui.Image();
				if ( m_id != null ) {
					m_image.getElement().setId( m_id + "-image" );
				}
				setImage( m_image );
			}
			
			updateImage();
		}
	}
	
	public void setIcon( final AsyncResource<Icon> a_icon ) {
		
		if ( null != m_iconHandlerRegistration ) {
			m_iconHandlerRegistration.removeHandler();
			m_iconHandlerRegistration = null;
		}
		
		if (null != a_icon) {
			
			// Apply the icon once the resource has loaded.
			m_iconHandlerRegistration = a_icon.addLoadHandler(new LoadHandler() {
				
				@Override
				public void onLoad( final LoadEvent a_event ) {
					// The registration is removed inside setIcon(Icon) too, so later icon changes
					// do not touch this handler.
					setIcon( a_icon.getResource() );
					m_iconHandlerRegistration = null;
				}
			});
		}
		else {
			// A null resource clears the icon at once, as setIcon((Icon) null) does.
			setIcon( (Icon) null );
		}
	}
	
	@Override
	public void onBrowserEvent( final com.google.gwt.user.client.Event a_event ){
		
		// Read before the base class handles the event, since that call may change the widget's
		// state.
		int type = DOM.eventGetType( a_event );
		
		super.onBrowserEvent( a_event );
		
		// Handle key events.
		if( ( a_event.getTypeInt() & Event.KEYEVENTS ) != 0 ) {
			
			int keyCode = a_event.getKeyCode();
			
			switch( type ) {
				
				case com.google.gwt.user.client.Event.ONKEYDOWN: {
					// Enter is handled here in addition to Space in ButtonBase.
					if( keyCode == KeyCodes.KEY_ENTER ) {
						setFocus( true );
						setPressed( true );
						a_event.stopPropagation();
					}
				} break;
				
				case com.google.gwt.user.client.Event.ONKEYUP: {
					// Only a press that started while the button had focus completes as a click.
					if( isPressed() && hasFocus() && ( keyCode == KeyCodes.KEY_ENTER ) ) {
						if( !isStayPressed() ) {
							setPressed( false );
						}
						onClick();
						a_event.stopPropagation();
					}
				} break;
			}
		}
	}
	
	/**
	 * Override to set the proper images for the internal image.
	 */
	protected void onStateChanged() {
		
		super.onStateChanged();
		
		updateImage();
	}
	
	/**
	 * Sets the id of the button and derives the id of the internal image from it.
	 * @param a_id The id.
	 */
	@Override
	public void setId( String a_id ) {
		super.setId( a_id );
		m_id = a_id;
		
		if ( m_image != null ) {
			m_image.getElement().setId(a_id + "-image");
		}
	}
	
	@Override
	public void setTooltip( final String a_toolTipText ) {
		Tooltip.setTooltip( this, a_toolTipText );
		
		super.updateDynamicAria();
	}
	
	@Override
	public void setFontSize( final String a_fontSize ) {
		getElement().getStyle().setProperty( "fontSize", a_fontSize );
	}
	
	@Override
	public String getFontSize() {
		return getElement().getStyle().getProperty( "fontSize" );
	}
	
	/* Private */
	private final void updateImage() {
		
		if (m_icon != null) {
			
			ImageResource res;
			
			// Disabled wins over pressed, and pressed over hover.
			if (!isEnabled()) {
				res = m_icon.getDisabledResource();
			}
			else if (isPressed()) {
				res = m_icon.getPressedResource();
			}
			else if (isHovering()) {
				res = m_icon.getHoverResource();
			}
			else {
				res = m_icon.getEnabledResource();
			}
			
			// Compared by identity; the same resource object is never reapplied.
			if (m_resource != res) {
				m_image.setUrl(res.getSafeUri());
				m_resource = res;
			}
		}
	}

}
