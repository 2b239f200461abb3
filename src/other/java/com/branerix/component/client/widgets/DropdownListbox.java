package com.branerix.component.client.widgets;

import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasAllFocusHandlers;
import com.google.gwt.event.dom.client.HasKeyDownHandlers;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.branerix.component.client.utils.StringUtils;
import com.branerix.component.client.widgets.menu.IMenuModel;
import com.branerix.component.client.widgets.menu.Menu;
import com.branerix.component.client.widgets.menu.MenuItem;
import com.branerix.component.client.widgets.menu.SimpleMenuModel;
import com.branerix.component.shared.VisualState;

import java.util.HashSet;
import java.util.Set;

/** A dropdown list box where the user can select one or multiple items.
 */
public class DropdownListbox extends Composite
	implements HasId, HasColor, HasTooltip,HasAllFocusHandlers,
	Focusable, HasKeyDownHandlers, HasEnabled, HasReadOnly, HasFlexibleWidth, HasItems,
	SelectionChangeEvent.HasSelectionChangedHandlers,
	HasValueChangeHandlers<Integer>,
	IsEnumeration{
	
	/** Defines the selection states of the Field.
	 * 
	 */
	public enum SelectionState {
		NONE,
		ALL,
		PARTIAL
	}
	
	
	
	public interface Resources {
		
		/** The down-arrow. */
		public ImageResource arrow_down();
		
	}
	
	/**
	 * Kept current by updateModel only in multi-select mode; it drives the Select All toggle and
	 * the partial style.
	 */
	SelectionState m_state = SelectionState.NONE;
	
	private static final String STYLENAME = "DropdownListbox";
	
	/** Focuspanel with disabled support */
	private static class EnabledFocusPanel extends FocusPanel implements HasEnabled {
		
		boolean m_enabled = true;
		
		@Override
		public void onBrowserEvent( final Event a_event ) {
			// While disabled, every browser event is dropped, so focus, keys and clicks on the
			// panel have no effect.
			if( isEnabled() ) {
				super.onBrowserEvent( a_event );
			}
		}
		
		@Override
		public boolean isEnabled() {
			return m_enabled;
		}
		
		@Override
		public void setEnabled( final boolean a_enabled ) {
			setStyleDependentName( "disabled", !a_enabled );
			m_enabled = a_enabled;
		}
	}
	
	private final TriggerInputField m_field;
	private final ListOutputField m_control;
	
	private static class DropDownMenu extends Menu {
		
		private final boolean m_multiSelect;
		
		public DropDownMenu( final String a_menuId, final IMenuModel a_menuModel,
			final boolean a_multiSelect ) {
			super( a_menuId, a_menuModel );
			this.m_multiSelect = a_multiSelect;
			addStyleName( "DropdownListboxMenu" );
			setStyleName( "multiselect", a_multiSelect );
			// Multi-select menus stay open so several items can be toggled in one visit.
			setAutoClose( !a_multiSelect );
			// Needed for the type-ahead handling below.
			sinkEvents( Event.ONKEYPRESS );
		}
		
		
		@Override
		public void onBrowserEvent( final Event a_event ) {
			int type = DOM.eventGetType( a_event );
			
			if( type == Event.ONKEYPRESS ) {
				
				char charCode = (char)a_event.getCharCode();
				if( Character.isLetter( charCode ) || Character.isDigit( charCode ) ) {
					int selectedIndex = getItemIndex( getSelectedItem() );
					
					// in single select mode the first two entries are "Select All" and the separator
					int startIndex;
					if( !m_multiSelect ) {
						// Menu indices include Select All at 0 and the separator at 1, so
						// single-select wrapping skips them.
						startIndex = selectedIndex == getItemCount() - 1 ? 2 : selectedIndex + 1;
					} else {
						startIndex = selectedIndex == getItemCount() - 1 ? 0 : selectedIndex + 1;
					}
					
					char pressedKey = Character.toLowerCase( charCode );
					
					// x counts down from the item count, so each entry is visited at most once
					// even after wrapping, and the loop ends when nothing matches.
					for( int i = startIndex, x = getItemCount(); x > 0; i++, x-- ) {
						// wrap around to the first item
						if( i == getItemCount() ) {
							i = m_multiSelect ? 0 : 2;
						}
						
						MenuItem menuItem = getItem( i );
						if( (menuItem != null) && (menuItem.getText() != null)
							&& !menuItem.getText().isEmpty() &&
							(pressedKey == menuItem.getText()
								.toLowerCase().charAt( 0 )) && menuItem.isEnabled()
							&& getItemIndex( getSelectedItem() ) != i ) {
							selectItem( i );
							a_event.stopPropagation();
							a_event.preventDefault();
							return;
						}
					}
				}
				
			}
			// Keys that found no match go to the normal menu handling.
			super.onBrowserEvent( a_event );
		}
		
		public void setPartiallySelected( boolean a_partial ) {
			setStyleDependentName( "selectedpartial", a_partial );
		}
	}
	
	
	/**
	 * Null until setItems runs; opening the list and multi-select updates dereference it, so
	 * setItems must come first.
	 */
	private SimpleMenuModel m_model = null;
	private SimpleMenuModel.MenuItem m_clearall;
	private SimpleMenuModel.Separator m_separator;
	
	
	
	
	
	
	private final EnabledFocusPanel m_panel;
	private DropDownMenu m_menu;
	private boolean m_readonly = false;
	
	/** This flag decides if the dropdown list has an entry to select all items
	 *  in case of the dropdownlist being multiselect.
	 */
	private boolean m_selectAllEnabled = false;
	
	
	
	public DropdownListbox() {
		m_panel = new EnabledFocusPanel();
		m_control = new ListOutputField();
		m_field = new TriggerInputField( m_control, null );
		m_panel.add( m_field );
		m_field.setWidth( "100%" );
		initWidget( m_panel );
		setStylePrimaryName( STYLENAME );
		
		m_panel.addFocusHandler( new FocusHandler() {
			
			public void onFocus( final FocusEvent a_event ) {
				if( isEnabled() ) {
					setStyleDependentName( "focus", true );
				}
			}
		} );
		
		m_panel.addBlurHandler( new BlurHandler() {
			
			public void onBlur( final BlurEvent a_event ) {
				if( isEnabled() ) {
					setStyleDependentName( "focus", false );
				}
			}
		} );
		
		// Clicking the displayed value opens the list.
		m_control.sinkEvents( Event.ONCLICK );
		m_control.addDomHandler( new ClickHandler() {
			
			public void onClick( final ClickEvent a_event ) {
				openDropDownList();
			}
		}, ClickEvent.getType() );
		
		
		m_panel.addKeyDownHandler( new KeyDownHandler() {
			
			@Override
			public void onKeyDown( KeyDownEvent a_event ) {
				
				switch( a_event.getNativeEvent().getKeyCode() ) {
					// Up moves to the previous enabled item and wraps from the first to the last.
					// With 3 items and index 0 selected, index becomes -1 and then 2. With nothing
					// selected (-1) it starts at the last item.
					case KeyCodes.KEY_UP:
						// only do when not multiselect
						if( !a_event.isAltKeyDown() && !a_event.isControlKeyDown() &&
							!a_event.isMetaKeyDown() && !a_event.isShiftKeyDown() &&
							!isMultiSelect() ) {
							int index = getSelectedIndex();
							for( int i = 0; i < m_control.getItemCount(); i++ ) {
								index--;
								if( index < 0 ) {
									index = m_control.getItemCount() - 1;
								}
								if( getItem( index ).isEnabled() ) {
									setItemSelected( index, true );
									break;
								}
							}
						}
						// Up and Down are always consumed, even in multi-select mode, so the page
						// does not scroll.
						a_event.stopPropagation();
						a_event.preventDefault();
						break;
					case KeyCodes.KEY_DOWN:
						if( a_event.isAltKeyDown() && !a_event.isControlKeyDown() &&
							!a_event.isMetaKeyDown() && !a_event.isShiftKeyDown() ) {
							// Alt+Down opens the list instead of moving the selection.
							openDropDownList();
						} else {
							// only do when not multiselect
							if( !isMultiSelect() ) {
								
								
								int index = getSelectedIndex();
								for( int i = 0; i < m_control.getItemCount(); i++ ) {
									index++;
									// Wraps forward, e.g. 3 items with index 2 selected gives 3 %
									// 3 = 0. With no items the loop body never runs, so no modulo
									// by zero occurs.
									index = index % m_control.getItemCount();
									if( getItem( index ).isEnabled() ) {
										setItemSelected( index, true );
										break;
									}
								}
								
							}
						}
						a_event.stopPropagation();
						a_event.preventDefault();
						break;
					default:
						break;
				}
			}
		} );
		m_panel.addKeyPressHandler( new KeyPressHandler() {
			
			/**
			 * Sets the Selection to the element starting with the Character (selecting first match only)
			 */
			@Override
			public void onKeyPress( KeyPressEvent a_event ) {
				
				// Letters search in both modes; digits search only in single-select mode.
				if( Character.isLetter( a_event.getCharCode() ) ||
					(Character.isDigit( a_event.getCharCode() ) && !isMultiSelect()) ) {
					int selectedIndex = m_control.getSelectedIndex();
					// The search starts after the current selection and wraps to 0; with nothing
					// selected (-1) it starts at 0.
					int startIndex = selectedIndex == m_control.getItemCount() - 1 ? 0 : selectedIndex + 1;
					char pressedKey = Character.toLowerCase( a_event.getCharCode() );
					for( int i = startIndex, x = m_control.getItemCount(); x > 0; i++, x-- ) {
						// go back to the first item
						if( i == m_control.getItemCount() ) {
							i = 0;
						}
						
						if( (getItem( i ).getText() != null) && !getItem( i ).getText().isEmpty() &&
							(pressedKey == getItem( i ).getText().toLowerCase().charAt( 0 )) ) {
							if( getItem( i ).isEnabled() ) {
								setItemSelected( i, true );
								a_event.stopPropagation();
								a_event.preventDefault();
								return;
							}
						}
					}
				}
				
			}
		} );
		
		m_field.addClickHandler( new ClickHandler() {
			
			public void onClick( final ClickEvent a_event ) {
				openDropDownList();
			}
		} );
	}
	
	
	/** Create a new dropdown list box.
	 * 
	 * @param a_items the items to show
	 */
	public DropdownListbox( final ListItem[] a_items ) {
		this();
		setItems( a_items );
	}
	
	
	/** Create a new dropdown list box.
	 * 
	 * @param a_items the items to show
	 * @param a_multiselect <code>true</code> to allow selecting more than one item
	 */
	public DropdownListbox( final ListItem[] a_items, final boolean a_multiselect ) {
		this();
		setMultiSelect( a_multiselect );
		setItems( a_items );
	}
	
	
	/** Sets the select type.
	 * 
	 * If multi select is enabled then a user can select more than one item.
	 * 
	 * Fires events if the selection changes because of this.
	 * 
	 * @param a_multiple
	 */
	public void setMultiSelect( final boolean a_multiple ) {
		// Nothing happens unless the mode actually changes. The selection is compared before and
		// after, because switching mode in the output field can change it. -1 means no single
		// changed index.
		if( isMultiSelect() != a_multiple ) {
			Set<Integer> selection = getSelection();
			m_control.setMultiSelect( a_multiple );
			if( !getSelection().equals( selection ) ) {
				SelectionChangeEvent.fire( DropdownListbox.this );
				ValueChangeEvent.fire( this, -1 );
			}
		}
	}
	
	
	/** Checks the select type.
	 * 
	 * @return <code>true</code> if mutli select enabled.
	 */
	public boolean isMultiSelect() {
		return m_control.isMultiSelect();
	}
	
	/** Checks if the selectAll option is enabled
	 * 
	 * @return true: the option is enabled, false: the option is disabled.
	 */
	public boolean isSelectAllEnabled() {
		return this.m_selectAllEnabled;
	}
	
	/** Sets the selectAll option
	 * 
	 * @param a_enabled enable or disable the option
	 */
	public void setSelectAllEnabled( final boolean a_enabled ){
		m_selectAllEnabled = a_enabled;
	}
	
	/**
	 * 
	 * @param index		The list item index
	 * @param selected	Selected state
	 *
	 */
	public void setItemSelected( final int index, final boolean selected ) {
		setItemSelected( index, selected, true );
	}
	
	/** Set the selection state for a given index.
	 * 
	 * @param index
	 * @param a_selected
	 * @param a_fireEvents a flag indicating if ValueChange/SelectionChange Events shall be fired.
	 */
	public void setItemSelected( final int index,
		final boolean a_selected, boolean a_fireEvents ) {
		// Out-of-range indices are ignored silently.
		if( (index >= 0) && (index < m_control.getItemCount()) ) {
			// When the state would not change, this returns early so no events fire.
			if( a_selected && getSelection().contains( index ) ) {
				// item already selected
				return;
			} else if( !a_selected && !getSelection().contains( index ) ) {
				// item already unselected
				return;
			}
			// change model
			m_control.setItemSelected( index, a_selected );
			
			// Menu checkboxes are synced before handlers run, so they see a consistent menu.
			updateModel();
			
			// notify handlers
			if( a_fireEvents ) {
				SelectionChangeEvent.fire( DropdownListbox.this );
				ValueChangeEvent.fire( this, index );
			}
		}
	}
	
	/** Deselect all items
	 * 
	 */
	public void clearSelection() {
		clearSelection( true );
	}
	
	/** Deselect all items
	 * 
	 * @param a_fireEvents	A flag, indicating whether ValueChange/SelectionChange Events
	 * shall be fired.
	 */
	public void clearSelection( boolean a_fireEvents ) {
		// not selected, no need to deselect
		if( getSelection().isEmpty() ) {
			return;
		}
		// change model
		m_control.clearSelection();
		
		updateModel();
		
		// notify
		if( a_fireEvents ) {
			ValueChangeEvent.fire( this, -1 );
			SelectionChangeEvent.fire( DropdownListbox.this );
		}
	}
	
	/** Selects all items
	 * 
	 */
	private void selectAll( final boolean a_fireEvents ) {
		// When everything is already selected, no events fire. Callers pass false; the menu's
		// close handler reports the combined change.
		if( getSelection().size() == getItemCount() ) {
			return;
		}
		for( int i = 0; i < getItemCount(); i++ ) {
			m_control.setItemSelected( i, true );
		}
		
		updateModel();
		
		if( a_fireEvents ) {
			// notify handlers
			SelectionChangeEvent.fire( DropdownListbox.this );
			ValueChangeEvent.fire( this, -1 );
		}
	}
	
	private void updateModel() {
		// Single-select mode keeps no checkbox state and leaves m_state untouched.
		if( !isMultiSelect() ) {
			return;
		}
		if( isMultiSelect() ) {
			if( getSelection().size() == 0 ) {
				m_state = SelectionState.NONE;
				m_model.getItem( 0 ).setChecked( Checkbox.State.UNSELECTED );
			} else if( getSelection().size() == getItemCount() ) {
				m_state = SelectionState.ALL;
				m_model.getItem( 0 ).setChecked( Checkbox.State.SELECTED );
			} else {
				m_state = SelectionState.PARTIAL;
				m_model.getItem( 0 ).setChecked( Checkbox.State.PARTIAL );
			}
			if( m_menu != null ) {
				m_menu.setPartiallySelected( m_state == SelectionState.PARTIAL );
			}
		}
		// Model entries from index 2 on, after Select All and the separator, follow the enabled
		// list items in order; disabled items have no entry.
		for( int i = 0, entry = 2; i < getItemCount() && entry < m_model.getItemCount(); i++ ) {
			if( !getItem( i ).isEnabled() ) {
				continue;
			}
			if( getSelection().contains( i ) ) {
				m_model.getItem( entry ).setChecked( Checkbox.State.SELECTED );
			} else {
				m_model.getItem( entry ).setChecked( Checkbox.State.UNSELECTED );
			}
			entry++;
		}
	}
	
	/** Opens the Listbox.
	 * 
	 */
	private void openDropDownList() {
		// A disabled or read-only box never opens.
		if( (!isEnabled()) || isReadOnly() ) {
			// listbox is disabled, don't do anything
			return;
		}
		setFocus( true );
		m_field.reset();
		m_field.setPressed( true );
		m_field.setStyleDependentName( "active", true );
		// Captured only in multi-select mode, where menu toggles fire no events. The close handler
		// then fires one combined event if the set differs. It is copied so the snapshot stays
		// fixed while items are toggled.
		Set<Integer> oldSelection = isMultiSelect() ? new HashSet<Integer>( getSelection() ) : null;
		// A new menu is built on every open over the shared model.
		m_menu = new DropDownMenu( "DropdownListbox-menu", m_model, isMultiSelect() );
		// Select All and the separator are shown only for multi-select with select-all enabled.
		// They are reset on each open because the mode or flag may have changed.
		boolean visible = isMultiSelect() && m_selectAllEnabled;
		m_clearall.setVisualState(visible?VisualState.ENABLED:VisualState.HIDDEN);
		m_separator.setVisualState(visible?VisualState.ENABLED:VisualState.HIDDEN);
		
		m_menu.addCloseHandler( new CloseHandler<PopupPanel>() {
			
			
			public void onClose( final CloseEvent<PopupPanel> a_event ) {
				m_field.reset();
				m_field.setStyleDependentName( "active", false );
				setFocus( true );
				
				// need to fire an event?
				if( oldSelection != null && !oldSelection.equals( getSelection() ) ) {
					// fire value change event for backward compatibility
					// and fire selectionChange event
					SelectionChangeEvent.fire( DropdownListbox.this );
					ValueChangeEvent.fire( DropdownListbox.this, -1 );
				}
			}
			
		} );
		if( isMultiSelect() ) {
			m_menu.setPartiallySelected( m_state == SelectionState.PARTIAL );
		}
		// The menu is at least as wide as the widget.
		m_menu.setMinimumWidth( getElement().getOffsetWidth() );
		m_menu.showRelative( m_field );
		m_menu.setFocus( true );
		if( !isMultiSelect() && getSelectedIndex() != -1 && getItem( getSelectedIndex() ).isEnabled() ) {
			// The offset of 2 skips Select All and the separator, which keep indices 0 and 1 even
			// when hidden; disabled items before the selection have no menu entry.
			int menuIndex = 2;
			for( int i = 0; i < getSelectedIndex(); i++ ) {
				if( getItem( i ).isEnabled() ) {
					menuIndex++;
				}
			}
			m_menu.selectItem( menuIndex );
		}
	}
	
	
	/** Gets the selected items in the set.
	 * 
	 * @return the selection.
	 */
	public Set<Integer> getSelection() {
		return m_control.getSelection();
	}
	
	
	@Override
	public int getItemCount() {
		return m_control.getItemCount();
	}
	
	
	@Override
	public ListItem getItem( final int a_index ) {
		return m_control.getItem( a_index );
	}
	
	
	/** Sets the items.
	 * 
	 * @param a_items
	 */
	@Override
	public void setItems( final ListItem[] a_items ) {
		m_control.setItems( a_items );
		
		m_model = new SimpleMenuModel();
		// Toggles between clearing and selecting all, without firing events; the close handler
		// reports the change.
		m_clearall = m_model.new MenuItem( null, "Select All", false, null, false, null, new Command() {
			
			@Override
			public void execute() {
				// If the all items selected, deselect the items with the selectAll event, otherwise
				// select all
				if( m_state == SelectionState.ALL ) {
					clearSelection( false );
				} else {
					selectAll( false );
				}
			}
		} , null);
		m_model.add( m_clearall );
		m_separator = m_model.new Separator();
		m_model.addSeparator( m_separator );
		
		for( int i = 0; i < getItemCount(); i++ ) {
			final ListItem item = getItem( i );
			// Disabled items get no menu entry.
			if( item.isEnabled()) {
				final int index = i;
				final SimpleMenuModel.MenuItem menuitem = m_model.new MenuItem( null, item.getText(), false, null, false, null, new Command() {
					
					@Override
					public void execute() {
						if( (!isEnabled()) || isReadOnly() ) {
							// listbox is disabled, don't do anything
							return;
						} else {
							if( isMultiSelect() ) {
								// In multi-select a menu click toggles the item without events. In
								// single-select it fires immediately, so nothing is left for the
								// close handler.
								setItemSelected( index, !getSelection().contains(index ), false );
							} else {
								setItemSelected( index, true , true);
							}
						}
					}
				}, null );
				// Ids are assigned only here, so call setId before setItems. Example: box "lb" and
				// the third item without an id gives "lb-item-2".
				if(getId()!=null) {
					String itemId = StringUtils.isNotEmpty( item.getId())?item.getId():"item-"+i;
					menuitem.setId(getId()+"-"+itemId );
				}
				this.m_model.add( menuitem );
				if(item.getImage()!=null) {
					// The menu icon is set once the item's image has loaded.
					item.getImage().addLoadHandler( new LoadHandler() {

						@Override
						public void onLoad(LoadEvent event) {
							menuitem.setImage( (ImageResource) item.getImage().getResource() );
						}
					});
				}
			}
		}
		
		updateModel();
	}
	
	
	@Override
	public void selectItem( final int a_index ) {
		boolean saveMultiSelect = isMultiSelect();
		// Temporarily single-select, so the index replaces the current selection. Each mode switch
		// may fire events if the selection changes. Selecting fires nothing, but -1 clears with
		// events.
		setMultiSelect( false );
		if( a_index == -1 ) {
			clearSelection();
		} else {
			setItemSelected( a_index, true , false);
		}
		setMultiSelect( saveMultiSelect );
		updateModel();
	}
	
	
	/** Gets the selected item in single select mode.
	 * 
	 * @return the index
	 */
	@Override
	public int getSelectedIndex() {
		return m_control.getSelectedIndex();
	}
	
	
	@Override
	public void setTooltip( final String a_tooltip ) {
		Tooltip.setTooltip( this, a_tooltip );
	}
	
	
	@Override
	public void setId( final String a_id ) {
		getElement().setId( a_id );
		// Child ids are derived, e.g. "lb" gives "lb-output" and "lb-control".
		m_control.setId( a_id + "-output" );
		m_field.setId( a_id + "-control" );
	}
	
	
	@Override
	public String getId() {
		return getElement().getId();
	}
	
	
	@Override
	public void setForegroundColor( final String a_color ) {
		m_control.setForegroundColor( a_color );
	}
	
	
	@Override
	public void setBackgroundColor( final String a_color ) {
		m_control.setBackgroundColor( a_color );
	}
	
	
	public HandlerRegistration addFocusHandler( final FocusHandler a_handler ) {
		return m_panel.addFocusHandler( a_handler );
	}
	
	
	public HandlerRegistration addBlurHandler( final BlurHandler a_handler ) {
		return m_panel.addBlurHandler( a_handler );
	}
	
	
	public int getTabIndex() {
		return m_panel.getTabIndex();
	}
	
	
	public void setAccessKey( final char a_key ) {
		m_panel.setAccessKey( a_key );
	}
	
	
	@Override
	public void setFocus( final boolean a_focused ) {
		// While the menu is showing, focus goes to the menu whatever the argument.
		if( m_menu != null && m_menu.isShowing() ) {
			m_menu.setFocus( true );
		} else {
			m_panel.setFocus( a_focused );
		}
	}
	
	
	public void setTabIndex( final int a_index ) {
		m_panel.setTabIndex( a_index );
	}
	
	
	public HandlerRegistration addKeyDownHandler( final KeyDownHandler a_handler ) {
		return m_panel.addKeyDownHandler( a_handler );
	}
	
	@Override
	public boolean isEnabled() {
		return m_field.isEnabled();
	}
	
	
	@Override
	public void setEnabled( final boolean a_enabled ) {
		// The panel is disabled too, so it drops browser events.
		m_field.setEnabled( a_enabled );
		m_panel.setEnabled( a_enabled );
	}
	
	
	@Override
	public boolean isReadOnly() {
		return m_readonly;
	}
	
	
	@Override
	public void setReadOnly( final boolean a_isReadonly ) {
		// Kept separately from enabled; it blocks opening the list and menu commands.
		m_readonly = a_isReadonly;
		m_field.setReadOnly( a_isReadonly );
	}
	
	
	/** Gets the text to display.
	 * 
	 * @return the text or empty string if no selection.
	 */
	public String getText() {
		ListItem item = m_control.getItem( m_control.getSelectedIndex() );
		return item == null ? "" : item.getText();
	}
	
	
	/** Sets the text to display.
	 * 
	 * @param a_text
	 */
	public void setText( final String a_text ) {
		// Sets the hint only; the selection is not changed.
		setHint( a_text );
	}
	
	
	/** Sets the hint.
	 * 
	 * @param a_hint
	 */
	public void setHint( final String a_hint ) {
		m_control.setHint( a_hint );
	}
	
	
	/** Sets the style to display image only.
	 * 
	 * @param a_imageOnly true to display the image and no text.
	 */
	public void setImageOnly( final boolean a_imageOnly ) {
		m_control.setImageOnly( a_imageOnly );
	}
	
	
	@Override
	public HandlerRegistration addValueChangeHandler( ValueChangeHandler<Integer> a_handler ) {
		return addHandler( a_handler, ValueChangeEvent.getType() );
	}



	@Override
	public HandlerRegistration addSelectionChangeHandler(
		SelectionChangeEvent.Handler a_handler ) {
		return addHandler( a_handler, SelectionChangeEvent.getType() );
	}
}
