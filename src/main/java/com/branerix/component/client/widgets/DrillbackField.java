/*
 * Wraps a caller-supplied control and an icon button in one flow panel, with the button added
 * after the control so it sits at the right. A button click, or Ctrl+B with no Shift, Alt or Meta,
 * fires a DrillbackEvent to handlers added through addDrillbackHandler. A click anywhere in the
 * widget moves focus to the control when it is Focusable. Enabled state belongs to the button
 * alone, so disabling leaves the control usable.
 */
package com.branerix.component.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.themes.ColorScheme;
import com.branerix.component.client.themes.ThemedResources;
import com.branerix.component.client.utils.ImageUtils;
import com.branerix.component.client.widgets.events.DrillbackEvent;

/** A control with a drillback button at the right. <br>
 * 
 * Clicking the button or pressing CTRL+B fires a {@link DrillbackEvent}.
 * 
 */
public class DrillbackField extends Composite
	implements HasId, HasEnabled, HasFlexibleWidth, HasDrilldownButton {
	
	/** The resources. */
	private static final Resources DEFAULT_RESOURCES = GWT.create(DefaultResources.class);
	
	
	public interface Resources {
		
		/** The drillback button icon. */
		public ImageResource btn_drillback_enabled();
		
	}
	
	
	public interface DefaultResources extends Resources, ThemedResources {}
	
	
	private static final String STYLENAME = "DrilldownField";
	
	
	private final FlowPanel m_panel;
	
	private final Button m_button;
	
	private final Widget m_control;
	
	
	/** Create a new widget. */
	public DrillbackField( Widget a_control ) {
		this( DEFAULT_RESOURCES, a_control );
	}
	
	
	/** Create a new widget. */
	public DrillbackField( final Resources a_resources, final Widget a_control ) {
		m_control = a_control;
		m_panel = new FlowPanel();
		m_button = new Button( ImageUtils.createIcon( a_resources.btn_drillback_enabled(), ColorScheme.Type.TOOLBAR ) );
		
		m_panel.add( m_control );
		m_panel.add( m_button );
		
		initWidget( m_panel );
		
		addStyleName( STYLENAME );
		// The button's style is derived from the widget's, giving "DrilldownFieldButton".
		m_button.addStyleName( STYLENAME + "Button" );
		
		m_button.addClickHandler( new ClickHandler() {
			
			@Override
			public void onClick( ClickEvent a_event ) {
				DrillbackField.this.fireEvent( new DrillbackEvent() );
			}
		} );
		
		// Without sinking these, onBrowserEvent would not see the clicks and key presses that
		// bubble up from the control and the button.
		sinkEvents( Event.ONCLICK | Event.ONKEYDOWN );
	}
	
	
	@Override
	public void onBrowserEvent( final Event a_event ) {
		switch( a_event.getTypeInt() ) {
			case Event.ONCLICK:
				// Button clicks bubble here too, so pressing the button also refocuses the
				// control.
				if( m_control instanceof Focusable ) {
					((Focusable)m_control).setFocus( true );
				}
				break;
			case Event.ONKEYDOWN:
				switch( a_event.getKeyCode() ) {
					case KeyCodes.KEY_B:
						// trigger the drillback event on ctrl+b
						if( a_event.getCtrlKey() && !a_event.getShiftKey() && !a_event.getAltKey()
							&& !a_event.getMetaKey() ) {
							// Stopping the event keeps outer widgets and the browser's default
							// Ctrl+B action from also handling it.
							a_event.stopPropagation();
							a_event.preventDefault();
							fireEvent( new DrillbackEvent() );
						}
						super.onBrowserEvent( a_event );
						// Returning here keeps the call to super from running a second time below.
						return;
				}
			// Other key codes leave the inner switch and fall through to the call to super.
			default:
		}
		super.onBrowserEvent( a_event );
	}
	
	@Override
	public void setDrilldownEnabled( final boolean a_enabled ) {
		// Only the button is toggled; the wrapped control's state is untouched.
		m_button.setEnabled( a_enabled );
	}
	
	@Override
	public boolean isEnabled() {
		return m_button.isEnabled();
	}
	
	@Override
	public void setEnabled( final boolean a_enabled ) {
		m_button.setEnabled( a_enabled );
	}
	
	@Override
	public String getId() {
		return getElement().getId();
	}
	
	@Override
	public void setId( final String a_id ) {
		getElement().setId( a_id );
		// For example, id "orders" gives the button "orders-button".
		m_button.setId( a_id + "-button" );
	}
	
	public void addDrillbackHandler( final DrillbackEvent.Handler a_handler ) {
		addHandler( a_handler, DrillbackEvent.getType() );
	}
}
