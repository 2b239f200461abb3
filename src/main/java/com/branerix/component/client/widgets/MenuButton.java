package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.ExpandedValue;
import com.google.gwt.aria.client.Roles;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.PopupPanel;
import com.branerix.component.client.utils.AccessibilityUtils;
import com.branerix.component.client.utils.AsyncResource;
import com.branerix.component.client.utils.SuccessCallback;
import com.branerix.component.client.widgets.menu.AsyncMenu;
import com.branerix.component.client.widgets.menu.Menu;

/**
 * A button that shows a menu when clicked.
 */
public class MenuButton
	extends Button
	implements SuccessCallback<Menu> {
	
    private static final String STYLENAME = "MenuButton";
    
    private AsyncMenu m_menu;
    private boolean	  m_showing;
    private HandlerRegistration m_closeListener;

	/**
	 * Default constructor
	 */
	public MenuButton() {
		addStyleName(STYLENAME);
		addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				showMenu();
			}
		});
        addKeyDownHandler(new KeyDownHandler() {
			public void onKeyDown(KeyDownEvent event) {
        		// Arrow-down is the only key handled here to open the menu.
        		if (event.getNativeKeyCode() == KeyCodes.KEY_DOWN) {
					showMenu();
        		}
        	}
        });
	}
	
	/**
	 * Creates a button with a text
	 * 
	 * @param text	the button's text
	 */
	public MenuButton(String text) {
		this();
		setText(text);
	}

	/**
	 * Creates a button with an icon
	 * 
	 * @param icon	the button's icon
	 */
	public MenuButton(Icon icon) {
		this();
		setIcon(icon);
	}
	
	/**
	 * Creates a button with an icon
	 * 
	 * @param icon	the button's icon
	 */
	public MenuButton(AsyncResource<Icon> icon) {
		this();
		setIcon(icon);
	}
	
	
	/**
	 * Creates a button with an icon
	 * 
	 * @param icon	the button's icon
	 * @param text	the button's text
	 */
	public MenuButton(Icon icon, String text) {
		this();
		setText(text);
		setIcon(icon);
	}
	
	
	/**
	 * Creates a button with an icon
	 * 
	 * @param icon	the button's icon
	 * @param text	the button's text
	 */
	public MenuButton(AsyncResource<Icon> icon, String text) {
		this();
		setText(text);
		setIcon(icon);
	}
	
	/**
	 * Sets the menu
	 * 
	 * @param menu	the menu
	 */
	public void setMenu(final AsyncMenu menu) {
		m_menu = menu;
	}

	/**
	 * Sets the menu
	 * 
	 * @param menu	the menu
	 */
	public void setMenu(final Menu menu) {
		// Wraps a ready menu so that showMenu has one path; the callback runs synchronously.
		setMenu(new AsyncMenu() {
			@Override
			public void getMenu(SuccessCallback<Menu> callback) {
				callback.onSuccess(menu);
			}
		});
	}
	
	/**
	 * Shows the menu
	 */
	private final void showMenu() {
		if (m_menu != null) {
			// onSuccess may be called later, when an asynchronous menu becomes available.
			m_menu.getMenu(this);
		}
	}
	
    /**
     * A new menu is available.
     * 
     * @param menu	the menu
     */
	@Override
	public void onSuccess(final Menu menu) {
		// A null menu is ignored, so nothing is shown and the state is unchanged.
		if (menu != null) {
			// remove the active style as soon as the menu closes
			m_closeListener = menu.addCloseHandler(new CloseHandler<PopupPanel>() {
				@Override
				public void onClose(CloseEvent<PopupPanel> event) {
					reset();
					// Cleared before updateDynamicAria so that aria-expanded reports false. Focus
					// then returns to the button.
					m_showing = false;
					updateDynamicAria();
					m_closeListener.removeHandler();
					setStyleDependentName("active", false);
					setFocus(true);
				}
			});
			menu.showRelative(this);
			menu.setFocusAndSelect();
			menu.addStyleName("MenuButtonMenu");
			setStyleDependentName("active", true);
			// Set before updateDynamicAria below, so aria-expanded reports true.
			m_showing = true;
			// remove the active state with showing the menu (to have a clean reset)
			Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
				@Override
				public void execute() {
					reset();
				}
			});
			updateDynamicAria();
		}
	}
	
	/**
	 * Updates the ARIA states to comply with the current state of the button.
	 */
	@Override
	public void updateDynamicAria() {
		if (!AccessibilityUtils.getAriaEnabled()) {
			return;
		}
		super.updateDynamicAria();
		// For an icon-only button, aria-expanded goes on the image element; otherwise it goes on
		// the button element.
		if (getImage() != null && getText() == null) {
			Roles.getButtonRole().setAriaExpandedState(getImage().getElement(), ExpandedValue.of(m_showing));
		} else {
			Roles.getButtonRole().setAriaExpandedState(getElement(), ExpandedValue.of(m_showing));
		}
	}
	
}
